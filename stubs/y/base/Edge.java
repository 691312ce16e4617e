// Stand-in for the commercial graph layout library.
package y.base;

import java.util.ArrayList;
import java.util.List;

public class Edge {
  public final Node source, target;
  public final List<double[]> path = new ArrayList<>();

  Edge(Node source, Node target) {
    this.source = source;
    this.target = target;
  }
}
