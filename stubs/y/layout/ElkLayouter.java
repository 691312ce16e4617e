// Stand-in for the commercial graph layout library: hands layouts on to Eclipse ELK.
package y.layout;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.elk.core.RecursiveGraphLayoutEngine;
import org.eclipse.elk.core.options.CoreOptions;
import org.eclipse.elk.core.options.HierarchyHandling;
import org.eclipse.elk.core.math.KVector;
import org.eclipse.elk.core.util.BasicProgressMonitor;
import org.eclipse.elk.core.util.ElkUtil;
import org.eclipse.elk.graph.ElkEdge;
import org.eclipse.elk.graph.ElkNode;
import org.eclipse.elk.graph.util.ElkGraphUtil;

import y.base.DataMap;
import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.layout.grouping.GroupingKeys;

public abstract class ElkLayouter implements Layouter {

  /** Sets the algorithm and its options on the root and on each group. */
  protected abstract void configure(ElkNode node);

  /** Called once ELK has laid out the graph, before the result is copied back. */
  protected void adjust(ElkNode root) {
  }

  public void doLayout(Graph graph) {
    ElkNode root = ElkGraphUtil.createGraph();
    configure(root);
    Map<Node, ElkNode> elkNodes = new HashMap<>();
    for (Node node : graph.nodeList()) {
      ElkNode elkNode = ElkGraphUtil.createNode(root);
      elkNode.setDimensions(node.width, node.height);
      elkNodes.put(node, elkNode);
    }
    // the grouping providers are registered together or not at all
    DataMap nodeIds = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    DataMap groups = graph.getDataProvider(GroupingKeys.GROUP_DPKEY);
    DataMap parentIds = graph.getDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY);
    if (nodeIds != null) {
      Map<Object, ElkNode> groupNodes = new HashMap<>();
      for (Node node : graph.nodeList()) {
        if (Boolean.TRUE.equals(groups.get(node))) {
          groupNodes.put(nodeIds.get(node), elkNodes.get(node));
          configure(elkNodes.get(node));
        }
      }
      for (Node node : graph.nodeList()) {
        ElkNode group = groupNodes.get(parentIds.get(node));
        if (group != null) {
          elkNodes.get(node).setParent(group);
        }
      }
    }
    Map<Edge, ElkEdge> elkEdges = new HashMap<>();
    for (Edge edge : graph.edgeList()) {
      ElkNode source = elkNodes.get(edge.source), target = elkNodes.get(edge.target);
      // ELK takes an edge between levels only where the groups are laid out with the whole graph
      if (source.getParent() == target.getParent()
          || root.getProperty(CoreOptions.HIERARCHY_HANDLING) == HierarchyHandling.INCLUDE_CHILDREN) {
        ElkEdge elkEdge = ElkGraphUtil.createSimpleEdge(source, target);
        ElkGraphUtil.updateContainment(elkEdge);
        elkEdges.put(edge, elkEdge);
      }
    }
    new RecursiveGraphLayoutEngine().layout(root, new BasicProgressMonitor());
    adjust(root);

    for (Node node : graph.nodeList()) {
      ElkNode elkNode = elkNodes.get(node);
      KVector position = ElkUtil.absolutePosition(elkNode);
      node.x = position.x;
      node.y = position.y;
      node.width = elkNode.getWidth();
      node.height = elkNode.getHeight();
    }
    for (Edge edge : graph.edgeList()) {
      ElkEdge elkEdge = elkEdges.get(edge);
      if (elkEdge == null || elkEdge.getSections().isEmpty()) {
        LayoutTool.routeStraight(edge);
      } else {
        // a section's points are relative to the edge's containing node
        edge.path.clear();
        for (KVector point : ElkUtil.createVectorChain(elkEdge.getSections().get(0))) {
          ElkUtil.toAbsolute(point, elkEdge.getContainingNode());
          edge.path.add(new double[] {point.x, point.y});
        }
      }
    }
  }
}
