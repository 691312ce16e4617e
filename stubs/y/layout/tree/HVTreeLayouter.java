// Stand-in for the commercial graph layout library: a tree layout of rows and columns.
package y.layout.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.base.DataMap;
import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.layout.LayoutTool;
import y.layout.Layouter;

public class HVTreeLayouter implements Layouter {
  public static final Object SUBTREE_ORIENTATION = "SUBTREE_ORIENTATION";
  public static final Object HORIZONTAL_SUBTREE = "HORIZONTAL_SUBTREE";
  public static final Object VERTICAL_SUBTREE = "VERTICAL_SUBTREE";
  private static final double GAP = 20;

  private final Map<Node, List<Node>> children = new HashMap<>();
  private final Set<Node> placed = new HashSet<>();
  private DataMap orientation;

  public void doLayout(Graph graph) {
    orientation = graph.getDataProvider(SUBTREE_ORIENTATION);
    List<Node> roots = new ArrayList<>(graph.nodeList());
    for (Node node : graph.nodeList()) {
      children.put(node, new ArrayList<>());
    }
    Set<Node> targets = new HashSet<>();
    for (Edge edge : graph.edgeList()) {
      children.get(edge.source).add(edge.target);
      targets.add(edge.target);
    }
    roots.removeAll(targets);
    // nodes on a cycle that no root reaches start trees of their own
    roots.addAll(graph.nodeList());
    double x = 0;
    for (Node root : roots) {
      if (placed.add(root)) {
        x += place(root, x, 0)[0] + GAP;
      }
    }
    for (Edge edge : graph.edgeList()) {
      LayoutTool.routeStraight(edge);
    }
  }

  /** Places the node's subtree from x, y on; returns its width and height. */
  private double[] place(Node node, double x, double y) {
    node.x = x;
    node.y = y;
    boolean vertical = orientation != null && VERTICAL_SUBTREE.equals(orientation.get(node));
    double childX = vertical ? x + node.width + GAP : x;
    double childY = vertical ? y : y + node.height + GAP;
    double right = x + node.width, bottom = y + node.height;
    for (Node child : children.get(node)) {
      if (placed.add(child)) {
        double[] size = place(child, childX, childY);
        right = Math.max(right, childX + size[0]);
        bottom = Math.max(bottom, childY + size[1]);
        if (vertical) {
          childY += size[1] + GAP;
        } else {
          childX += size[0] + GAP;
        }
      }
    }
    return new double[] {right - x, bottom - y};
  }
}
