// Stand-in for the commercial graph layout library.
package y.util;

import java.util.HashMap;

import y.base.DataMap;
import y.base.EdgeMap;
import y.base.NodeMap;

public final class Maps {
  /** A map for keys of any kind: nodes, edges or the graph itself. */
  public static DataMap createHashedDataMap() {
    return new HashedDataMap();
  }

  private static class HashedDataMap extends HashMap<Object, Object> implements NodeMap, EdgeMap {
    public void set(Object key, Object value) {
      put(key, value);
    }
  }
}
