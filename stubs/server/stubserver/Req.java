// Stands in for the app's backend: one call's func number, its data fields and the session-checked user.
package stubserver;

import org.json.JSONObject;

public final class Req {
    public final String func;
    public final JSONObject data;
    private final Store.User user;

    Req(String func, JSONObject data, Store.User user) {
        this.func = func;
        this.data = data;
        this.user = user;
    }

    /** The field as text; "" when missing. */
    public String str(String key) {
        Object v = data.opt(key);
        return v == null || v == JSONObject.NULL ? "" : v.toString();
    }

    public boolean has(String key) { return data.has(key); }

    public int num(String key, int def) {
        try {
            return Integer.parseInt(str(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** cur_page, 1 when missing. */
    public int page() { return Math.max(num("cur_page", 1), 1); }

    /** The user whose sec this call carried (already checked); fails with "请先登录" when the call sent none. */
    public Store.User user() {
        if (user == null) throw new StubServer.Fail("请先登录");
        return user;
    }

    /** The session user, or null when the call carried no sec. */
    public Store.User userOrNull() { return user; }
}
