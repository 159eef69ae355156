/*
 * Stub API server: a small real HTTP server on loopback that stands in for the app's server. It
 * keeps stickers, replies, photos and votes in memory and computes every answer from them. Users
 * are told apart by their token; the users a sign-in would know are given with addUser.
 *
 *   GET  /stickers/nearby?lat&lng&token&limit&offset  stickers nearest first, each with distance (m)
 *   GET  /stickers/{id}/replies                       the sticker's replies, oldest first
 *   GET  /stickers/{id}/karma?token                   1 when the token's user loved it, else 0
 *   POST /stickers/{id}/vote     value, token         records the vote
 *   POST /stickers               multipart: msg, lat, lng, address, city, country, token, photo
 *   POST /stickers/{id}/replies  msg, token
 *   GET  /photo/{id}.jpg                              a stored photo
 */
package co.valrivan.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubApiServer {
  /** Every sticker and reply, in the order they were posted. */
  public final List<Map<String, Object>> stickers = new ArrayList<>();
  /** Photo bytes by sticker id. */
  public final Map<Integer, byte[]> photos = new HashMap<>();
  /** Votes by sticker id, then by token. */
  public final Map<Integer, Map<String, Integer>> votes = new HashMap<>();
  /** Every request's URI, in the order they came. */
  public final List<String> requested = new ArrayList<>();
  private final Map<String, Map<String, Object>> users = new HashMap<>();
  private final HttpServer server;
  private final String baseUrl;
  private final Gson gson = new Gson();

  public StubApiServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    baseUrl = "http://127.0.0.1:" + port;
    server.createContext("/", this::handle);
  }

  public StubApiServer start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  /** A signed-in user, as the sign-in would have made it. */
  public synchronized void addUser(String token, int uid, String username, String avatarUrl) {
    Map<String, Object> user = new HashMap<>();
    user.put("user_id", uid);
    user.put("username", username);
    user.put("avatar_url", avatarUrl);
    users.put(token, user);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      requested.add(exchange.getRequestURI().toString());
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
      boolean post = "POST".equals(exchange.getRequestMethod());
      Matcher m;
      if (!post && path.equals("/stickers/nearby")) {
        send(exchange, 200, nearby(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")),
                Integer.parseInt(query.get("limit")), Integer.parseInt(query.get("offset"))));
      } else if (post && path.equals("/stickers")) {
        send(exchange, 200, postSticker(exchange));
      } else if ((m = Pattern.compile("/stickers/(\\d+)/(replies|karma|vote)").matcher(path)).matches()) {
        Map<String, Object> sticker = find(Integer.parseInt(m.group(1)));
        if (sticker == null) {
          send(exchange, 404, "no such sticker");
          return;
        }
        int id = (Integer) sticker.get("id");
        String action = m.group(2);
        if (post && action.equals("replies")) {
          Map<String, String> form = parseForm(readBody(exchange));
          Map<String, Object> reply = store(form.get("msg"), (Double) sticker.get("lat"), (Double) sticker.get("lng"), form.get("token"), id);
          stickers.add(reply);
          send(exchange, 200, reply);
        } else if (post && action.equals("vote")) {
          Map<String, String> form = parseForm(readBody(exchange));
          int value = Integer.parseInt(form.get("value"));
          votes.computeIfAbsent(id, k -> new HashMap<>()).put(form.get("token"), value);
          Map<String, Object> result = new LinkedHashMap<>();
          result.put("sticker_id", id);
          result.put("value", value);
          send(exchange, 200, result);
        } else if (action.equals("replies")) {
          List<Map<String, Object>> replies = new ArrayList<>();
          for (Map<String, Object> reply : stickers) {
            if (Integer.valueOf(id).equals(reply.get("reply_to"))) {
              replies.add(reply);
            }
          }
          send(exchange, 200, replies);
        } else {
          Integer vote = votes.getOrDefault(id, new HashMap<>()).get(query.get("token"));
          send(exchange, 200, Integer.valueOf(1).equals(vote) ? 1 : 0);
        }
      } else if ((m = Pattern.compile("/photo/(\\d+)\\.jpg").matcher(path)).matches() && photos.containsKey(Integer.parseInt(m.group(1)))) {
        byte[] photo = photos.get(Integer.parseInt(m.group(1)));
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, photo.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(photo);
        }
      } else {
        send(exchange, 404, "not found");
      }
    } catch (RuntimeException e) {
      send(exchange, 400, String.valueOf(e));
    }
  }

  private List<Map<String, Object>> nearby(double lat, double lng, int limit, int offset) {
    List<Map<String, Object>> found = new ArrayList<>();
    for (Map<String, Object> sticker : stickers) {
      if (sticker.get("reply_to") == null) {
        Map<String, Object> copy = new LinkedHashMap<>(sticker);
        copy.put("distance", distance(lat, lng, (Double) sticker.get("lat"), (Double) sticker.get("lng")));
        found.add(copy);
      }
    }
    found.sort(Comparator.comparingDouble(s -> (Double) s.get("distance")));
    return found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
  }

  private Map<String, Object> postSticker(HttpExchange exchange) throws IOException {
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
    String body = new String(readBytes(exchange), StandardCharsets.ISO_8859_1);
    Map<String, String> fields = new HashMap<>();
    byte[] photo = null;
    for (String part : body.split("--" + Pattern.quote(boundary))) {
      int headersEnd = part.indexOf("\r\n\r\n");
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
      if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
        continue;
      }
      String content = part.substring(headersEnd + 4, part.lastIndexOf("\r\n"));
      if (name.group(1).equals("photo")) {
        photo = content.getBytes(StandardCharsets.ISO_8859_1);
      } else {
        fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
      }
    }
    Map<String, Object> sticker = store(fields.get("msg"), Double.parseDouble(fields.get("lat")),
            Double.parseDouble(fields.get("lng")), fields.get("token"), null);
    Map<String, Object> object = (Map<String, Object>) sticker.get("object");
    object.put("address", fields.get("address"));
    object.put("city", fields.get("city"));
    object.put("country", fields.get("country"));
    if (photo != null) {
      int id = (Integer) sticker.get("id");
      photos.put(id, photo);
      object.put("photo", baseUrl + "/photo/" + id + ".jpg");
    }
    stickers.add(sticker);
    return sticker;
  }

  /** A new sticker or reply, to be added to the list once it is complete. */
  private Map<String, Object> store(String msg, double lat, double lng, String token, Integer replyTo) {
    Map<String, Object> user = users.getOrDefault(token, new HashMap<>());
    Map<String, Object> object = new LinkedHashMap<>();
    object.put("msg", msg);
    Map<String, Object> sticker = new LinkedHashMap<>();
    int id = stickers.size() + 1;
    sticker.put("id", id);
    sticker.put("reply_to", replyTo);
    sticker.put("object", object);
    sticker.put("user_id", user.getOrDefault("user_id", 0));
    sticker.put("username", user.get("username"));
    sticker.put("user_name", user.get("username"));
    sticker.put("avatar_url", user.get("avatar_url"));
    sticker.put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
    sticker.put("lat", lat);
    sticker.put("lng", lng);
    sticker.put("url", baseUrl + "/stickers/" + id);
    return sticker;
  }

  private Map<String, Object> find(int id) {
    for (Map<String, Object> sticker : stickers) {
      if (sticker.get("id").equals(id)) {
        return sticker;
      }
    }
    return null;
  }

  /** Great-circle distance in metres. */
  static double distance(double lat1, double lng1, double lat2, double lng2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLng = Math.toRadians(lng2 - lng1);
    double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
    return 2 * 6371000 * Math.asin(Math.sqrt(a));
  }

  private static Map<String, String> parseForm(String encoded) {
    Map<String, String> form = new HashMap<>();
    if (encoded != null && !encoded.isEmpty()) {
      for (String pair : encoded.split("&")) {
        int eq = pair.indexOf('=');
        form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return form;
  }

  private static byte[] readBytes(HttpExchange exchange) throws IOException {
    return exchange.getRequestBody().readAllBytes();
  }

  private static String readBody(HttpExchange exchange) throws IOException {
    return new String(readBytes(exchange), StandardCharsets.UTF_8);
  }

  private void send(HttpExchange exchange, int status, Object answer) throws IOException {
    byte[] bytes = (answer instanceof String ? (String) answer : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain" : "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
