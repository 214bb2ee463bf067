/*
 * Stand-in for the app's news servers (reader API api/v2/reader/, MPM api/v2/mpm/, bookmarks store
 * api/v3/bookmarks/, account API api/v1/..., comments api/story/count/), which cannot be reached
 * here. All the app's adapters are sent to one base URL by the server setting, so requests are told
 * apart by their full path. Data comes from newsserver.json ({base} in it becomes baseUrl()).
 * Written from the app's callers (callers/*), not from any real server.
 *
 * Lists: {"posts":[..], "meta":{"count":page size, "url":..}}, newest first, paged by
 * before=<post id> (the posts after that one). Filters: author/tag/category (id or slug; meta is
 * then also that object; unknown -> 404 {"code":404}), post_type (comma list), trending (any
 * value: posts with trending > 0, highest first), audio=1&audio_type=native|neural, id=a,b (found
 * posts; none -> 404), search query=. read: reads (data "reads", days_ago before server start)
 * between time_from and time_to. followed/: posts of the caller's followed authors and tags, the
 * latest posts when it follows nothing. Bookmarks and follows are kept per Authorization header
 * value, each new user starting with the data file's "bookmarks" and "follows". GET bookmarks
 * sends the header X-Timestamp (server clock, ms); ?timestamp= returns the bookmarks changed after
 * it, deleted ones with status "deleted". Follows: GET api/v1/follows/ -> {"follows":[{topic,
 * created_at,device_id,source}]}, POST api/v1/follows/follow/ and unfollow/ (form topic=author-<id>
 * or tag-<id>) -> {"status":"ok"}. Page size: data "page_size" or pageSize(int). Subscriptions: always
 * {"subscriptions":[]} (no subscription is ever active; an entry would be {"id":..,"active":bool}).
 * Sign-in answers 403. Files: files/<name> from "files"; tracker/ answers {}.
 */
