// Stand-in for the commercial graph layout library.
package y.layout;

import java.util.List;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;

public final class LayoutTool {
  /** Moves each edge's first and last points to where its path leaves the source's bounds and
      enters the target's. */
  public static void clipEdgesOnBB(Graph graph) {
    for (Edge edge : graph.edgeList()) {
      List<double[]> path = edge.path;
      int last = path.size() - 1;
      double[] first = leave(edge.source, path.get(0), path.get(1));
      path.set(last, leave(edge.target, path.get(last), path.get(last - 1)));
      path.set(0, first);
    }
  }

  /** The point where the segment from inside, within the node's bounds, to towards crosses them. */
  private static double[] leave(Node node, double[] inside, double[] towards) {
    double dx = towards[0] - inside[0], dy = towards[1] - inside[1], t = 1;
    if (dx != 0) {
      t = Math.min(t, ((dx > 0 ? node.x + node.width : node.x) - inside[0]) / dx);
    }
    if (dy != 0) {
      t = Math.min(t, ((dy > 0 ? node.y + node.height : node.y) - inside[1]) / dy);
    }
    return new double[] {inside[0] + t * dx, inside[1] + t * dy};
  }

  /** Routes the edge straight from the source's centre to the target's. */
  public static void routeStraight(Edge edge) {
    edge.path.clear();
    for (Node node : List.of(edge.source, edge.target)) {
      edge.path.add(new double[] {node.x + node.width / 2, node.y + node.height / 2});
    }
  }
}
