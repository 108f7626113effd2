// Stand-in for the radio stations' servers: one small HTTP server per station, on this machine, serving
// an endless audio stream (/stream, /stream2), the SHOUTcast v1 status page /7.html computed from its own
// state, short generated audio files (/files/<name>) and .pls/.m3u playlists listing its streams.
// Used by the tests and the start runner only; the app's main code never refers to it.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StationServer {

  private static final int[] STATIONS =
      {27018, 27020, 27021, 27022, 27023, 27025, 27026, 27027, 27028, 97627};
  private static final String[] SONGS =
      {"Quiet Hours - Morning Static", "The Rests - Long Pause", "Low Tide - Empty Room"};
  private static final long SONG_MILLIS = 60_000;
  private static final int BITRATE = 128;
  private static final int MAX_LISTENERS = 100;
  // An MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, no padding: 417 bytes; zero side info is silence.
  private static final byte[] SILENT_FRAME = new byte[417];
  static {
    SILENT_FRAME[0] = (byte) 0xFF;
    SILENT_FRAME[1] = (byte) 0xFB;
    SILENT_FRAME[2] = (byte) 0x90;
    SILENT_FRAME[3] = (byte) 0x64;
  }
  private static final Map<Integer, StationServer> SERVERS = new TreeMap<>();
  private static ExecutorService executor;

  private final int station;
  private final int port;
  private final long startedAt = System.currentTimeMillis();
  private final Set<String> listenerAddresses = new HashSet<>();
  private int listeners;
  private int peakListeners;
  private volatile boolean statusPageBroken;

  private StationServer(int station) {
    this.station = station;
    this.port = 18000 + station % 1000;
  }

  /** Starts the servers of all ten stations once; later calls do nothing. */
  public static synchronized void startAll() {
    if (!SERVERS.isEmpty()) return;
    executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "station-server");
      t.setDaemon(true);
      return t;
    });
    try {
      for (int station : STATIONS) {
        StationServer server = new StationServer(station);
        HttpServer http =
            HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        SERVERS.put(station, server);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static synchronized StationServer get(int station) {
    return SERVERS.get(station);
  }

  public int port() {
    return port;
  }

  public synchronized int listeners() {
    return listeners;
  }

  /** The title the station is streaming now; it changes every minute. */
  public String songTitle() {
    return SONGS[(int) ((System.currentTimeMillis() - startedAt) / SONG_MILLIS % SONGS.length)];
  }

  /** When true, /7.html answers 404 with an HTML error page. */
  public void setStatusPageBroken(boolean broken) {
    statusPageBroken = broken;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    try {
      if (path.equals("/stream") || path.equals("/stream2")) {
        stream(exchange);
      } else if (path.equals("/7.html") && !statusPageBroken) {
        String status;
        synchronized (this) {
          status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
              + listenerAddresses.size() + "," + BITRATE + "," + songTitle();
        }
        send(exchange, 200, "text/html", html(status));
      } else if (path.equals("/playlist.pls")) {
        send(exchange, 200, "audio/x-scpls", text("[playlist]\nNumberOfEntries=2\n"
            + "File1=" + url("/stream") + "\nTitle1=Radio " + station + "\nLength1=-1\n"
            + "File2=" + url("/stream2") + "\nTitle2=Radio " + station + " 2\nLength2=-1\n"
            + "Version=2\n"));
      } else if (path.equals("/playlist.m3u")) {
        send(exchange, 200, "audio/x-mpegurl", text("#EXTM3U\n"
            + "#EXTINF:-1,Radio " + station + "\n" + url("/stream") + "\n"
            + "#EXTINF:-1,Radio " + station + " 2\n" + url("/stream2") + "\n"));
      } else if (path.startsWith("/files/") && !path.startsWith("/files/missing")
          && path.endsWith(".html")) {
        send(exchange, 200, "text/html", html("Radio " + station + ": " + path.substring(7)));
      } else if (path.startsWith("/files/") && !path.startsWith("/files/missing")
          && (path.endsWith(".wav") || path.endsWith(".mp3"))) {
        send(exchange, 200, "audio/x-wav", silentWav());
      } else {
        send(exchange, 404, "text/html", html("404 Not Found: " + path));
      }
    } finally {
      exchange.close();
    }
  }

  /** Sends silent MPEG frames at the stream's bit rate for as long as the client stays connected. */
  private void stream(HttpExchange exchange) throws IOException {
    String address = exchange.getRemoteAddress().getAddress().getHostAddress();
    synchronized (this) {
      listeners++;
      peakListeners = Math.max(peakListeners, listeners);
      listenerAddresses.add(address);
    }
    try {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.getResponseHeaders().set("icy-name", "Radio " + station);
      exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      while (true) {
        for (int i = 0; i < 4; i++) out.write(SILENT_FRAME);
        out.flush();
        Thread.sleep(104); // 4 frames of 1152 samples at 44.1 kHz
      }
    } catch (IOException | InterruptedException e) {
      // the listener went away
    } finally {
      synchronized (this) {
        listeners--;
      }
    }
  }

  private String url(String path) {
    return "http://localhost:" + port + path;
  }

  private static byte[] html(String body) {
    return text("<html><body>" + body + "</body></html>");
  }

  private static byte[] text(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** Half a second of silence: 8 kHz, mono, 16-bit PCM. */
  private static byte[] silentWav() {
    int data = 8000;
    ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
    b.put(text("RIFF")).putInt(36 + data).put(text("WAVEfmt ")).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
        .putShort((short) 2).putShort((short) 16).put(text("data")).putInt(data);
    return b.array();
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    exchange.getResponseBody().write(body);
  }
}