package com.zenririx.newsserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class NewsServer {

    public static final String HEADER_TIMESTAMP = "X-Timestamp";

    private final HttpServer server;
    private final long startedAt = System.currentTimeMillis();
    private JsonObject data;
    private int pageSize;
    private final Map<String, JsonObject> atcs = new HashMap<>();  // "author-1" -> object
    private final Map<String, Map<String, JsonObject>> bookmarks = new HashMap<>(); // auth -> key -> bookmark
    private final Map<String, List<String>> follows = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int nextBookmarkId = 1;

    private NewsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static NewsServer start() {
        try {
            NewsServer s = new NewsServer();
            s.load();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println(start().baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Page size of the paged lists (meta.count), from the data file until set. */
    public synchronized void pageSize(int size) {
        pageSize = size;
    }

    /** Each request seen, as "METHOD /path?query Authorization". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void load() throws IOException {
        try (InputStream in = NewsServer.class.getResourceAsStream("/newsserver.json")) {
            String text = new String(readAll(in), StandardCharsets.UTF_8).replace("{base}", baseUrl());
            data = JsonParser.parseString(text).getAsJsonObject();
        }
        pageSize = data.get("page_size").getAsInt();
        for (String type : new String[]{"author", "tag", "category"}) {
            for (JsonElement e : data.getAsJsonArray(type.equals("category") ? "categories" : type + "s")) {
                atcs.put(type + "-" + e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
            }
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + auth);
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        if (body.startsWith("{")) ex.setAttribute("json", JsonParser.parseString(body));
        else q.putAll(params(body));
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        try {
            if (p.startsWith("/files/")) {
                JsonElement f = data.getAsJsonObject("files").get(p.substring(7));
                if (f == null) error(ex, 404, "File not found");
                else {
                    // a type is needed: URL.getContent() (setup assets) throws without one
                    ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    send(ex, 200, f.getAsString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (p.startsWith("/tracker")) {
                json(ex, 200, new JsonObject());
            } else if (p.startsWith("/api/v2/reader/")) {
                reader(ex, p.substring(15), q, auth);
            } else if (p.equals("/api/v2/mpm/widget")) {
                json(ex, 200, data.get("mpm"));
            } else if (p.equals("/api/story/count")) {
                JsonElement c = data.getAsJsonObject("comments").get(q.get("id"));
                if (post(q.get("id")) == null) error(ex, 404, "Post not found");
                else json(ex, 200, c != null ? c : JsonParser.parseString("{\"count\":0,\"open\":true}"));
            } else if (p.equals("/api/v3/bookmarks")) {
                bookmarks(ex, q, auth);
            } else if (p.startsWith("/api/v1/follows")) {
                follows(ex, p.substring(15), q, auth);
            } else if (p.startsWith("/api/v1/") || p.startsWith("/api/v3/users/")) {
                account(ex, p, q, auth);
            } else {
                error(ex, 404, "Not found");
            }
        } catch (RuntimeException e) {
            error(ex, 500, String.valueOf(e));
        }
    }

    // ---- reader API

    private void reader(HttpExchange ex, String p, Map<String, String> q, String auth) throws IOException {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("posts")) posts.add(e.getAsJsonObject());
        JsonObject meta = new JsonObject();
        switch (p) {
            case "setup":
                JsonObject setup = data.getAsJsonObject("setup").deepCopy();
                for (String k : new String[]{"authors", "tags", "featured_tags", "daily_digest_tags"}) {
                    JsonArray out = new JsonArray();
                    for (JsonElement id : setup.getAsJsonArray(k)) out.add(atc(k.equals("authors") ? "author" : "tag", id));
                    setup.add(k, out);
                }
                json(ex, 200, setup);
                return;
            case "home":
                meta.addProperty("url", baseUrl());
                list(ex, posts, meta, null, posts.size());
                return;
            case "followed":
                if (auth == null) { error(ex, 401, "Unauthorized"); return; }
                List<String> topics = userFollows(auth);
                List<JsonObject> followed = filter(posts, post -> has(post, "authors", topics, "author-") || has(post, "tags", topics, "tag-"));
                meta.addProperty("url", baseUrl() + "sledovane/");
                list(ex, topics.isEmpty() ? posts : followed, meta, q.get("before"), pageSize);
                return;
            case "recommend":
                JsonObject post = post(q.get("id"));
                if (post == null) { error(ex, 404, "Post not found"); return; }
                JsonObject res = new JsonObject();
                res.add("tags", groups(posts, post, "tags", "tag"));
                res.add("categories", groups(posts, post, "category", "category"));
                json(ex, 200, res);
                return;
            case "search":
                String query = q.getOrDefault("query", "").toLowerCase();
                posts = filter(posts, x -> (str(x, "title") + " " + str(x, "excerpt")).toLowerCase().contains(query));
                if (q.get("type") != null) posts = filter(posts, x -> str(x, "type").equals(q.get("type")));
                list(ex, posts, meta, q.get("before"), pageSize);
                return;
            case "read":
                if (auth == null) { error(ex, 401, "Unauthorized"); return; }
                long from = time(q.get("time_from"), Long.MIN_VALUE), to = time(q.get("time_to"), Long.MAX_VALUE);
                List<JsonObject> reads = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray("reads")) {
                    long at = startedAt - 3600_000L - e.getAsJsonObject().get("days_ago").getAsLong() * 86400_000L;
                    if (at >= from && at < to) reads.add(post(e.getAsJsonObject().get("post").getAsString()));
                }
                list(ex, reads, meta, q.get("before"), pageSize);
                return;
            case "posts":
                break;
            default:
                error(ex, 404, "Not found");
                return;
        }
        if (q.get("id") != null) {
            List<JsonObject> found = new ArrayList<>();
            for (String id : q.get("id").split(",")) if (post(id) != null) found.add(post(id));
            if (found.isEmpty()) error(ex, 404, "Post not found");
            else list(ex, found, meta, null, found.size());
            return;
        }
        for (String type : new String[]{"author", "tag", "category"}) {
            String v = q.get(type);
            if (v == null) continue;
            JsonObject o = find(type, v);
            if (o == null) { error(ex, 404, "Unexisting " + type); return; }
            String key = type + "-" + o.get("id").getAsString();
            posts = filter(posts, x -> has(x, type.equals("category") ? "category" : type + "s", Collections.singletonList(key), type + "-"));
            meta = o.deepCopy();
            meta.addProperty("type", type);
        }
        if (q.get("post_type") != null) {
            List<String> types = List.of(q.get("post_type").split(","));
            posts = filter(posts, x -> types.contains(str(x, "type")));
        }
        if (q.get("trending") != null) {
            posts = filter(posts, x -> x.get("trending").getAsInt() > 0);
            posts.sort((a, b) -> b.get("trending").getAsInt() - a.get("trending").getAsInt());
        }
        if ("1".equals(q.get("audio"))) {
            posts = filter(posts, x -> x.get("audio").isJsonObject()
                    && (q.get("audio_type") == null || str(x.getAsJsonObject("audio"), "type").equals(q.get("audio_type"))));
        }
        if (!meta.has("url")) meta.addProperty("url", baseUrl() + "posts/");
        list(ex, posts, meta, q.get("before"), pageSize);
    }

    private void list(HttpExchange ex, List<JsonObject> posts, JsonObject meta, String before, int size) throws IOException {
        int start = 0;
        if (before != null && !before.isEmpty()) {
            start = posts.size();
            for (int i = 0; i < posts.size(); i++) if (str(posts.get(i), "id").equals(before)) start = i + 1;
        }
        JsonArray out = new JsonArray();
        for (int i = start; i < Math.min(posts.size(), start + size); i++) out.add(expand(posts.get(i)));
        meta.addProperty("count", size);
        JsonObject res = new JsonObject();
        res.add("posts", out);
        res.add("meta", meta);
        json(ex, 200, res);
    }

    private JsonArray groups(List<JsonObject> posts, JsonObject post, String key, String type) {
        JsonArray out = new JsonArray();
        JsonElement ids = post.get(key);
        for (JsonElement id : ids.isJsonArray() ? ids.getAsJsonArray() : List.of(ids)) {
            String topic = type + "-" + id.getAsString();
            JsonArray related = new JsonArray();
            for (JsonObject x : filter(posts, x -> x != post && has(x, key, Collections.singletonList(topic), type + "-"))) related.add(expand(x));
            JsonObject g = new JsonObject();
            g.add(type, atc(type, id));
            g.add("posts", related);
            out.add(g);
        }
        return out;
    }

    /** The post with its author, category and tag ids replaced by the objects. */
    private JsonObject expand(JsonObject post) {
        JsonObject o = post.deepCopy();
        for (String k : new String[]{"authors", "tags"}) {
            JsonArray out = new JsonArray();
            for (JsonElement id : post.getAsJsonArray(k)) out.add(atc(k.equals("authors") ? "author" : "tag", id));
            o.add(k, out);
        }
        o.add("category", atc("category", post.get("category")));
        return o;
    }

    private JsonObject atc(String type, JsonElement id) {
        return atcs.get(type + "-" + id.getAsString());
    }

    private JsonObject find(String type, String idOrSlug) {
        for (Map.Entry<String, JsonObject> e : atcs.entrySet()) {
            if (e.getKey().startsWith(type + "-") && (str(e.getValue(), "id").equals(idOrSlug) || str(e.getValue(), "slug").equals(idOrSlug)
                    || (str(e.getValue(), "id") + "-" + str(e.getValue(), "slug")).equals(idOrSlug))) return e.getValue();
        }
        return null;
    }

    private JsonObject post(String id) {
        for (JsonElement e : data.getAsJsonArray("posts")) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static boolean has(JsonObject post, String key, List<String> topics, String prefix) {
        JsonElement ids = post.get(key);
        for (JsonElement id : ids.isJsonArray() ? ids.getAsJsonArray() : List.of(ids)) if (topics.contains(prefix + id.getAsString())) return true;
        return false;
    }

    // ---- bookmarks, follows, account

    private Map<String, JsonObject> userBookmarks(String auth) {
        return bookmarks.computeIfAbsent(auth, a -> {
            Map<String, JsonObject> m = new LinkedHashMap<>();
            for (JsonElement e : data.getAsJsonArray("bookmarks")) {
                JsonObject b = e.getAsJsonObject().deepCopy();
                b.addProperty("id", nextBookmarkId++);
                b.addProperty("status", "new");
                b.addProperty("updated", startedAt);
                m.put(str(b, "type") + "|" + str(b, "remote_id"), b);
            }
            return m;
        });
    }

    private void bookmarks(HttpExchange ex, Map<String, String> q, String auth) throws IOException {
        if (auth == null) { error(ex, 401, "Unauthorized"); return; }
        Map<String, JsonObject> mine = userBookmarks(auth);
        long now = Math.max(System.currentTimeMillis(), startedAt + 1);
        if (ex.getRequestMethod().equals("GET")) {
            long since = q.get("timestamp") == null ? -1 : Long.parseLong(q.get("timestamp"));
            List<JsonObject> all = new ArrayList<>(mine.values());
            all.sort((a, b) -> str(b, "created_at").compareTo(str(a, "created_at")));
            JsonArray out = new JsonArray();
            for (JsonObject b : all) {
                if (since < 0 ? !str(b, "status").equals("deleted") : b.get("updated").getAsLong() > since) out.add(b);
            }
            JsonObject res = new JsonObject();
            res.add("bookmarks", out);
            ex.getResponseHeaders().add(HEADER_TIMESTAMP, String.valueOf(now));
            json(ex, 200, res);
            return;
        }
        JsonObject body = (JsonObject) ex.getAttribute("json");
        String type = q.getOrDefault("type", "read_later");
        String key = type + "|" + str(body, "remote_id");
        JsonObject b = mine.get(key);
        if (b == null) {
            b = new JsonObject();
            b.addProperty("id", nextBookmarkId++);
            b.addProperty("remote_id", str(body, "remote_id"));
            b.addProperty("type", type);
            mine.put(key, b);
        }
        if (body.has("url")) b.addProperty("url", str(body, "url"));
        if (!"deleted".equals(str(body, "status"))) b.addProperty("created_at", OffsetDateTime.now().withNano(0).toString());
        b.addProperty("status", str(body, "status"));
        b.addProperty("updated", now);
        JsonObject res = new JsonObject();
        res.add("bookmark", b);
        json(ex, 200, res);
    }

    private List<String> userFollows(String auth) {
        return follows.computeIfAbsent(auth, a -> {
            List<String> l = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("follows")) l.add(e.getAsString());
            return l;
        });
    }

    private void follows(HttpExchange ex, String p, Map<String, String> q, String auth) throws IOException {
        if (auth == null) { error(ex, 401, "Unauthorized"); return; }
        List<String> mine = userFollows(auth);
        if (p.isEmpty() && ex.getRequestMethod().equals("GET")) {
            JsonArray out = new JsonArray();
            for (String topic : mine) {
                JsonObject f = new JsonObject();
                f.addProperty("topic", topic);
                f.addProperty("created_at", "2024-05-01T00:00:00+02:00");
                f.addProperty("device_id", "stand-in");
                f.addProperty("source", "mobile");
                out.add(f);
            }
            JsonObject res = new JsonObject();
            res.add("follows", out);
            json(ex, 200, res);
        } else if (p.equals("/follow") || p.equals("/unfollow")) {
            mine.remove(q.get("topic"));
            if (p.equals("/follow")) mine.add(q.get("topic"));
            json(ex, 200, JsonParser.parseString("{\"status\":\"ok\"}"));
        } else {
            error(ex, 404, "Not found");
        }
    }

    private void account(HttpExchange ex, String p, Map<String, String> q, String auth) throws IOException {
        switch (p) {
            case "/api/v1/users/logout":
            case "/api/v1/magic-link/send":
            case "/api/v1/users/create":
                json(ex, 200, JsonParser.parseString("{\"status\":\"ok\"}"));
                return;
            case "/api/v1/google-play-billing/verify-purchase":
                json(ex, 200, JsonParser.parseString("{\"status\":\"invalid\"}"));
                return;
            case "/api/v1/users/get-device-token":
                json(ex, 200, obj("device_token", "device-" + q.get("device_id")));
                return;
            case "/api/v1/content/share-url":
                json(ex, 200, obj("url", q.get("url")));
                return;
            case "/api/v3/users/subscriptions":
                json(ex, 200, JsonParser.parseString("{\"subscriptions\":[]}"));
                return;
            case "/api/v1/user/info":
                if (auth == null) error(ex, 401, "Unauthorized");
                else json(ex, 200, obj("id", auth.replace("Bearer ", "")));
                return;
            default: // sign-in (google-token-sign-in, login, autologin-token-login) and the rest
                error(ex, 403, "Sign-in is not available on the stand-in server");
        }
    }

    // ---- helpers

    private static List<JsonObject> filter(List<JsonObject> in, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : in) if (keep.test(o)) out.add(o);
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    /** ISO time with offset as +01:00, +0100 or Z; a missing bound is open. */
    private static long time(String s, long open) {
        if (s == null || s.isEmpty()) return open;
        s = s.replace(' ', '+').replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        return OffsetDateTime.parse(s).toInstant().toEpochMilli();
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject o = obj("message", message);
        o.addProperty("code", code);
        json(ex, code, o);
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        send(ex, code, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
