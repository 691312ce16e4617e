// Stand-in for the commercial graph layout library.
package y.io.graphml;

public enum KeyType {
  STRING, BOOLEAN
}
