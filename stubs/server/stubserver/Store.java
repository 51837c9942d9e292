// Stands in for the app's backend: its in-memory data (users, images, notifications, named tables) and the seed.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** All static; every func runs while holding LOCK, so the maps need no further care. */
public final class Store {
    static final Object LOCK = new Object();
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The profile keys 11011 always answers ("" until set). */
    static final String[] PROFILE_KEYS = {"nick_name", "face_url", "sex", "birth", "user_state", "wish_home", "lat_want",
            "lng_want", "addr_want", "family_keyword", "family_state", "child_desc", "home_town", "contact_info",
            "validate_user", "perform_done", "price_hold", "price_lock"};

    private static LocalDateTime last;
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, Image> images = new HashMap<>();
    private static final Map<String, List<Row>> tables = new HashMap<>();
    private static final Map<String, Integer> counters = new HashMap<>();
    private static JSONObject seed = new JSONObject();

    private Store() {}

    public static final class User {
        public final String id;
        public String loginId = "", pwd, sec, openId, platform, pushId, imToken;
        int imGen;
        final Map<String, String> info = new LinkedHashMap<>();

        User(String id) { this.id = id; }

        /** A profile field ("nick_name", "face_url", "sex", "price_hold", ...); "" when unset. */
        public String get(String key) { return info.getOrDefault(key, ""); }

        public void set(String key, String value) { info.put(key, value == null ? "" : value); }

        public boolean isAdmin() { return Integer.parseInt(id) < 10; }

        /** user_id, login_id and every profile field: the row 11011 answers. */
        public Row profileRow() {
            Row r = Row.of("user_id", id, "login_id", loginId);
            for (String k : PROFILE_KEYS) r.set(k, get(k));
            info.forEach(r::set);
            return r;
        }
    }

    public static final class Image {
        public final byte[] bytes;
        public final String contentType;

        Image(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** The time of a change, "yyyy-MM-dd HH:mm:ss", strictly later than every earlier stamp (+1 s when needed). */
    public static String stamp() {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        last = last == null || now.isAfter(last) ? now : last.plusSeconds(1);
        return last.format(FMT);
    }

    /** The next id of a kind ("1", "2", ...), counted per kind and restarted by reset. */
    public static String nextId(String kind) {
        return String.valueOf(counters.merge(kind, 1, Integer::sum));
    }

    /** A named list of rows for a domain (created on first use, emptied by reset). */
    public static List<Row> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

    public static User user(String id) { return id == null ? null : users.get(id); }

    /** The user, or a failure "用户不存在". */
    public static User requireUser(String id) {
        User u = user(id);
        if (u == null) throw new StubServer.Fail("用户不存在");
        return u;
    }

    public static User userByLogin(String loginId) {
        for (User u : users.values()) if (!u.loginId.isEmpty() && u.loginId.equals(loginId)) return u;
        return null;
    }

    public static User userByOpenId(String platform, String openId) {
        for (User u : users.values()) if (openId.equals(u.openId) && platform.equals(u.platform)) return u;
        return null;
    }

    public static List<User> users() { return new ArrayList<>(users.values()); }

    /** A new user (id 10 and up) with the seed's new-user profile defaults. */
    public static User addUser(String loginId, String pwd, String nickName) {
        String id;
        do id = String.valueOf(counters.merge("user", 1, Integer::sum)); while (users.containsKey(id));
        User u = put(new User(id), seed.optJSONObject("new_user_profile"));
        u.loginId = loginId == null ? "" : loginId;
        u.pwd = pwd;
        u.set("nick_name", nickName);
        u.set("create_date", stamp());
        return u;
    }

    /**
     * Adds a notification for toUserId, read by func 11028: msgType "1" a comment on their home, "2" on their
     * dynamic, "3" on their requirement (targetId = the dynamic's / requirement's sub_id), "0" a plain notice.
     * fromUserId may be null (the system); nothing is added for an unknown recipient or when one notifies oneself.
     */
    public static void notify(String toUserId, String msgType, String targetId, String content, String fromUserId) {
        if (user(toUserId) == null || toUserId.equals(fromUserId)) return;
        table("c_msg").add(Row.of("msg_id", nextId("msg"), "user_id", toUserId, "from_type", fromUserId == null ? "0" : "1",
                "from_user_id", fromUserId, "msg_content", content, "msg_type", msgType, "msg_target_id", targetId,
                "create_date", stamp()));
    }

    /** Stores image bytes under a path such as "/12_20240101120000abcdef.jpg" (GET /<name> serves them). */
    public static void putImage(String path, byte[] bytes, String contentType) { images.put(path, new Image(bytes, contentType)); }

    public static Image image(String path) { return images.get(path); }

    /** The seed file's JSON (its "options", "users", "new_user_profile", and any keys other domains add). */
    public static JSONObject seed() { return seed; }

    /** Clears all data and loads the seed again (the clock keeps running forward). */
    static void reset() {
        users.clear();
        images.clear();
        tables.clear();
        counters.clear();
        counters.put("user", 9);
        try {
            String path = System.getProperty("stub.seed", "stubs/server/seed.json");
            seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("seed not readable (run from the repo root or set -Dstub.seed): " + e, e);
        }
        JSONArray seeded = seed.optJSONArray("users");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject o = seeded.optJSONObject(i);
            User u = put(put(new User(o.optString("user_id")), seed.optJSONObject("new_user_profile")), o);
            u.loginId = o.optString("login_id");
            u.pwd = o.optString("pwd");
            u.info.remove("user_id");
            u.info.remove("login_id");
            u.info.remove("pwd");
            u.set("create_date", stamp());
        }
    }

    private static User put(User u, JSONObject fields) {
        for (Iterator<String> it = fields == null ? null : fields.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            u.set(k, fields.optString(k));
        }
        users.put(u.id, u);
        return u;
    }
}
