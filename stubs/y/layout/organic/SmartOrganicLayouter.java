// Stand-in for the commercial graph layout library: organic layout by ELK Force.
package y.layout.organic;

import java.util.List;

import org.eclipse.elk.core.options.CoreOptions;
import org.eclipse.elk.graph.ElkNode;

import y.layout.ElkLayouter;

public class SmartOrganicLayouter extends ElkLayouter {
  private static final double GROUP_PADDING = 12;
  private double minimalNodeDistance;

  public void setMinimalNodeDistance(double minimalNodeDistance) {
    this.minimalNodeDistance = minimalNodeDistance;
  }

  protected void configure(ElkNode node) {
    // This stub runs ELK's force algorithm and then stretches the positions, whereas yFiles's
    // SmartOrganicLayouter runs its own organic algorithm.
    node.setProperty(CoreOptions.ALGORITHM, "org.eclipse.elk.force");
    node.setProperty(CoreOptions.SPACING_NODE_NODE, minimalNodeDistance);
  }

  /** ELK takes the distance as a target: each node's children, groups first, are spread by the
      smallest factor that keeps them that far apart; their edges run straight. */
  protected void adjust(ElkNode parent) {
    List<ElkNode> children = parent.getChildren();
    for (ElkNode child : children) {
      if (!child.getChildren().isEmpty()) {
        adjust(child);
      }
    }
    double factor = 1;
    for (int i = 0; i < children.size(); i++) {
      for (int j = i + 1; j < children.size(); j++) {
        ElkNode a = children.get(i), b = children.get(j);
        double dx = Math.abs(a.getX() + a.getWidth() / 2 - b.getX() - b.getWidth() / 2);
        double dy = Math.abs(a.getY() + a.getHeight() / 2 - b.getY() - b.getHeight() / 2);
        factor = Math.max(factor, Math.min((a.getWidth() / 2 + b.getWidth() / 2 + minimalNodeDistance) / dx,
            (a.getHeight() / 2 + b.getHeight() / 2 + minimalNodeDistance) / dy));
      }
    }
    double right = 0, bottom = 0;
    for (ElkNode child : children) {
      child.setLocation((child.getX() + child.getWidth() / 2) * factor - child.getWidth() / 2,
          (child.getY() + child.getHeight() / 2) * factor - child.getHeight() / 2);
      right = Math.max(right, child.getX() + child.getWidth());
      bottom = Math.max(bottom, child.getY() + child.getHeight());
    }
    parent.getContainedEdges().forEach(edge -> edge.getSections().clear());
    if (parent.getParent() != null) {
      parent.setDimensions(Math.max(parent.getWidth(), right + GROUP_PADDING),
          Math.max(parent.getHeight(), bottom + GROUP_PADDING));
    }
  }
}
