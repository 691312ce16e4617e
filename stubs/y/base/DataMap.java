// Stand-in for the commercial graph layout library.
package y.base;

public interface DataMap {
  Object get(Object key);

  void set(Object key, Object value);
}
