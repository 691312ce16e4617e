// Stand-in for the commercial graph layout library.
package y.layout.grouping;

public final class GroupingKeys {
  public static final Object NODE_ID_DPKEY = "NODE_ID_DPKEY";
  public static final Object GROUP_DPKEY = "GROUP_DPKEY";
  public static final Object PARENT_NODE_ID_DPKEY = "PARENT_NODE_ID_DPKEY";
}
