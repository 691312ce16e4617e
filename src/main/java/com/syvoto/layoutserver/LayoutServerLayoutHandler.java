/*
 * Turns a GraphML string into a laid-out graph and writes it back as GraphML, framed between BOLAY
 * and EOLAY lines. createGraphMLIOHandler must run before the graph is read. It creates node and
 * edge maps on that graph and registers each one both as an input acceptor and as an output
 * provider. Attributes parsed from the input therefore land in these maps and are written out
 * again with the result. registerDataProviders then hands the grouping and tree-orientation maps
 * to the layouter. The maps live in instance fields, so one handler serves one graph; LayoutServer
 * creates a new handler for each request.
 */
package com.syvoto.layoutserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import y.base.DataMap;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.io.GraphMLIOHandler;
import y.io.graphml.KeyScope;
import y.io.graphml.KeyType;
import y.layout.BufferedLayouter;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.IncrementalHierarchicLayouter;
import y.layout.organic.SmartOrganicLayouter;
import y.layout.tree.HVTreeLayouter;
import y.util.Maps;
import y.view.Graph2D;

/**
 * Takes GraphML as input. Tries to layout it and returns the resulting layout in GraphML.
 */
public class LayoutServerLayoutHandler {
  private static final String LAYOUT_ALGORITHM_KEY="layout";
  private static final String NODE_ID_KEY = "node-2-id";
  private static final String EDGE_ID_KEY = "edge-2-id";
  
  private static Logger log = LayoutServer.getLogger(LayoutServerLayoutHandler.class.getName());

  /**
   * Only carried through: values read under NODE_ID_KEY and EDGE_ID_KEY are written back with the
   * result.
   */
  private NodeMap node2Id;
  private EdgeMap edge2Id;
  /**
   * Filled from the GraphML grouping attributes. They reach the layouter only when every node has
   * a node id.
   */
  NodeMap groupMap;
  NodeMap nodeIdMap;
  NodeMap parentIdMap;
  /**
   * Each node's orientation string as read from the input. It is only consulted for HVTree
   * layouts.
   */
  private NodeMap subtreeOrientation;

  public LayoutServerLayoutHandler() {
    super();
  }

