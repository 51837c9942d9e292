// Stands in for the app's backend: one result row (column -> value), as the app's DataRow reads it.
package stubserver;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Row extends LinkedHashMap<String, Object> {
    public Row() {}

    public Row(Map<String, ?> from) { from.forEach(this::set); }

    /** Row.of("k1", v1, "k2", v2, ...). */
    public static Row of(Object... kv) {
        Row r = new Row();
        for (int i = 0; i + 1 < kv.length; i += 2) r.set(String.valueOf(kv[i]), kv[i + 1]);
        return r;
    }

    /** A row of a JSON object's fields (e.g. a call's data); values as text. */
    public static Row of(JSONObject o) {
        Row r = new Row();
        for (Iterator<String> it = o == null ? null : o.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            r.set(k, o.optString(k));
        }
        return r;
    }

    /** Sets a value; null becomes "" (the app reads a JSON null as the text "null"). */
    public Row set(String key, Object value) {
        put(key, value == null ? "" : value);
        return this;
    }

    public String str(String key) {
        Object v = get(key);
        return v == null ? "" : v.toString();
    }
}
