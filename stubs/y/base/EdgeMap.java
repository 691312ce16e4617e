// Stand-in for the commercial graph layout library.
package y.base;

public interface EdgeMap extends DataMap {
}
