/*
 * Checks how Args pairs dash-led ids with the value that follows them.
 */
package com.syvoto.layoutserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArgsTest {
  @Test
  public void idsWithAndWithoutData() {
    Args args = new Args(new String[] {"-mode", "socket", "-verbose", "-port"});
    assertEquals("socket", args.getArg("-mode").getData());
    // Ids are found with or without their leading dash; -port ends the array, so it has no data.
    assertFalse(args.getArg("verbose").hasData());
    assertTrue(args.isArgSet("port"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void dataWhereAnIdBelongsThrows() {
    new Args(new String[] {"-mode", "socket", "pipe"});
  }
}
