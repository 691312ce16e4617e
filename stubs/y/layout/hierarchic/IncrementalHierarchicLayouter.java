// Stand-in for the commercial graph layout library: hierarchic layout by ELK Layered.
package y.layout.hierarchic;

import org.eclipse.elk.core.options.CoreOptions;
import org.eclipse.elk.core.options.Direction;
import org.eclipse.elk.core.options.EdgeRouting;
import org.eclipse.elk.core.options.HierarchyHandling;
import org.eclipse.elk.graph.ElkNode;

import y.layout.ElkLayouter;

public class IncrementalHierarchicLayouter extends ElkLayouter {
  private boolean orthogonallyRouted;
  private boolean recursiveGroupLayeringEnabled = true;

  public void setOrthogonallyRouted(boolean orthogonallyRouted) {
    this.orthogonallyRouted = orthogonallyRouted;
  }

  /** False lays out a group's nodes in the layers of the whole graph. */
  public void setRecursiveGroupLayeringEnabled(boolean recursiveGroupLayeringEnabled) {
    this.recursiveGroupLayeringEnabled = recursiveGroupLayeringEnabled;
  }

  protected void configure(ElkNode node) {
    node.setProperty(CoreOptions.ALGORITHM, "org.eclipse.elk.layered");
    node.setProperty(CoreOptions.DIRECTION, Direction.DOWN);
    node.setProperty(CoreOptions.EDGE_ROUTING, orthogonallyRouted ? EdgeRouting.ORTHOGONAL : EdgeRouting.POLYLINE);
    node.setProperty(CoreOptions.HIERARCHY_HANDLING, recursiveGroupLayeringEnabled
        ? HierarchyHandling.SEPARATE_CHILDREN : HierarchyHandling.INCLUDE_CHILDREN);
  }
}
