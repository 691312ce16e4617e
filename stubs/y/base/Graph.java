// Stand-in for the commercial graph layout library.
package y.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.util.Maps;

public class Graph {
  private final List<Node> nodes = new ArrayList<>();
  private final List<Edge> edges = new ArrayList<>();
  private final Map<Object, DataMap> dataProviders = new HashMap<>();

  public Node createNode() {
    Node node = new Node();
    nodes.add(node);
    return node;
  }

  public Edge createEdge(Node source, Node target) {
    Edge edge = new Edge(source, target);
    edges.add(edge);
    return edge;
  }

  public List<Node> nodeList() {
    return nodes;
  }

  public List<Edge> edgeList() {
    return edges;
  }

  public NodeCursor nodes() {
    return new NodeCursor() {
      private int index;
      public boolean ok() {
        return index < nodes.size();
      }
      public void next() {
        index++;
      }
      public Node node() {
        return nodes.get(index);
      }
    };
  }

  public NodeMap createNodeMap() {
    return (NodeMap) Maps.createHashedDataMap();
  }

  public EdgeMap createEdgeMap() {
    return (EdgeMap) Maps.createHashedDataMap();
  }

  public void addDataProvider(Object key, DataMap provider) {
    dataProviders.put(key, provider);
  }

  /** Null when nothing is registered under the key. */
  public DataMap getDataProvider(Object key) {
    return dataProviders.get(key);
  }
}
