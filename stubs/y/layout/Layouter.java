// Stand-in for the commercial graph layout library.
package y.layout;

import y.base.Graph;

public interface Layouter {
  /** Lays out the graph: sets the bounds of its nodes and the paths of its edges. */
  void doLayout(Graph graph);
}
