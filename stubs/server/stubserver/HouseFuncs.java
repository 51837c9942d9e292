// Stands in for the app's backend: homes (one per user, made by the first save), their images by section, favourites, comments.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import stubserver.StubServer.Fail;
import stubserver.Store.User;

final class HouseFuncs {
    /** The fields a save (11008) sets: the ones the edit screen sends. */
    private static final String[] SAVED = {"house_style", "house_makeup", "house_keyword", "living_room", "living_count",
            "equipment", "city", "area", "location", "other_desc", "latitude", "longitude", "bzj"};
    /** Images a section holds: the cover (section 0) one, the others six. */
    private static final int SECTION_MAX = 6;

    private HouseFuncs() {}

    /** Called once by StubServer.start(): StubServer.register("<func>", req -> ...) for each func of this domain. */
    static void register() {
        StubServer.register("11008", HouseFuncs::save);
        StubServer.register("10003", req -> Reply.row(view(requireHouseOf(req.str("user_id")))));
        StubServer.register("10005", req -> Reply.rows(images(req.str("house_id"))));
        StubServer.register("20020", HouseFuncs::addImage);
        StubServer.register("11013", req -> deleteImage(req, false));
        StubServer.register("30002", req -> deleteImage(req, true));
        StubServer.register("10001", req -> {
            List<Row> shown = new ArrayList<>();
            for (Row h : Store.table("house")) if (!h.str("house_img").isEmpty()) shown.add(view(h));
            return Reply.since(shown, "last_modify_date", req.str("last_modify_date"));
        });
        StubServer.register("10010", HouseFuncs::favourite);
        StubServer.register("10009", req -> {
            String me = req.user().id;
            return Reply.rows(Store.table("house_fav").stream().filter(f -> me.equals(f.str("user_id"))).toList());
        });
        StubServer.register("10004", req -> {
            List<Row> rows = new ArrayList<>();
            for (Row c : Store.table("house_comm")) if (c.str("target_user_id").equals(req.str("user_id"))) rows.add(comment(c));
            Collections.reverse(rows);
            return Reply.page(rows, req.page());
        });
        StubServer.register("11020", HouseFuncs::addComment);
    }

    private static Row houseOf(String userId) {
        for (Row h : Store.table("house")) if (h.str("user_id").equals(userId)) return h;
        return null;
    }

    private static Row requireHouseOf(String userId) {
        Store.requireUser(userId);
        Row h = houseOf(userId);
        if (h == null) throw new Fail("该用户还没有房屋信息");
        return h;
    }

    private static Row houseById(String houseId) {
        for (Row h : Store.table("house")) if (h.str("house_id").equals(houseId)) return h;
        return null;
    }

    private static void touch(Row h) { h.set("last_modify_date", Store.stamp()); }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long count(String table, String key, String value) {
        return Store.table(table).stream().filter(r -> value.equals(r.str(key))).count();
    }

    /** A home as the app reads it: the stored fields, the owner's profile, counts, and the later of the two change dates. */
    private static Row view(Row h) {
        User u = Store.user(h.str("user_id"));
        Row r = new Row(h);
        r.set("user_name", u.get("nick_name")).set("user_sex", u.get("sex")).set("user_birth", u.get("birth"))
                .set("user_face", u.get("face_url")).set("face", u.get("face_url")).set("owner_state", u.get("user_state"))
                .set("wish", u.get("wish_home")).set("addr_want", u.get("addr_want")).set("family_state", u.get("family_state"))
                .set("family_keyword", u.get("family_keyword")).set("home_town", u.get("home_town"))
                .set("child_desc", u.get("child_desc")).set("validate_user", u.get("validate_user"))
                .set("perform_done", u.get("perform_done"))
                .set("concern", count("house_fav", "fav", h.str("user_id")))
                .set("comm", count("house_comm", "target_user_id", h.str("user_id")))
                .set("price", toInt(h.str("price"))).set("bzj", toInt(h.str("bzj")));
        if (u.get("last_modify_date").compareTo(h.str("last_modify_date")) > 0) r.set("last_modify_date", u.get("last_modify_date"));
        return r;
    }

    /** Saves my home with every field sent; the first save makes it. */
    private static Reply save(Req req) {
        User u = req.user();
        Row h = houseOf(u.id);
        if (h != null && !req.str("house_id").isEmpty() && !req.str("house_id").equals(h.str("house_id"))) {
            throw new Fail("无权修改该房屋");
        }
        int bzj;
        try {
            bzj = Integer.parseInt(req.str("bzj").trim());
        } catch (NumberFormatException e) {
            throw new Fail("保证金额格式不正确");
        }
        if (bzj < 0 || bzj > 10000) throw new Fail("保证金额[0~10000]");
        if (h == null) {
            h = Row.of("house_id", Store.nextId("house"), "user_id", u.id, "house_img", "", "invite_keyword", "", "province", "",
                    "price", Store.seed().optString("new_house_price", "0"), "order_ind", 0, "can_show", "1", "zan", "0", "grade", "0",
                    "house_sec", StubServer.randomHex(8), "create_date", Store.stamp());
            Store.table("house").add(h);
        }
        for (String k : SAVED) if (req.has(k)) h.set(k, req.str(k).trim());
        touch(h);
        return Reply.row(view(h)).info("保存成功");
    }

