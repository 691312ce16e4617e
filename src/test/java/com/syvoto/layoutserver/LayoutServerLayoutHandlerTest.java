/*
 * Builds GraphML as text, lays it out with LayoutServerLayoutHandler, reads the written result
 * back into a Graph and checks the geometry of hierarchic, organic, HV tree and grouped layouts.
 * Nodes get the ids a, b, c in order, so the tests index nodeList() in that order.
 */
package com.syvoto.layoutserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.GraphMLIOHandler;

public class LayoutServerLayoutHandlerTest {
  /** GraphML with every key the handler reads; nodes a, b, ... hold the given data; "ab" is an edge. */
  static String graph(String layout, String edges, String... nodes) {
    String s = "<graphml>";
    // Each entry splits on spaces into the id, for, attr.name and attr.type slots of the key
    // template.
    for (String key : List.of("l graph layout string", "g node y.layout.grouping.GroupingKeys.GROUP_DPKEY boolean",
        "i node y.layout.grouping.GroupingKeys.NODE_ID_DPKEY string",
        "p node y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY string",
        "o node y.layout.tree.HVTreeLayouter.SUBTREE_ORIENTATION string",
        "n node node-2-id string", "e edge edge-2-id string")) {
      s += "<key id='%s' for='%s' attr.name='%s' attr.type='%s'/>".formatted((Object[]) key.split(" "));
    }
    // With a null layout the graph carries no layout data at all, which shows what the handler
    // does when no layout is named.
    s += "<graph>" + (layout == null ? "" : "<data key='l'>" + layout + "</data>");
    for (int i = 0; i < nodes.length; i++) {
      s += "<node id='" + (char) ('a' + i) + "'>" + nodes[i] + "</node>";
    }
    for (String e : edges.split(" ")) {
      // Edge "ab" runs from node a to node b and carries its own letters as data.
      s += "<edge source='" + e.charAt(0) + "' target='" + e.charAt(1) + "'><data key='e'>" + e + "</data></edge>";
    }
    return s + "</graph></graphml>";
  }

  /** The graph as the handler lays it out and writes it. */
  private static Graph layout(String graphml) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new LayoutServerLayoutHandler().layout(graphml, out);
    String result = out.toString(UTF_8);
    Graph graph = new Graph();
    new GraphMLIOHandler().read(graph, new ByteArrayInputStream(
        result.substring(result.indexOf('<'), result.lastIndexOf('>') + 1).getBytes(UTF_8)));
    return graph;
  }

  private static void assertDescends(List<Node> n) {
    assertTrue(n.get(0).y < n.get(1).y && n.get(1).y < n.get(2).y);
  }

  @Test
  public void hierarchicLayouts() throws IOException {
    Graph graph = layout(graph("IHL", "ab bc ac", "", "", ""));
    assertDescends(graph.nodeList());
    for (Edge edge : graph.edgeList()) {
      // Consecutive path points share x or y, so every segment is horizontal or vertical.
      for (int i = 1; i < edge.path.size(); i++) {
        double[] from = edge.path.get(i - 1), to = edge.path.get(i);
        assertTrue(from[0] == to[0] || from[1] == to[1]);
      }
    }
    assertDescends(layout(graph(null, "ab bc ac", "", "", "")).nodeList());
  }

  @Test
  public void organicKeepsNodesApartAndClipsEdges() throws IOException {
    Graph graph = layout(graph("Organic", "ab bc cd da ac", "", "", "", ""));
    for (Node a : graph.nodeList()) {
      for (Node b : graph.nodeList()) {
        // Bounds must be more than 15 apart on at least one axis; a at x 0 with width 30 and b at
        // x 50 give a horizontal gap of 50 - 30 = 20.
        assertTrue(a == b || Math.max(Math.max(a.x, b.x) - Math.min(a.x + a.width, b.x + b.width),
            Math.max(a.y, b.y) - Math.min(a.y + a.height, b.y + b.height)) > 15 - 1e-9);
      }
    }
    for (Edge edge : graph.edgeList()) {
      assertEquals(0, distanceToBorder(edge.source, edge.path.get(0)), 1e-9);
      assertEquals(0, distanceToBorder(edge.target, edge.path.get(edge.path.size() - 1)), 1e-9);
    }
  }

  private static double distanceToBorder(Node node, double[] p) {
    // The larger of the per-axis distances from the centre, minus half the size: 0 on the border
    // and below 0 inside. For a node at x 0 with width 30, a point at x 30 gives |30 - 15| - 15 =
    // 0.
    return Math.max(Math.abs(p[0] - node.x - node.width / 2) - node.width / 2,
        Math.abs(p[1] - node.y - node.height / 2) - node.height / 2);
  }

  @Test
  public void hvTreeOrientsEachSubtree() throws IOException {
    List<Node> row = layout(graph("HVTree", "ab ac", "", "", "")).nodeList();
    // Without orientation data, a's children b and c share one row.
    assertEquals(row.get(1).y, row.get(2).y, 0);
    List<Node> column = layout(graph("HVTree", "ab ac",
        "<data key='o'>y.layout.tree.HVTreeLayouter.VERTICAL_SUBTREE</data>", "", "")).nodeList();
    // With a marked vertical, b and c stack in one column instead.
    assertEquals(column.get(1).x, column.get(2).x, 0);
  }

  @Test
  public void groupsEncloseTheirChildrenWhenEveryNodeHasAnId() throws IOException {
    String group = "<data key='g'>true</data><data key='i'>G</data>", child = "<data key='p'>G</data>";
    String d = "<data key='i'>D</data>", b = child + "<data key='i'>B</data>";
    List<Node> grouped = layout(graph(null, "bc cd", group, b, child + "<data key='i'>C</data>", d)).nodeList();
    assertTrue(inside(grouped.get(1), grouped.get(0)) && inside(grouped.get(2), grouped.get(0)));
    // Only c lacks an id here, and b is no longer inside G, so grouping needs an id on every node.
    List<Node> flat = layout(graph(null, "bc cd", group, b, child, d)).nodeList();
    assertFalse(inside(flat.get(1), flat.get(0)));
  }

  private static boolean inside(Node child, Node group) {
    return child.x >= group.x && child.y >= group.y
        && child.x + child.width <= group.x + group.width && child.y + child.height <= group.y + group.height;
  }
}
