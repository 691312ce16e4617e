// Stand-in for the commercial graph layout library.
package y.layout;

import y.base.Graph;

public class BufferedLayouter implements Layouter {
  private final Layouter coreLayouter;

  public BufferedLayouter(Layouter coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Lays out the given graph directly, whereas the library's BufferedLayouter works on a copy and
   * writes the result back.
   */
  public void doLayout(Graph graph) {
    coreLayouter.doLayout(graph);
  }
}
