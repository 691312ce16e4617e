// Stand-in for the commercial graph layout library.
package y.layout.grouping;

public final class GroupingKeys {
  /** A node's id. */
  public static final Object NODE_ID_DPKEY = "NODE_ID_DPKEY";
  /** Boolean.TRUE for a group node. */
  public static final Object GROUP_DPKEY = "GROUP_DPKEY";
  /** The id of the group that a node belongs to. */
  public static final Object PARENT_NODE_ID_DPKEY = "PARENT_NODE_ID_DPKEY";
}
