// Stand-in for the commercial graph layout library.
package y.io.graphml;

public enum KeyScope {
  GRAPH, NODE, EDGE
}
