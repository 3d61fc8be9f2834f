// Stand-in for the app's REST backend, for tests and tries on this machine only: not the real
// backend. Sign-in, token refresh, orders and the two RPCs that OrderService polls, in memory.
// Sign-in is a plain stand-in: any non-empty email signs in as the user whose id is that email.
// Start: java stubs/Backend.java PORT ANON_KEY TOKEN_SECONDS   (listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
  record Token(String uid, long expires) {}
  record Order(long id, String seller, String status) {}

  static String anon;
  static long ttlMillis;
  static final Map<String, Token> access = new HashMap<>();
  static final Map<String, String> refresh = new HashMap<>();   // refresh token -> user id
  static final List<Order> orders = new ArrayList<>();

  public static void main(String[] a) throws IOException {
    anon = a[1];
    ttlMillis = Long.parseLong(a[2]) * 1000;
    HttpServer s = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(a[0])), 0);
    s.createContext("/", Backend::handle);
    s.start();
    System.out.println("backend on http://127.0.0.1:" + a[0]);
  }

  static void handle(HttpExchange x) throws IOException {
    String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String path = x.getRequestURI().getPath();
    String query = String.valueOf(x.getRequestURI().getQuery());
    String[] answer;
    synchronized (Backend.class) {
      if (!anon.equals(x.getRequestHeaders().getFirst("apikey"))) answer = error(401, "bad apikey");
      else if (path.equals("/auth/v1/token")) answer = token(query, body);
      else if (!path.startsWith("/rest/v1/")) answer = error(404, "no such path");
      else {
        String uid = user(x.getRequestHeaders().getFirst("Authorization"));
        answer = uid == null ? error(401, "JWT expired or unknown") : rest(x.getRequestMethod(), path, query, body, uid);
      }
    }
    byte[] out = answer[1].getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(Integer.parseInt(answer[0]), out.length == 0 ? -1 : out.length);
    try (OutputStream os = x.getResponseBody()) { os.write(out); }
  }

  static String[] token(String query, String body) {
    String uid;
    if (query.equals("grant_type=password")) {
      uid = field(body, "email");
      if (uid.isEmpty()) return error(400, "email required");
    } else if (query.equals("grant_type=refresh_token")) {
      uid = refresh.remove(field(body, "refresh_token"));   // a refresh token works once
      if (uid == null) return error(400, "invalid refresh token");
    } else return error(400, "unsupported grant_type");
    String at = UUID.randomUUID().toString(), rt = UUID.randomUUID().toString();
    access.put(at, new Token(uid, System.currentTimeMillis() + ttlMillis));
    refresh.put(rt, uid);
    return new String[]{"200", "{\"access_token\":" + q(at) + ",\"refresh_token\":" + q(rt)
        + ",\"user\":{\"id\":" + q(uid) + "}}"};
  }

  static String user(String authorization) {
    if (authorization == null || !authorization.startsWith("Bearer ")) return null;
    Token t = access.get(authorization.substring(7));
    return t == null || System.currentTimeMillis() >= t.expires() ? null : t.uid();
  }

  static String[] rest(String method, String path, String query, String body, String uid) {
    if (path.equals("/rest/v1/orders") && method.equals("POST")) {
      Order o = new Order(orders.size() + 1, field(body, "seller_id"), field(body, "status"));
      orders.add(o);
      return new String[]{"201", json(List.of(o))};
    }
    if (path.equals("/rest/v1/orders") && method.equals("PATCH") && query.startsWith("id=eq.")) {
      // How a seller or driver moves an order on, e.g. a pending order confirmed.
      int i = Integer.parseInt(query.substring(6)) - 1;
      if (i < 0 || i >= orders.size()) return error(404, "no such order");
      orders.set(i, new Order(i + 1, orders.get(i).seller(), field(body, "status")));
      return new String[]{"204", ""};
    }
    List<Order> found = new ArrayList<>();
    if (path.equals("/rest/v1/rpc/kh_seller_orders")) {
      for (Order o : orders) if (o.seller().equals(uid) && o.status().equals("pending")) found.add(o);
    } else if (path.equals("/rest/v1/rpc/kh_driver_offers_v3")) {
      for (Order o : orders) if (o.status().equals("ready")) found.add(o);
    } else return error(404, "no such table or function");
    return new String[]{"200", json(found)};
  }

  static String json(List<Order> list) {
    StringBuilder b = new StringBuilder("[");
    for (Order o : list) {
      if (b.length() > 1) b.append(',');
      b.append("{\"id\":").append(o.id()).append(",\"seller_id\":").append(q(o.seller()))
          .append(",\"status\":").append(q(o.status())).append('}');
    }
    return b.append(']').toString();
  }

  static String[] error(int code, String message) {
    return new String[]{String.valueOf(code), "{\"message\":" + q(message) + "}"};
  }

  // The string value of a top-level field of a flat JSON object, "" when it is missing.
  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
  }

  static String q(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
