// Stand-in for the commercial graph layout library: GraphML reading and writing.
package y.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import y.base.DataMap;
import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.io.graphml.KeyScope;
import y.io.graphml.KeyType;

public class GraphMLIOHandler {
  private static final List<String> GEOMETRY = List.of("x", "y", "width", "height");

  private final List<Key> inputKeys = new ArrayList<>();
  private final List<Key> outputKeys = new ArrayList<>();

  private record Key(String name, DataMap map, KeyScope scope, KeyType type) {
  }

  /**
   * This stub returns the handler itself, whereas yFiles returns a separate GraphMLHandler object.
   */
  public GraphMLIOHandler getGraphMLHandler() {
    return this;
  }

  public void addInputDataAcceptor(String name, DataMap map, KeyScope scope, KeyType type) {
    inputKeys.add(new Key(name, map, scope, type));
  }

  public void addOutputDataProvider(String name, DataMap map, KeyScope scope, KeyType type) {
    outputKeys.add(new Key(name, map, scope, type));
  }

  /** Adds the nodes and edges of the document to the graph. Malformed input throws IOException. */
  public void read(Graph graph, InputStream in) throws IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Document doc = factory.newDocumentBuilder().parse(in);
      // key id -> registered key; key id -> attr.name
      Map<String, Key> keys = new HashMap<>();
      Map<String, String> keyNames = new HashMap<>();
      for (Element e : elements(doc, "key")) {
        String name = e.getAttribute("attr.name");
        for (Key key : inputKeys) {
          if (key.name.equals(name) && key.scope.name().equalsIgnoreCase(e.getAttribute("for"))) {
            keys.put(e.getAttribute("id"), key);
          }
        }
        keyNames.put(e.getAttribute("id"), name);
      }
      // element -> the graph, node or edge that its data belongs to
      Map<org.w3c.dom.Node, Object> owners = new HashMap<>();
      Map<String, Node> nodes = new HashMap<>();
      for (Element e : elements(doc, "graph")) {
        owners.put(e, graph);
      }
      for (Element e : elements(doc, "node")) {
        Node node = graph.createNode();
        nodes.put(e.getAttribute("id"), node);
        owners.put(e, node);
      }
      for (Element e : elements(doc, "edge")) {
        Node source = nodes.get(e.getAttribute("source"));
        Node target = nodes.get(e.getAttribute("target"));
        if (source == null || target == null) {
          throw new IOException("Edge with an unknown end: " + e.getAttribute("id"));
        }
        owners.put(e, graph.createEdge(source, target));
      }
      for (Element e : elements(doc, "data")) {
        Object owner = owners.get(e.getParentNode());
        String value = e.getTextContent(), name = keyNames.getOrDefault(e.getAttribute("key"), "");
        Key key = keys.get(e.getAttribute("key"));
        if (key != null) {
          key.map.set(owner, key.type == KeyType.BOOLEAN ? Boolean.valueOf(value.trim()) : value);
        } else if (owner instanceof Node node && GEOMETRY.contains(name)) {
          double v = Double.parseDouble(value);
          switch (name) {
            case "x" -> node.x = v;
            case "y" -> node.y = v;
            case "width" -> node.width = v;
            default -> node.height = v;
          }
        } else if (owner instanceof Edge edge && "path".equals(name)) {
          for (String point : value.trim().split("\\s+")) {
            String[] xy = point.split(",");
            edge.path.add(new double[] {Double.parseDouble(xy[0]), Double.parseDouble(xy[1])});
          }
        }
      }
    } catch (ParserConfigurationException | SAXException | RuntimeException e) {
      throw new IOException("Malformed GraphML", e);
    }
  }

  private static List<Element> elements(Document doc, String name) {
    NodeList list = doc.getElementsByTagNameNS("*", name);
    List<Element> result = new ArrayList<>();
    for (int i = 0; i < list.getLength(); i++) {
      result.add((Element) list.item(i));
    }
    return result;
  }

  /** Writes the graph, its data and its layout as a UTF-8 GraphML document. */
  public void write(Graph graph, OutputStream out) throws IOException {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\">");
    for (int i = 0; i < outputKeys.size(); i++) {
      Key key = outputKeys.get(i);
      appendKey(xml, "d" + i, key.scope.name(), key.name, key.type.name());
    }
    // This stub writes geometry and edge paths as plain data keys named x, y, width, height and
    // path, whereas yFiles writes them inside its own graphics elements.
    for (String name : GEOMETRY) {
      appendKey(xml, name, "node", name, "double");
    }
    appendKey(xml, "path", "edge", "path", "string");
    xml.append("<graph id=\"G\" edgedefault=\"directed\">");
    appendData(xml, KeyScope.GRAPH, graph);
    Map<Object, String> ids = new HashMap<>();
    for (Node node : graph.nodeList()) {
      ids.put(node, "n" + ids.size());
      xml.append("<node id=\"" + ids.get(node) + "\">");
      appendData(xml, KeyScope.NODE, node);
      double[] bounds = {node.x, node.y, node.width, node.height};
      for (int i = 0; i < bounds.length; i++) {
        appendData(xml, GEOMETRY.get(i), String.valueOf(bounds[i]));
      }
      xml.append("</node>");
    }
    for (Edge edge : graph.edgeList()) {
      ids.put(edge, "e" + ids.size());
      xml.append("<edge id=\"%s\" source=\"%s\" target=\"%s\">".formatted(ids.get(edge), ids.get(edge.source),
          ids.get(edge.target)));
      appendData(xml, KeyScope.EDGE, edge);
      StringBuilder path = new StringBuilder();
      for (double[] point : edge.path) {
        path.append(path.length() > 0 ? " " : "").append(point[0]).append(',').append(point[1]);
      }
      appendData(xml, "path", path.toString());
      xml.append("</edge>");
    }
    out.write(xml.append("</graph></graphml>").toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void appendKey(StringBuilder xml, String id, String scope, String name, String type) {
    xml.append("<key id=\"%s\" for=\"%s\" attr.name=\"%s\" attr.type=\"%s\"/>".formatted(id, scope.toLowerCase(),
        escape(name), type.toLowerCase()));
  }

  private void appendData(StringBuilder xml, KeyScope scope, Object owner) {
    for (int i = 0; i < outputKeys.size(); i++) {
      Key key = outputKeys.get(i);
      Object value = key.scope == scope ? key.map.get(owner) : null;
      if (value != null) {
        appendData(xml, "d" + i, value.toString());
      }
    }
  }

  private static void appendData(StringBuilder xml, String key, String value) {
    xml.append("<data key=\"" + key + "\">" + escape(value) + "</data>");
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
