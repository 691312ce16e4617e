package com.syvoto.layoutserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of a Server that will return a layouted graph given a GraphML
 * representation of a graph.
 * The following command line arguments are available to control the
 * behaviour of this class:
 * <ul>
 * <li><code>port</code>: Set the port the server is listening to if mode is
 * &quot;socket&quot;. The default port is 2323.</li>
 * <li><code>mode</code>: If set to &quot;socket&quot; then the LayoutServer
 * will work in socket server mode, meaning it will listen to the port set in
 * the parameter <code>port</code>. If set to &quot;pipe&quot; then the
 * LayoutServer will work in piped mode, where it will read the graphs from
 * stdin and send the result back to stdout. The default is
 * &quot;pipe&quot;.</li>
 * </ul>
 * <p>
 * To use a pair of socket connected to the Layout Server you create a
 * {@link java.net.Socket} and open a stream writer. Messages will be
 * interpreted as GraphML and spawn a Layout job. The results are computed
 * using yFiles and sent back via the socket's stream.
 * </p>
 * <p>
 * The piped server reads and writes directly to stdin / stdout. The sent data
 * has to be in GraphML and the string <code>EOF</code> has to be appended.
 * To stop the server you send the <code>BYE</code> command.
 * </p>
 */
public class LayoutServer {

  /**
   * Default port the server is listening to.
   */
  public static final int DEFAULT_PORT = 2323;

  /**
   * End of File token. If this string appears alone on the socket's input 
   * stream then this is assumed to indicate the End of the transmitted data.
   */
  public static final String END_OF_FILE = "EOF";

  /**
   * Bye command. If this string appears alone on the input
   * stream the pipe server will be shut down.
   */
  public static final String BYE_COMMAND = "BYE";
  
  private static String ARGUMENT_PORT = "port";
  private static String ARGUMENT_MODE = "mode";
  
  private static String ARGUMENT_VALUE_MODE_SOCKET = "socket";
  private static String ARGUMENT_VALUE_MODE_PIPE = "pipe";

  private static Logger log = getLogger(LayoutServer.class.getName());


  /**
   * Main entry point.
   * @param commandArgs command line arguments.
   */
  public static void main(String[] commandArgs) {
    // process args
    Args args = new Args(commandArgs);
    
    // get port
    int port = DEFAULT_PORT;
    if (args.isArgSet(ARGUMENT_PORT)) {
      // A port flag with no value gives null data here, and parseInt then throws
      // NumberFormatException.
      port = Integer.parseInt(args.getArg(ARGUMENT_PORT).getData());
    }

    // get mode
    String mode = ARGUMENT_VALUE_MODE_PIPE;
    if (args.isArgSet(ARGUMENT_MODE)) {
      String m = args.getArg(ARGUMENT_MODE).getData();
      // A mode flag with no value gives null, which matches neither mode, so the process exits
      // with status 1.
      if (!(ARGUMENT_VALUE_MODE_SOCKET.equals(m)) && !(ARGUMENT_VALUE_MODE_PIPE.equals(m))) {
        log.log(Level.SEVERE, "Invalid mode: "+m+". Allowed modes: socket,pipe");
        System.exit(1);
      }
      mode = m;
    }
    
    // Any mode other than "socket", including the default, runs the pipe server.
    if (ARGUMENT_VALUE_MODE_SOCKET.equals(mode)) {
      startSocketServer(port);
    } else {
      startPipeServer();
    }
  }

  private static void startPipeServer() {
    boolean stop = false;
    log.info("Layout Server is now listening on stdin.");
    // The ready banner goes to stdout before the first read, so pipe clients see it ahead of any
    // layout result.
    System.out.println("\nSERVER READY\n");
    // one reader for the server's whole life, so that nothing it buffers is lost between reads
    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    while (!stop) {
      String read = readInput(stdin);
      // BYE is only recognised as a whole line on its own; readInput then returns exactly that
      // string. Null means stdin has ended, and the server stops.
      if (null == read) {
        stop = true;
      } else if (BYE_COMMAND.equals(read)) {
        log.info("Layout Server is shutting down. Bye.");
        System.exit(0);
      } else {
        calculateLayout(read,System.out);
      }
    }
    
  }

  private static void startSocketServer(int port) {
    ServerSocket serverSocket = null;
    try {
      serverSocket = new ServerSocket(port);
    } catch (IOException e) {
      log.log(Level.SEVERE, "Could not create Socket on port " + port, e);
      System.exit(1);
    }

    log.log(Level.INFO, "Layout Server is now listening on port " + port);
    boolean listening = true;
    while (listening) {
      Socket clientSocket = null;
      try {
        // A failed accept is logged and the loop keeps waiting for the next connection.
        clientSocket = serverSocket.accept();
      } catch (IOException e) {
        log.log(Level.SEVERE, "Accept failed.", e);
      }

      // Each connection gets its own thread, and through calculateLayout its own handler instance.
      if (null != clientSocket) {
        (new LayoutServerThread(clientSocket)).start();
      }
    }
    try {
      serverSocket.close();
    } catch (IOException e) {
      log.log(Level.SEVERE, "Could not close socket", e);
    }
  }

  public static Logger getLogger(String name) {
    return Logger.getLogger(name);
  }

  /**
   * A new handler is created per request because the handler keeps the maps of one graph in
   * fields.
   */
  private static void calculateLayout(String read, OutputStream output) {
    (new LayoutServerLayoutHandler()).layout(read, output);
  }

  private static String readInput(BufferedReader in) {
    StringBuilder sb = new StringBuilder();
    String in_line = null;
    try {
      // The EOF and BYE lines are never appended. Every kept line gets a trailing newline, so the
      // lines "a", "b", "EOF" yield "a\nb\n".
      while ((in_line = in.readLine()) != null) {
        if (BYE_COMMAND.equals(in_line)) {
          return in_line;
        } else if (in_line.equals(END_OF_FILE)) {
          break;
        }
        sb.append(in_line).append("\n");
      }
    } catch (IOException e) {
      log.log(Level.SEVERE, "Could not read input", e);
    } 
    // End of stream or a read error returns whatever was collected, or null if that is nothing.
    String result = sb.toString();
    log.finest("Input: " + result);
    return null == in_line && result.isEmpty() ? null : result;
  }

  // this thread is spawned for each socket connection.
  static class LayoutServerThread extends Thread {
    private Socket socket;

    LayoutServerThread(Socket socket) {
      super("LayoutServerThread");
      this.socket = socket;
    }

    public void run() {
      InputStream in = null;
      try {
        in = socket.getInputStream();
      } catch (IOException e) {
        log.log(Level.SEVERE, "Can't read from socket", e);
      }
      String read = readInput(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
      OutputStream output = null;
      try {
        output = socket.getOutputStream();
      } catch (IOException e) {
        log.log(Level.SEVERE, "Can't write to socket", e);
      }
      // Layout and stream closing run only when both streams were obtained and something was read.
      // The socket is closed in every case.
      if (null != in && null != output && null != read) {
        calculateLayout(read, output);
        try {
          in.close();
        } catch (IOException e) {
          log.log(Level.WARNING, "Could not close input", e);
        }
        try {
          output.close();
        } catch (IOException e) {
          log.log(Level.WARNING, "Could not close output", e);
        }
      }
      try {
        socket.close();
      } catch (IOException e) {
        log.log(Level.SEVERE, "Could not close socket", e);
      }
    }
  }
}
