// Stand-in for the commercial graph layout library.
package y.view;

import y.base.Graph;

public class Graph2D extends Graph {
}