    /** The operator sets a home's daily price in points (the app never sends one). */
    static void setPrice(String houseId, String price) {
        Row h = houseById(houseId);
        if (h == null) throw new Fail("房屋不存在");
        if (!price.trim().matches("\\d{1,6}")) throw new Fail("价格格式不正确");
        h.set("price", price.trim());
        touch(h);
    }

    /** The images of a home, section by section (the cover first), each section in the order added. */
    private static List<Row> images(String houseId) {
        List<Row> rows = new ArrayList<>();
        for (Row im : Store.table("house_img")) if (im.str("house_id").equals(houseId)) rows.add(new Row(im));
        rows.sort(Comparator.comparing(im -> im.str("img_title")));
        return rows;
    }

    /** Adds an uploaded image to my home in section `extra` (0-6); a new cover replaces the old one. */
    private static Reply addImage(Req req) {
        User u = req.user();
        Row h = houseOf(u.id);
        if (h == null) throw new Fail("请先编辑房屋信息");
        String url = req.str("url").trim(), section = req.str("extra").trim();
        if (url.isEmpty() || (!url.startsWith("http") && Store.image(url) == null)) throw new Fail("图片不存在");
        if (!section.matches("[0-6]")) throw new Fail("图片分类不正确");
        List<Row> all = Store.table("house_img");
        if ("0".equals(section)) {
            all.removeIf(im -> im.str("house_id").equals(h.str("house_id")) && "0".equals(im.str("img_title")));
            h.set("house_img", url);
            touch(h);
        } else if (images(h.str("house_id")).stream().filter(im -> section.equals(im.str("img_title"))).count() >= SECTION_MAX) {
            throw new Fail("该分类最多" + SECTION_MAX + "张图片");
        }
        Row im = Row.of("img_id", Store.nextId("house_img"), "house_id", h.str("house_id"), "user_id", u.id, "img_url", url,
                "img_title", section, "size", req.str("size"), "create_date", Store.stamp());
        all.add(im);
        return Reply.row(im).info("上传成功");
    }

    /** Deletes an image: one's own (11013), or any as an admin (30002); a deleted cover leaves the home without one. */
    private static Reply deleteImage(Req req, boolean asAdmin) {
        User u = req.user();
        if (asAdmin && !u.isAdmin()) throw new Fail("没有权限");
        Row im = null;
        for (Row r : Store.table("house_img")) if (r.str("img_id").equals(req.str("img_id"))) im = r;
        if (im == null || (!asAdmin && !im.str("user_id").equals(u.id))) throw new Fail("图片不存在");
        Store.table("house_img").remove(im);
        Row h = houseById(im.str("house_id"));
        if (h != null && "0".equals(im.str("img_title"))) {
            h.set("house_img", "");
            touch(h);
        }
        return Reply.ok().info("删除成功");
    }

    /** is_add "1" favourites target_user_id's home, "0" removes it. */
    private static Reply favourite(Req req) {
        User u = req.user();
        Row h = requireHouseOf(req.str("target_user_id"));
        String owner = h.str("user_id");
        List<Row> favs = Store.table("house_fav");
        favs.removeIf(f -> u.id.equals(f.str("user_id")) && owner.equals(f.str("fav")));
        if ("1".equals(req.str("is_add"))) {
            favs.add(Row.of("user_id", u.id, "fav", owner, "house_id", h.str("house_id"), "create_date", Store.stamp()));
        }
        touch(h);
        return Reply.ok().info("1".equals(req.str("is_add")) ? "收藏成功" : "已取消收藏");
    }

    /** A comment row with its author's name, sex and face as they are now. */
    private static Row comment(Row c) {
        User a = Store.user(c.str("comm_user_id"));
        return new Row(c).set("comm_user_name", a == null ? "" : a.get("nick_name"))
                .set("comm_user_sex", a == null ? "" : a.get("sex")).set("comm_user_face", a == null ? "" : a.get("face_url"));
    }

    /** A comment on target_user_id's home, or a reply (resp_to_user_id / resp_to_desc); the owner is notified. */
    private static Reply addComment(Req req) {
        User u = req.user();
        Row h = requireHouseOf(req.str("target_user_id"));
        String content = req.str("content").trim();
        if (content.isEmpty()) throw new Fail("请输入评论内容");
        Row c = Row.of("comm_id", Store.nextId("house_comm"), "comm_user_id", u.id, "target_user_id", h.str("user_id"),
                "house_id", h.str("house_id"), "comm_text", content, "comm_type", "0", "grade", req.str("grade"),
                "resp_to_user_id", req.str("resp_to_user_id"), "resp_to_desc", req.str("resp_to_desc"), "comm_date", Store.stamp());
        Store.table("house_comm").add(c);
        touch(h);
        String what = req.str("resp_to_desc").isEmpty() ? "评论了您的家：" : "在您的家回复了" + req.str("resp_to_desc") + "：";
        Store.notify(h.str("user_id"), "1", h.str("house_id"), u.get("nick_name") + what + content, u.id);
        return Reply.row(comment(c)).info("评论成功");
    }
}
