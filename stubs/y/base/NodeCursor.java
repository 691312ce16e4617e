// Stand-in for the commercial graph layout library.
package y.base;

public interface NodeCursor {
  boolean ok();

  void next();

  Node node();
}
