/*
 * Runs LayoutServer's main in a child JVM and talks to it as a client. In pipe mode, graphs arrive
 * on stdin, each followed by an EOF line. BYE or the end of stdin ends the process with exit code
 * 0, and each answer is framed by BOLAY and EOLAY lines. In socket mode, each connection carries
 * one graph and gets one framed answer.
 */
package com.syvoto.layoutserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Runs the real main in a child java process. */
public class LayoutServerTest {
  private static Process start(String... args) throws Exception {
    // The child uses the same JDK and class path as the tests, so it loads the same classes.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), LayoutServer.class.getName()));
    command.addAll(List.of(args));
    // Discarding stderr means the child's log output needs no reader.
    return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
  }

  @Test(timeout = 60000)
  public void pipeModeAnswersEachGraphThenStopsOnBye() throws Exception {
    Process server = start();
    try (OutputStream in = server.getOutputStream()) {
      String graph = LayoutServerLayoutHandlerTest.graph("IHL", "ab", "", "");
      in.write((graph + "\nEOF\n" + graph.replace("IHL", "HVTree") + "\nEOF\nBYE\n").getBytes(UTF_8));
    }
    String out = new String(server.getInputStream().readAllBytes(), UTF_8);
    assertEquals(0, server.waitFor());
    // (?s) lets . cross newlines; the IHL and HVTree values show that each answer echoes its
    // graph's data, in the order the graphs were sent.
    assertTrue(out, out.matches("(?s)\nSERVER READY\n\n\nBOLAY\n<.*>IHL<.*\nEOLAY\n\nBOLAY\n<.*>HVTree<.*\nEOLAY\n"));
  }

  @Test(timeout = 60000)
  public void pipeModeStopsAtEndOfStdin() throws Exception {
    Process server = start();
    server.getOutputStream().close();
    assertEquals(0, server.waitFor());
  }

  @Test(timeout = 60000)
  public void unknownModeExitsWithOne() throws Exception {
    assertEquals(1, start("-mode", "bogus").waitFor());
  }

  @Test(timeout = 60000)
  public void socketModeServesEachConnection() throws Exception {
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Process server = start("-mode", "socket", "-port", String.valueOf(port));
    try {
      // A cut-off document still gets a frame, only an empty one, and the server goes on to take
      // the next connection.
      assertEquals("\nBOLAY\n\nEOLAY\n", send(port, "<graphml><graph>"));
      String out = send(port, LayoutServerLayoutHandlerTest.graph("HVTree", "ab",
          "<data key='g'>true</data><data key='i'>A</data><data key='o'>vertical</data><data key='n'>na</data>",
          "<data key='i'>B</data><data key='p'>A</data><data key='n'>nb</data>"));
      // Each node must end with four numeric data values after its own data.
      String geometry = "</data>(<data key=\"[a-z]+\">[-0-9.E]+</data>){4}</node>";
      assertTrue(out, out.matches("(?s)\nBOLAY\n.*>HVTree<.*>true<.*>A<.*>vertical<.*>na" + geometry
          + ".*>B<.*>A<.*>nb" + geometry + ".*>ab<.*\nEOLAY\n"));
    } finally {
      server.destroy();
    }
  }

  private static String send(int port, String graphml) throws Exception {
    // A refused connection is retried up to 100 times, 200 ms apart, while the child starts; the
    // 101st failure is thrown.
    for (int attempt = 0; ; attempt++) {
      try (Socket socket = new Socket("localhost", port)) {
        socket.getOutputStream().write((graphml + "\nEOF\n").getBytes(UTF_8));
        // readAllBytes returns only once the server closes its side, so the whole answer is read.
        return new String(socket.getInputStream().readAllBytes(), UTF_8);
      } catch (ConnectException e) {
        if (attempt == 100) {
          throw e;
        }
        Thread.sleep(200);
      }
    }
  }
}