  /**
   * On a parse error, an empty frame is written and no layout runs. The output stream is neither
   * flushed nor closed here; the caller owns it.
   */
  public void layout(String input, OutputStream output) {
    Graph2D graph = new Graph2D();    
    GraphMLIOHandler handler = createGraphMLIOHandler(graph);
    try {
      handler.read(graph,new ByteArrayInputStream(input.getBytes("UTF-8")));
    } catch (IOException e) {
      log.log(Level.SEVERE, "GraphML parse error", e);
      try {
        // an empty frame, so that a client waiting for EOLAY is answered
        output.write("\nBOLAY\n\nEOLAY\n".getBytes("UTF-8"));
      } catch (IOException writeError) {
        log.log(Level.SEVERE, "GraphML write error", writeError);
      }
      return;
    }
    log.log(Level.INFO, "Calculating Layout..");
    // The graph-scope "layout" attribute read from the input selects the algorithm. An
    // unrecognised name ends in the default hierarchic layouter.
    Layouter layouter = createLayouter((String)graph.getDataProvider(LAYOUT_ALGORITHM_KEY).get(graph));
    // The layouter reads these providers during doLayout, so they must be added before it runs.
    registerDataProviders(graph, layouter);
    (new BufferedLayouter(layouter)).doLayout(graph);
    startLayoutPostprocess(graph, layouter);
   
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The GraphML is built fully in memory first, so header, body and footer go out in sequence.
      // The registered output maps are included in it.
      handler.write(graph,out);
      String resultString = out.toString("UTF-8");
      log.log(Level.FINEST,"Server layout result: "+resultString);
      log.log(Level.INFO, "Sending Result..");
      output.write("\nBOLAY\n".getBytes("UTF-8"));
      output.write(resultString.getBytes("UTF-8"));
      output.write("\nEOLAY\n".getBytes("UTF-8"));
      log.log(Level.INFO, "Done.");
    } catch (IOException e) {
      log.log(Level.SEVERE, "GraphML write error", e);
    }
  }

  /**
   * Only organic layouts get their edges clipped at the node bounding boxes.
   */
  private void startLayoutPostprocess(Graph2D graph, Layouter layouter) {
    // clip edges at the node bounds after an organic layout
    if (layouter instanceof SmartOrganicLayouter)
    LayoutTool.clipEdgesOnBB(graph);
  }

  private void registerDataProviders(Graph2D graph, Layouter layouter) {
    if (layouter instanceof HVTreeLayouter) {
      registerHVTreeDataProvider(graph);
    }
    registerGroupingDP(graph);
  }

  /**
   * A node whose orientation string equals the VERTICAL_SUBTREE name gets VERTICAL_SUBTREE. Any
   * other value, or none, gets HORIZONTAL_SUBTREE.
   */
  private void registerHVTreeDataProvider(Graph2D graph) {
    NodeMap orientations = graph.createNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node currentNode = nc.node();
      if (subtreeOrientation.get(currentNode) != null && subtreeOrientation.get(currentNode).equals("y.layout.tree.HVTreeLayouter.VERTICAL_SUBTREE"))
        orientations.set(currentNode, HVTreeLayouter.VERTICAL_SUBTREE);
      else
        orientations.set(currentNode, HVTreeLayouter.HORIZONTAL_SUBTREE);
    }
    graph.addDataProvider(HVTreeLayouter.SUBTREE_ORIENTATION, orientations);
  }

  /**
   * One node without an id skips grouping for the whole graph. An empty graph passes the check and
   * registers all three providers.
   */
  private void registerGroupingDP(Graph2D graph) {
    boolean dpsOK = true;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node currentNode = nc.node();
      if (nodeIdMap.get(currentNode) == null) {
        dpsOK = false;
        break;
      }
    }
    if (dpsOK) {
      graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, nodeIdMap);
      graph.addDataProvider(GroupingKeys.GROUP_DPKEY, groupMap);
      graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentIdMap);
    }
  }

  /**
   * The maps are created on the graph passed in, which must be the graph later read into. The
   * layout-algorithm DataMap is also added to the graph under LAYOUT_ALGORITHM_KEY, so layout()
   * can fetch it by that key.
   */
  protected GraphMLIOHandler createGraphMLIOHandler(Graph graph) {
    GraphMLIOHandler handler = new GraphMLIOHandler();
    DataMap layoutAlgorithm = Maps.createHashedDataMap();
    handler.getGraphMLHandler().addInputDataAcceptor(LAYOUT_ALGORITHM_KEY, layoutAlgorithm, KeyScope.GRAPH, KeyType.STRING);
    graph.addDataProvider(LAYOUT_ALGORITHM_KEY, layoutAlgorithm);
    handler.getGraphMLHandler().addOutputDataProvider(LAYOUT_ALGORITHM_KEY, layoutAlgorithm, KeyScope.GRAPH, KeyType.STRING);
    
    groupMap = graph.createNodeMap();
    handler.getGraphMLHandler().addInputDataAcceptor("y.layout.grouping.GroupingKeys.GROUP_DPKEY", groupMap, KeyScope.NODE, KeyType.BOOLEAN);
    handler.getGraphMLHandler().addOutputDataProvider("y.layout.grouping.GroupingKeys.GROUP_DPKEY", groupMap, KeyScope.NODE, KeyType.BOOLEAN);

    nodeIdMap = graph.createNodeMap();
    handler.getGraphMLHandler().addInputDataAcceptor("y.layout.grouping.GroupingKeys.NODE_ID_DPKEY", nodeIdMap, KeyScope.NODE, KeyType.STRING);
    handler.getGraphMLHandler().addOutputDataProvider("y.layout.grouping.GroupingKeys.NODE_ID_DPKEY", nodeIdMap, KeyScope.NODE, KeyType.STRING);
    
    parentIdMap = graph.createNodeMap();
    handler.getGraphMLHandler().addInputDataAcceptor("y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY", parentIdMap, KeyScope.NODE, KeyType.STRING);
    handler.getGraphMLHandler().addOutputDataProvider("y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY", parentIdMap, KeyScope.NODE, KeyType.STRING);

    subtreeOrientation = graph.createNodeMap();
    handler.getGraphMLHandler().addInputDataAcceptor("y.layout.tree.HVTreeLayouter.SUBTREE_ORIENTATION", subtreeOrientation, KeyScope.NODE, KeyType.STRING);
    handler.getGraphMLHandler().addOutputDataProvider("y.layout.tree.HVTreeLayouter.SUBTREE_ORIENTATION", subtreeOrientation, KeyScope.NODE, KeyType.STRING);

    node2Id = graph.createNodeMap();
    handler.getGraphMLHandler().addInputDataAcceptor(NODE_ID_KEY, node2Id, KeyScope.NODE, KeyType.STRING);
    handler.getGraphMLHandler().addOutputDataProvider(NODE_ID_KEY, node2Id, KeyScope.NODE, KeyType.STRING);
    edge2Id = graph.createEdgeMap();
    handler.getGraphMLHandler().addInputDataAcceptor(EDGE_ID_KEY, edge2Id, KeyScope.EDGE, KeyType.STRING);
    handler.getGraphMLHandler().addOutputDataProvider(EDGE_ID_KEY, edge2Id, KeyScope.EDGE, KeyType.STRING);
    return handler;
  }

  /**
   * Names match exactly and case-sensitively. "IHL" gives an orthogonally routed hierarchic layout
   * that does not recurse into groups. "Organic" gives an organic layout with a minimal node
   * distance of 15. "HVTree" gives a tree layout. Null or any other value gives a default
   * hierarchic layouter.
   */
  protected Layouter createLayouter(String algorithm)
  {
    if ("IHL".equals(algorithm)) {
      IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
      layouter.setOrthogonallyRouted(true);
      // never recurse into groups
      layouter.setRecursiveGroupLayeringEnabled(false); 
      return layouter;
    }
    if ("Organic".equals(algorithm))
    {
      SmartOrganicLayouter layouter = new SmartOrganicLayouter();
      layouter.setMinimalNodeDistance(15.0);
      return layouter;
    }
    if ("HVTree".equals(algorithm))
    {
      return new HVTreeLayouter();
    }
    return new IncrementalHierarchicLayouter();
  }
}
