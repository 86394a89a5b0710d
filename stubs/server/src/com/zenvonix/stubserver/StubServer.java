package com.zenvonix.stubserver;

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
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the app's content server, which cannot be had: answers every URL that
 * com.zenvonix.net.ApiUrls builds from its own state, seeded by stubs/server/seed.json (or the
 * file named by the system property stubserver.seed). Calls change that state in memory. Replies
 * are plain text ("s" done, "e" exists or refused, "y"/"n", "success", a count, a URL) or JSON with
 * a "content" array, paged lists carrying "allpage" and "allnum". Images are a generated
 * placeholder PNG, audio a generated second of silence, both served by this server.
 */
public class StubServer {

    private static final Gson GSON = new Gson();
    private static final byte[] PNG = placeholderPng();
    private static final byte[] WAV = silentWav();

    private final HttpServer http;
    private final JsonObject db;
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();
    private final Map<String, byte[]> headImages = new HashMap<>();

    /** One request: its parameters (query and form), its body, and the base URL it came to. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        byte[] body;
        String contentType;
        String base;

        String s(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        int i(String key) {
            try {
                return Integer.parseInt(s(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("content server stand-in on http://127.0.0.1:" + port + "/");
    }

    public static StubServer start(int port) throws IOException {
        String seed = System.getProperty("stubserver.seed", "stubs/server/seed.json");
        String text = new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8);
        return new StubServer(port, new JsonParser().parse(text).getAsJsonObject());
    }

    public void stop() {
        http.stop(0);
    }

    private StubServer(int port, JsonObject seed) throws IOException {
        db = seed;
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // Routes: path -> reply (String, JsonElement, byte[] image or audio; null = 404)

    private void routes() {
        // Catalogue
        routes.put("album/list", r -> page(r, filter(arr("albums"), a -> inClass(a, r) && matches(a, r, "desc")),
                r.i("order") == 1 ? byInt(a -> albumPlays(str(a, "listid"))) : byInt(a -> Integer.parseInt(str(a, "listid"))),
                a -> album(a, r)));
        routes.put("story/list", r -> page(r, filter(arr("stories"), s -> inClass(s, r) && matches(s, r, "lrc")),
                byInt(s -> Integer.parseInt(str(s, "song_id"))), s -> story(s, r)));
        routes.put("story/hot", r -> page(r, filter(arr("stories"), s -> inClass(s, r) && matches(s, r, "lrc")),
                byInt(s -> s.get("playcount").getAsInt()), s -> story(s, r)));
        routes.put("album/info", r -> content(filter(arr("albums"), a -> str(a, "listid").equals(r.s("sid"))), a -> album(a, r)));
        routes.put("album/songs", r -> content(filter(arr("stories"), s -> str(s, "album_id").equals(r.s("sid"))), s -> story(s, r)));
        routes.put("story/content", r -> {
            JsonObject s = find("stories", "song_id", r.s("gsid"));
            JsonObject o = new JsonObject();
            o.addProperty("content", s == null ? "" : str(s, "text"));
            return o;
        });
        routes.put("class/list", r -> {
            boolean unit = "unit".equals(r.s("kind"));
            return content(list(arr(unit ? "unitClasses" : "albumClasses")), c -> {
                JsonObject o = c.deepCopy();
                o.addProperty("num", filter(arr(unit ? "stories" : "albums"), x -> str(x, "classcode").equals(str(c, "tcode"))).size());
                return o;
            });
        });
        routes.put("hotword/list", r -> {
            List<JsonObject> words = new ArrayList<>();
            for (JsonElement w : arr("hotwords")) {
                JsonObject o = new JsonObject();
                o.addProperty("keyword", w.getAsString());
                words.add(o);
            }
            return content(words, w -> w);
        });
        routes.put("app/update", r -> Long.parseLong("0" + r.s("version").trim()) < db.get("latestVersion").getAsLong()
                ? r.base + "apk/latest.apk" : "");

        // Users
        routes.put("user/login", r -> {
            JsonObject u = user(r.s("mobile"));
            if (u == null) {
                if (r.s("mobile").isEmpty()) return null;
                u = GSON.fromJson("{\"nickname\":\"\",\"qianming\":\"\",\"qqid\":\"\",\"qqname\":\"\",\"openid\":\"\",\"wxname\":\"\"}", JsonObject.class);
                u.addProperty("userid", nextId("users", "userid"));
                u.addProperty("mobile", r.s("mobile"));
                u.addProperty("nickname", "宝宝" + r.s("mobile").substring(Math.max(0, r.s("mobile").length() - 4)));
                arr("users").add(u);
            }
            String today = now("yyyy-MM-dd");
            int add = today.equals(str(u, "lastlogin")) ? 0 : 5;
            u.addProperty("logincount", num(u, "logincount") + 1);
            u.addProperty("logindaycount", Math.min(30, num(u, "logindaycount") + (add > 0 ? 1 : 0)));
            u.addProperty("addscore", add);
            u.addProperty("allscore", num(u, "allscore") + add);
            u.addProperty("lastlogin", today);
            return profile(u, r);
        });
        routes.put("user/info", r -> user(r.s("mobile")) == null ? null : profile(user(r.s("mobile")), r));
        routes.put("user/rank", r -> content(sorted(list(arr("users")), byInt(u -> num(u, "allscore"))), u -> profile(u, r)));
        routes.put("user/counts", r -> count("favorites", r) + ";" + count("histories", r) + ";" + count("myalbums", r));
        routes.put("user/points", r -> addScore(r.s("mobile"), r.i("score")));
        // A share report carries the points it earns (the app turns its source into points)
        routes.put("user/share", r -> addScore(r.s("mobile"), r.i("sid")));
        routes.put("user/nickname", r -> setField(r, "nickname"));
        routes.put("user/signature", r -> setField(r, "qianming"));
        routes.put("user/headimg", this::upload);
        routes.put("user/bindqq", r -> {
            JsonObject u = user(r.s("mobile"));
            if (u == null) return "f";
            if (!filter(arr("users"), x -> x != u && str(x, "qqid").equals(r.s("openid"))).isEmpty()) return "e";
            u.addProperty("qqid", r.s("openid"));
            u.addProperty("qqname", r.s("nickname"));
            return "s";
        });
        routes.put("user/bindweixin", r -> {
            // The WeChat stand-in's code stands for the account: it is taken as the openid.
            JsonObject u = user(r.s("mobile"));
            JsonObject o = new JsonObject();
            String openid = r.s("code");
            boolean taken = !filter(arr("users"), x -> x != u && str(x, "openid").equals(openid)).isEmpty();
            o.addProperty("result", u == null || openid.isEmpty() ? "f" : taken ? "e" : "s");
            if ("s".equals(o.get("result").getAsString())) {
                u.addProperty("openid", openid);
                u.addProperty("wxname", "微信用户" + openid.substring(Math.max(0, openid.length() - 4)));
                o.addProperty("wxname", str(u, "wxname"));
            }
            return o;
        });

        // Favourites and play history (a story favourite has sid 0, an album favourite gsid 0)
        routes.put("favorite/state", r -> favorite(r) == null ? "n" : "y");
        routes.put("favorite/add", r -> {
            if (user(r.s("mobile")) == null) return "f";
            if (favorite(r) != null) return "e";
            JsonObject f = new JsonObject();
            f.addProperty("mobile", r.s("mobile"));
            f.addProperty("gsid", r.i("gsid"));
            f.addProperty("sid", r.i("gsid") > 0 ? 0 : r.i("sid"));
            f.addProperty("oprtime", now("yyyy-MM-dd HH:mm:ss"));
            arr("favorites").add(f);
            return "s";
        });
        routes.put("favorite/cancel", r -> {
            JsonObject gone = favorite(r);
            return remove("favorites", f -> f == gone) > 0 ? "s" : "e";
        });
        routes.put("favorite/list", r -> userStories("favorites", r));
        routes.put("favorite/clear", r -> {
            remove("favorites", f -> owned(f, r) && (r.i("sid") == 0 ? num(f, "gsid") > 0 : num(f, "gsid") == 0));
            return "s";
        });
        routes.put("history/list", r -> userStories("histories", r));
        routes.put("history/clear", r -> {
            remove("histories", h -> owned(h, r));
            return "s";
        });
        routes.put("history/delete", r -> remove("histories", h -> owned(h, r) && num(h, "gsid") == r.i("gsid")) > 0 ? "s" : "e");

        // The users' own albums
        routes.put("myalbum/list", r -> content(filter(arr("myalbums"), a -> owned(a, r)), a -> {
            JsonArray in = a.getAsJsonArray("stories");
            JsonObject o = new JsonObject();
            o.addProperty("id", num(a, "id"));
            o.addProperty("name", str(a, "name"));
            o.addProperty("pic", in.size() == 0 ? "" : r.base + "img/story/" + num(in.get(0).getAsJsonObject(), "gsid") + ".png");
            o.addProperty("tiaoshu", in.size());
            return o;
        }));
        routes.put("myalbum/add", r -> {
            if (user(r.s("mobile")) == null || r.s("name").trim().isEmpty()) return "f";
            if (!filter(arr("myalbums"), a -> owned(a, r) && str(a, "name").equals(r.s("name"))).isEmpty()) return "e";
            JsonObject a = new JsonObject();
            a.addProperty("id", nextId("myalbums", "id"));
            a.addProperty("mobile", r.s("mobile"));
            a.addProperty("name", r.s("name"));
            a.add("stories", new JsonArray());
            arr("myalbums").add(a);
            return "s";
        });
        routes.put("myalbum/rename", r -> {
            JsonObject a = myalbum(r, r.i("id"));
            if (a == null || r.s("name").trim().isEmpty()) return "f";
            if (!filter(arr("myalbums"), x -> owned(x, r) && x != a && str(x, "name").equals(r.s("name"))).isEmpty()) return "e";
            a.addProperty("name", r.s("name"));
            return "s";
        });
        routes.put("myalbum/delete", r -> {
            JsonObject gone = myalbum(r, r.i("id"));
            return remove("myalbums", a -> a == gone) > 0 ? "s" : "e";
        });
        routes.put("myalbum/collect", r -> {
            JsonObject a = myalbum(r, r.i("id"));
            if (a == null || find("stories", "song_id", r.s("gsid")) == null) return "f";
            JsonArray in = a.getAsJsonArray("stories");
            for (JsonElement e : in) if (num(e.getAsJsonObject(), "gsid") == r.i("gsid")) return "e";
            int id = 0;
            for (JsonObject x : list(arr("myalbums")))
                for (JsonElement e : x.getAsJsonArray("stories")) id = Math.max(id, num(e.getAsJsonObject(), "id"));
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id + 1);
            entry.addProperty("gsid", r.i("gsid"));
            entry.addProperty("adddate", now("yyyy-MM-dd"));
            in.add(entry);
            return "s";
        });
        routes.put("myalbum/stories", r -> {
            JsonObject a = find("myalbums", "id", r.s("id"));
            List<JsonObject> rows = new ArrayList<>();
            if (a != null) for (JsonElement e : a.getAsJsonArray("stories")) {
                JsonObject entry = e.getAsJsonObject();
                JsonObject s = find("stories", "song_id", String.valueOf(num(entry, "gsid")));
                JsonObject al = s == null ? null : find("albums", "listid", str(s, "album_id"));
                if (s == null) continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", num(entry, "id"));
                o.addProperty("myalbumid", num(a, "id"));
                o.addProperty("myalbumname", str(a, "name"));
                o.addProperty("gsid", num(entry, "gsid"));
                o.addProperty("albumid", Integer.parseInt(str(s, "album_id")));
                o.addProperty("albumname", al == null ? "" : str(al, "title"));
                o.addProperty("gstitle", str(s, "title"));
                o.addProperty("gspic", r.base + "img/story/" + str(s, "song_id") + ".png");
                o.addProperty("gsaudio", r.base + "audio/" + str(s, "song_id") + ".wav");
                o.addProperty("gsduration", str(s, "duration"));
                o.addProperty("gsplay", num(s, "playcount"));
                o.addProperty("adddate", str(entry, "adddate"));
                rows.add(o);
            }
            return content(rows, o -> o);
        });
        routes.put("myalbum/clear", r -> {
            JsonObject a = myalbum(r, r.i("id"));
            if (a == null) return "e";
            a.add("stories", new JsonArray());
            return "s";
        });
        routes.put("myalbum/deletestory", r -> {
            JsonObject a = myalbum(r, r.i("myalbumid"));
            if (a == null) return "e";
            Iterator<JsonElement> it = a.getAsJsonArray("stories").iterator();
            while (it.hasNext()) if (num(it.next().getAsJsonObject(), "id") == r.i("id")) {
                it.remove();
                return "s";
            }
            return "e";
        });

        // Remarks of a story (gsid) or of an album (sid); a reply has the id of its remark as rootid
        routes.put("remark/count", r -> String.valueOf(filter(arr("remarks"), m -> remarkOf(m, r)).size()));
        routes.put("remark/list", r -> content(sorted(filter(arr("remarks"), m -> remarkOf(m, r) && num(m, "rootid") == 0),
                byInt(m -> num(m, "id"))), m -> {
            JsonObject o = remark(m, r);
            JsonArray replys = new JsonArray();
            for (JsonObject x : filter(arr("remarks"), x -> num(x, "rootid") == num(m, "id"))) {
                JsonObject reply = new JsonObject();
                reply.addProperty("rootid", num(x, "rootid"));
                reply.addProperty("id", num(x, "id"));
                reply.addProperty("gid", num(x, "gid"));
                reply.addProperty("frommobile", str(x, "mobile"));
                reply.addProperty("fromname", nick(str(x, "mobile")));
                reply.addProperty("toname", toName(x));
                reply.addProperty("replycontent", decode(str(x, "content")));
                replys.add(reply);
            }
            o.add("replys", replys);
            return o;
        }));
        routes.put("remark/add", r -> {
            if (user(r.s("mobile")) == null || r.s("content").isEmpty() || (r.i("gsid") <= 0 && r.i("sid") <= 0)) return null;
            if (r.i("rootid") > 0 && find("remarks", "id", r.s("rootid")) == null) return null;
            JsonObject m = new JsonObject();
            m.addProperty("id", nextId("remarks", "id"));
            m.addProperty("rootid", r.i("rootid"));
            m.addProperty("gid", r.i("gsid"));
            m.addProperty("sid", r.i("sid"));
            m.addProperty("mobile", r.s("mobile"));
            m.addProperty("tomobile", r.s("tomobile"));
            m.addProperty("content", r.s("content"));
            m.addProperty("addtime", now("yyyy-MM-dd HH:mm"));
            arr("remarks").add(m);
            return remark(m, r);
        });
        routes.put("remark/delete", r -> {
            // A user deletes an own remark or reply; the replies of a deleted remark go with it.
            if (remove("remarks", m -> num(m, "id") == r.i("id") && str(m, "mobile").equals(r.s("mobile"))) == 0) return "e";
            remove("remarks", m -> num(m, "rootid") == r.i("id"));
            return "s";
        });
    }

    // Reply forms

    private JsonObject album(JsonObject a, Req r) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"listid", "title", "desc"}) o.addProperty(k, str(a, k));
        o.addProperty("pic_300", r.base + "img/album/" + str(a, "listid") + ".png");
        o.addProperty("collectnum", String.valueOf(filter(arr("stories"), s -> str(s, "album_id").equals(str(a, "listid"))).size()));
        return o;
    }

    private JsonObject story(JsonObject s, Req r) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"song_id", "title", "album_id", "lrc", "duration"}) o.addProperty(k, str(s, k));
        JsonObject a = find("albums", "listid", str(s, "album_id"));
        o.addProperty("album_title", a == null ? "" : str(a, "title"));
        o.addProperty("pic", r.base + "img/story/" + str(s, "song_id") + ".png");
        o.addProperty("path", r.base + "audio/" + str(s, "song_id") + ".wav");
        o.addProperty("playcount", num(s, "playcount"));
        return o;
    }

    private JsonObject profile(JsonObject u, Req r) {
        JsonObject o = u.deepCopy();
        o.remove("lastlogin");
        o.addProperty("headimg", headImages.containsKey(str(u, "mobile")) ? r.base + "headimg/user/" + str(u, "headfile")
                : r.base + "img/head/" + str(u, "mobile") + ".png");
        o.remove("headfile");
        List<JsonObject> rank = sorted(list(arr("users")), byInt(x -> num(x, "allscore")));
        // The share of the other users that this one outscores, as the score screens show it ("打败 50% 的人").
        o.addProperty("userposition", (rank.size() - 1 - rank.indexOf(u)) * 100 / Math.max(1, rank.size() - 1) + "%");
        return o;
    }

    private JsonObject remark(JsonObject m, Req r) {
        JsonObject u = user(str(m, "mobile"));
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "rootid", "gid"}) o.addProperty(k, num(m, k));
        for (String k : new String[]{"mobile", "content", "addtime"}) o.addProperty(k, str(m, k));
        o.addProperty("nick", nick(str(m, "mobile")));
        o.addProperty("toname", toName(m));
        o.addProperty("headimg", u == null ? r.base + "img/head/0.png" : profile(u, r).get("headimg").getAsString());
        o.addProperty("allscore", u == null ? 0 : num(u, "allscore"));
        o.add("replys", new JsonArray());
        return o;
    }

    /** A user's favourite or played stories, newest first, with oprtime. */
    private JsonObject userStories(String table, Req r) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject f : sorted(filter(arr(table), f -> owned(f, r) && num(f, "gsid") > 0), (a, b) -> str(b, "oprtime").compareTo(str(a, "oprtime")))) {
            JsonObject s = find("stories", "song_id", String.valueOf(num(f, "gsid")));
            if (s == null) continue;
            JsonObject o = story(s, r);
            o.addProperty("oprtime", str(f, "oprtime"));
            rows.add(o);
        }
        return content(rows, o -> o);
    }

    private static JsonObject content(List<JsonObject> rows, Function<JsonObject, JsonObject> form) {
        JsonObject o = new JsonObject();
        JsonArray content = new JsonArray();
        for (JsonObject row : rows) content.add(form.apply(row));
        o.addProperty("allnum", rows.size());
        o.add("content", content);
        return o;
    }

    /** One page (page from 1, size a page) of rows sorted by order, with allpage and allnum. */
    private static JsonObject page(Req r, List<JsonObject> rows, Comparator<JsonObject> order, Function<JsonObject, JsonObject> form) {
        int size = r.i("size") > 0 ? r.i("size") : 20;
        int from = Math.max(0, (Math.max(1, r.i("page")) - 1) * size);
        List<JsonObject> sorted = sorted(rows, order);
        JsonObject o = content(sorted.subList(Math.min(from, sorted.size()), Math.min(from + size, sorted.size())), form);
        o.addProperty("allpage", (rows.size() + size - 1) / size);
        o.addProperty("allnum", rows.size());
        return o;
    }

    // State helpers

    private JsonArray arr(String table) {
        return db.getAsJsonArray(table);
    }

    private static List<JsonObject> list(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }

    private static List<JsonObject> filter(JsonArray a, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list(a)) if (keep.test(o)) out.add(o);
        return out;
    }

    private static List<JsonObject> sorted(List<JsonObject> rows, Comparator<JsonObject> order) {
        List<JsonObject> out = new ArrayList<>(rows);
        out.sort(order);
        return out;
    }

    /** Descending by the given number. */
    private static Comparator<JsonObject> byInt(Function<JsonObject, Integer> key) {
        return (a, b) -> Integer.compare(key.apply(b), key.apply(a));
    }

    private int remove(String table, Predicate<JsonObject> drop) {
        int n = 0;
        Iterator<JsonElement> it = arr(table).iterator();
        while (it.hasNext()) if (drop.test(it.next().getAsJsonObject())) {
            it.remove();
            n++;
        }
        return n;
    }

    private JsonObject find(String table, String key, String value) {
        for (JsonObject o : list(arr(table))) if (str(o, key).equals(value)) return o;
        return null;
    }

    private int nextId(String table, String key) {
        int id = 0;
        for (JsonObject o : list(arr(table))) id = Math.max(id, num(o, key));
        return id + 1;
    }

    private JsonObject user(String mobile) {
        return find("users", "mobile", mobile);
    }

    private String nick(String mobile) {
        JsonObject u = user(mobile);
        return u == null ? "" : str(u, "nickname");
    }

    /** The user a remark answers: its tomobile, else the author of its root remark. */
    private String toName(JsonObject m) {
        if (!str(m, "tomobile").isEmpty()) return nick(str(m, "tomobile"));
        JsonObject root = num(m, "rootid") > 0 ? find("remarks", "id", String.valueOf(num(m, "rootid"))) : null;
        return root == null ? "" : nick(str(root, "mobile"));
    }

    private JsonObject favorite(Req r) {
        for (JsonObject f : filter(arr("favorites"), f -> owned(f, r)))
            if (r.i("gsid") > 0 ? num(f, "gsid") == r.i("gsid") : num(f, "gsid") == 0 && num(f, "sid") == r.i("sid")) return f;
        return null;
    }

    private JsonObject myalbum(Req r, int id) {
        JsonObject a = find("myalbums", "id", String.valueOf(id));
        return a != null && owned(a, r) ? a : null;
    }

    private int count(String table, Req r) {
        return filter(arr(table), o -> owned(o, r)).size();
    }

    private int albumPlays(String listid) {
        int n = 0;
        for (JsonObject s : filter(arr("stories"), s -> str(s, "album_id").equals(listid))) n += num(s, "playcount");
        return n;
    }

    private String addScore(String mobile, int score) {
        JsonObject u = user(mobile);
        if (u == null) return "e";
        u.addProperty("allscore", num(u, "allscore") + score);
        u.addProperty("addscore", num(u, "addscore") + score);
        return "success";
    }

    private String setField(Req r, String field) {
        JsonObject u = user(r.s("mobile"));
        if (u == null) return "e";
        u.addProperty(field, r.s(field.equals("qianming") ? "signature" : field));
        return "success";
    }

    private static boolean owned(JsonObject o, Req r) {
        return str(o, "mobile").equals(r.s("mobile"));
    }

    private static boolean inClass(JsonObject o, Req r) {
        return r.s("classcode").isEmpty() || str(o, "classcode").equals(r.s("classcode"));
    }

    private static boolean matches(JsonObject o, Req r, String textField) {
        String k = r.s("keyword").trim().toLowerCase();
        return k.isEmpty() || str(o, "title").toLowerCase().contains(k) || str(o, textField).toLowerCase().contains(k);
    }

    private static boolean remarkOf(JsonObject m, Req r) {
        return r.i("gsid") > 0 ? num(m, "gid") == r.i("gsid") : num(m, "gid") == 0 && num(m, "sid") == r.i("sid");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        try {
            return Integer.parseInt(str(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    // The avatar upload: a multipart POST with the parts "file" and "filename" (name@@@@...)

    private Object upload(Req r) {
        JsonObject u = user(r.s("mobile"));
        String type = r.contentType == null ? "" : r.contentType;
        int b = type.indexOf("boundary=");
        if (u == null || b < 0 || r.body == null) return null;
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String name = null;
        byte[] file = null;
        for (String part : body.split("--" + type.substring(b + 9).replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String data = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            if (head.contains("name=\"filename\"")) {
                name = new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).split("@@@@")[0].trim();
            } else if (head.contains("name=\"file\"")) {
                file = data.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (name == null || file == null || name.contains("/")) return null;
        headImages.put(str(u, "mobile"), file);
        u.addProperty("headfile", name);
        return "success";
    }

    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host == null ? "127.0.0.1:" + http.getAddress().getPort() : host) + "/";
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        r.body = readAll(ex.getRequestBody());
        parse(ex.getRequestURI().getRawQuery(), r);
        if (r.contentType != null && r.contentType.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(r.body, StandardCharsets.UTF_8), r);
        }
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Object reply;
        String mime = "text/plain; charset=utf-8";
        synchronized (this) {
            Function<Req, Object> route = routes.get(path);
            reply = route != null ? route.apply(r) : file(path);
        }
        if (reply instanceof byte[]) {
            mime = path.endsWith(".wav") ? "audio/wav" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png";
        } else if (reply instanceof JsonElement) {
            mime = "application/json; charset=utf-8";
        }
        byte[] out = reply == null ? "not found".getBytes(StandardCharsets.UTF_8)
                : reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", mime);
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Served files: placeholder images, silent audio, uploaded avatars and the update package. */
    private Object file(String path) {
        if (path.startsWith("headimg/user/")) {
            for (JsonObject u : list(arr("users")))
                if (path.substring(13).equals(str(u, "headfile"))) return headImages.get(str(u, "mobile"));
            return null;
        }
        if (path.startsWith("img/") && path.endsWith(".png")) return PNG;
        if (path.startsWith("audio/") && path.endsWith(".wav")) return WAV;
        if (path.equals("apk/latest.apk")) return PNG;
        return null;
    }

    private static void parse(String query, Req r) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                r.p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | UnsupportedEncodingException ignored) {
                // a malformed pair is left out
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    // Generated media

    /** A 16x16 light blue PNG. */
    private static byte[] placeholderPng() {
        int size = 16;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            int at = y * (1 + size * 3) + 1 + x * 3;
            raw[at] = (byte) 0x9e;
            raw[at + 1] = (byte) 0xc9;
            raw[at + 2] = (byte) 0xf0;
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] zipped = new byte[raw.length + 64];
        int zlen = deflater.deflate(zipped);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0}, 13);
        chunk(png, "IDAT", zipped, zlen);
        chunk(png, "IEND", new byte[0], 0);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data, int len) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, len, false);
        out.write(t, 0, 4);
        out.write(data, 0, len);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data, 0, len);
        writeInt(out, (int) crc.getValue(), false);
    }

    /** One second of 8 kHz 8-bit mono silence as WAV. */
    private static byte[] silentWav() {
        int rate = 8000;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
        writeInt(wav, 36 + rate, true);
        wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
        writeInt(wav, 16, true);
        writeInt(wav, 1 | (1 << 16), true);
        writeInt(wav, rate, true);
        writeInt(wav, rate, true);
        writeInt(wav, 1 | (8 << 16), true);
        wav.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
        writeInt(wav, rate, true);
        for (int i = 0; i < rate; i++) wav.write(0x80);
        return wav.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v, boolean littleEndian) {
        for (int i = 0; i < 4; i++) out.write(v >>> (littleEndian ? 8 * i : 24 - 8 * i));
    }
}
