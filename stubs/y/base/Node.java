// Stand-in for the commercial graph layout library.
package y.base;

public class Node {
  public double x, y, width = 30, height = 30;
}
