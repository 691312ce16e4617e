/*
 * Parses command-line tokens of the form -id [data] into a map keyed by the id without its dash.
 * Parsing happens once, in the constructor. Lookups strip one leading dash, so "port" and "-port"
 * find the same entry.
 */
package com.syvoto.layoutserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Represent the command line arguments in the form -&lt;arg-id&gt; [&lt;arg-data&gt;]
 */
class Args {
  private Map /*<String,Arg>*/ arguments = new HashMap();
  
  public Args(String[] args) {
    super();
    parseArgs(args);
  }

  public boolean isArgSet(String key)
  {
    if (key.startsWith("-")) {
      key = key.substring(1,key.length());
    }
    return arguments.containsKey(key);
  }
  
  /**
   * Returns null when the id was never given.
   */
  public Arg getArg(String key)
  {
    if (key.startsWith("-")) {
      key = key.substring(1,key.length());
    }
    return (Arg) arguments.get(key);
  }

  private void parseArgs(String[] args) {   
    for (int i=0; i < args.length; i++) {
      String currentArg = args[i];
      if (!currentArg.startsWith("-"))
        throw new IllegalArgumentException("Unexpected data argument: "+currentArg);
      String id = currentArg.substring(1,currentArg.length());
      if (i < args.length - 1) {
        String nextArg  = args[i+1];
        // A following token with no leading dash becomes this argument's data and is skipped. For
        // example, {-port, 80, -v} gives port with data 80 and v with no data. A repeated id keeps
        // its last entry.
        if (!(nextArg.startsWith("-"))) {
          i++;
          arguments.put(id, new Arg(id, nextArg));
        } else {
          arguments.put(id, new Arg(id));
        }
      } else {
        arguments.put(id, new Arg(id));
      }
    }
  }


  static class Arg {
    private String name;
    private String data;

    public Arg(String argId) {
      this(argId,null);
    }

    public Arg(String argId, String argData) {
      this.name = argId;
      this.data = argData;
    }

    public boolean hasData()
    {
      return null != data;
    }

    public String getName() {
      return name;
    }

    public String getData() {
      return data;
    }

  }
}
