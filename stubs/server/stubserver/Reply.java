// Stands in for the app's backend: one reply envelope (func_no, err_no, err_info, t_p, t_l, result).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Reply {
    /** Rows a page, as the app's lists page them. */
    public static final int PAGE_SIZE = 15;

    String errNo = "0";
    String errInfo = "";
    int totalPage;
    int totalLine;
    final List<Map<String, Object>> rows = new ArrayList<>();

    private Reply() {}

    /** Success without rows. */
    public static Reply ok() { return new Reply(); }

    /** Success with these rows, all on one page. */
    public static Reply rows(List<? extends Map<String, Object>> rows) {
        Reply r = new Reply();
        r.rows.addAll(rows);
        r.totalLine = rows.size();
        r.totalPage = rows.isEmpty() ? 0 : 1;
        return r;
    }

    /** Success with one row. */
    public static Reply row(Map<String, Object> row) { return rows(List.of(row)); }

    /** An error the app shows as its message. */
    public static Reply fail(String errInfo) {
        Reply r = new Reply();
        r.errNo = "-1";
        r.errInfo = errInfo;
        return r;
    }

    /** Page curPage (1-based) of rows already in display order; t_p = page count, t_l = row count. */
    public static Reply page(List<? extends Map<String, Object>> rows, int curPage) {
        int from = Math.max(curPage - 1, 0) * PAGE_SIZE;
        Reply r = rows(from >= rows.size() ? List.of() : rows.subList(from, Math.min(from + PAGE_SIZE, rows.size())));
        r.totalLine = rows.size();
        r.totalPage = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        return r;
    }

    /** Rows whose dateKey is after the cursor (all when the cursor is empty), newest first, unpaged. */
    public static Reply since(List<? extends Map<String, Object>> rows, String dateKey, String cursor) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (cursor == null || cursor.isEmpty() || String.valueOf(row.get(dateKey)).compareTo(cursor) > 0) out.add(row);
        }
        out.sort(Comparator.comparing((Map<String, Object> row) -> String.valueOf(row.get(dateKey))).reversed());
        return rows(out);
    }

    /** Sets the message sent with a success. */
    public Reply info(String errInfo) {
        this.errInfo = errInfo;
        return this;
    }

    String toJson(String funcNo) {
        JSONObject o = new JSONObject();
        try {
            o.put("func_no", funcNo == null ? "" : funcNo);
            o.put("err_no", errNo);
            o.put("err_info", errInfo);
            o.put("t_p", totalPage);
            o.put("t_l", totalLine);
            JSONArray arr = new JSONArray();
            for (Map<String, Object> row : rows) {
                JSONObject jo = new JSONObject();
                for (Map.Entry<String, Object> e : row.entrySet()) jo.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
                arr.put(jo);
            }
            o.put("result", arr);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
