/*
 * Stand-in for the events backend (https://events.example/e/) and the redirect service
 * (https://redirect.example/<appId>/redirect), which can't be had here. It serves both over
 * HTTPS on 127.0.0.1:443 with the self-signed certificate in stubs/events.p12; stubs/hosts
 * points both names at this machine.
 *
 * Run alone, as root, from the project's root:
 *   java stubs/EventsBackend.java <signingSecret> [appId=URL ...]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Records signed events on /e/ and answers redirect checks. */
public final class EventsBackend {
  /** An event that reached /e/ with a valid signature. */
  public static final class Event {
    /** The query parameters, decoded once. */
    public final Map<String, String> query;
    /** The body, empty for a GET. */
    public final String body;

    Event(Map<String, String> query, String body) {
      this.query = query;
      this.body = body;
    }

    @Override
    public String toString() {
      return query + (body.isEmpty() ? "" : " body=" + body);
    }
  }

  private static final char[] PASSWORD = "eventsstub".toCharArray();

  /** The events received, in order. */
  public final List<Event> events = new CopyOnWriteArrayList<>();

  private final String secret;
  private final Map<String, String> locations;
  private final HttpsServer https;

  /**
   * Starts the server.
   * @param secret    the signing secret that the events must be signed with
   * @param locations the redirect Location of each app id
   */
  public EventsBackend(String secret, Map<String, String> locations) throws Exception {
    this.secret = secret;
    this.locations = locations;
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/events.p12")) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/e/", this::event);
    https.createContext("/", this::redirect);
    https.start();
  }

  /** Stops the server. */
  public void stop() {
    https.stop(0);
  }

  /** Checks the cs signature; records the event and answers 200, or answers 403. */
  private void event(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    byte[] body = exchange.getRequestBody().readAllBytes();
    Map<String, String> params = new HashMap<>();
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
    }
    int end = query.indexOf("&ct=");
    String hash = md5(query.substring(0, Math.max(end, 0)).getBytes(StandardCharsets.UTF_8));
    if ("POST".equals(exchange.getRequestMethod()))
      hash = md5((hash + md5(body)).getBytes(StandardCharsets.UTF_8));
    boolean valid = end > 0
      && md5((hash + secret).getBytes(StandardCharsets.UTF_8)).equals(params.get("cs"));
    if (valid) {
      Event event = new Event(params, new String(body, StandardCharsets.UTF_8));
      events.add(event);
      System.out.println(event);
    }
    exchange.sendResponseHeaders(valid ? 200 : 403, -1);
    exchange.close();
  }

  /** Answers 302 to the app id's Location, or 404 for an app id it does not know. */
  private void redirect(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().split("/");
    String location = path.length == 3 && path[2].equals("redirect") ? locations.get(path[1]) : null;
    if (location != null)
      exchange.getResponseHeaders().set("Location", location);
    exchange.sendResponseHeaders(location != null ? 302 : 404, -1);
    exchange.close();
  }

  private static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  private static String md5(byte[] data) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(data);
      return String.format("%032x", new BigInteger(1, digest));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> locations = new HashMap<>();
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      locations.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    new EventsBackend(args[0], locations);
    System.out.println("Serving https://events.example/e/ and https://redirect.example/");
  }
}
