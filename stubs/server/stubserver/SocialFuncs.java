// Stands in for the app's backend: dynamics and requirements with their comments, friend requests and contacts.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Fail;
import stubserver.Store.User;

final class SocialFuncs {
    private SocialFuncs() {}

    /** Called once by StubServer.start(): StubServer.register("<func>", req -> ...) for each func of this domain. */
    static void register() {
        // Dynamics (table user_dynamic, notices of type "2") and requirements (user_req, type "3") work alike.
        posts("user_dynamic", "2", "分享", "10016", "10018", "10019", "10020", "10021");
        posts("user_req", "3", "需求", "10026", "10027", "10028", "10029", "10030");
        StubServer.register("30001", SocialFuncs::deleteDynamic);
        StubServer.register("11006", SocialFuncs::addFriendApply);
        StubServer.register("11005", req -> {
            String me = req.user().id;
            return Reply.since(Store.table("c_friend_apply").stream()
                    .filter(r -> me.equals(r.str("user_id")) || me.equals(r.str("friend_id"))).toList(),
                    "last_modify_date", req.str("last_modify_date"));
        });
        StubServer.register("11007", SocialFuncs::handleFriendApply);
        StubServer.register("11010", SocialFuncs::contacts);
    }

    private static void posts(String table, String msgType, String what, String sync, String add, String comments,
            String comment, String ofUser) {
        StubServer.register(sync, req -> Reply.since(Store.table(table), "last_modify_date", req.str("last_modify_date")));
        StubServer.register(add, req -> addPost(req, table));
        StubServer.register(comments, req -> Reply.page(commentsOf(table, req.str("sub_id")), req.page()));
        StubServer.register(comment, req -> addComment(req, table, msgType, what));
        StubServer.register(ofUser, req -> {
            List<Row> rows = new ArrayList<>();
            for (Row r : Store.table(table)) {
                if (r.str("user_id").equals(req.str("user_id")) && !"1".equals(r.str("remove"))) rows.add(0, r);
            }
            return Reply.page(rows, req.page());
        });
    }

    /** A post of the session user: content and/or a comma list of uploaded images ("img"), where they are, and the places. */
    private static Reply addPost(Req req, String table) {
        User u = req.user();
        String img = req.str("img").trim();
        if (req.str("content").trim().isEmpty() && img.replace(",", "").isEmpty()) throw new Fail("请填写相关内容");
        String now = Store.stamp();
        Row post = Row.of("sub_id", Store.nextId(table), "user_id", u.id, "nick_name", u.get("nick_name"),
                "user_face", u.get("face_url"), "sex", u.get("sex"), "type", req.str("type"), "content", req.str("content"),
                "img", img.split(",")[0], "img_list", img, "longitude", req.str("longitude"),
                "latitude", req.str("latitude"), "city", req.str("city"), "from_place", req.str("from_place"),
                "to_place", req.str("to_place"), "comm_num", "0", "create_date", now, "last_modify_date", now, "remove", "0");
        Store.table(table).add(post);
        return Reply.row(post).info("发布成功");
    }

    private static Row post(String table, String subId) {
        for (Row r : Store.table(table)) if (r.str("sub_id").equals(subId)) return r;
        return null;
    }

    /** The comments of a post, newest first. */
    private static List<Row> commentsOf(String table, String subId) {
        List<Row> rows = new ArrayList<>();
        for (Row c : Store.table(table + "_comment")) if (c.str("sub_id").equals(subId)) rows.add(0, c);
        return rows;
    }

    /** A comment of the session user, or a reply to resp_to_user_id; the post's owner (and the one replied to) is notified. */
    private static Reply addComment(Req req, String table, String msgType, String what) {
        User u = req.user();
        Row post = post(table, req.str("sub_id"));
        if (post == null || "1".equals(post.str("remove"))) throw new Fail("该" + what + "已删除");
        String text = req.str("content").trim();
        if (text.isEmpty()) throw new Fail("请输入评论内容");
        User to = Store.user(req.str("resp_to_user_id"));
        Row c = Row.of("comm_id", Store.nextId(table + "_comment"), "sub_id", post.str("sub_id"), "user_id", u.id,
                "nick_name", u.get("nick_name"), "user_face", u.get("face_url"), "sex", u.get("sex"), "content", text,
                "resp_to_user_id", to == null ? "" : to.id, "resp_to_desc", to == null ? "" : to.get("nick_name"),
                "create_date", Store.stamp());
        Store.table(table + "_comment").add(c);
        post.set("comm_num", String.valueOf(commentsOf(table, post.str("sub_id")).size())).set("last_modify_date", Store.stamp());
        String owner = post.str("user_id");
        Store.notify(owner, msgType, post.str("sub_id"), u.get("nick_name") + "评论了你的" + what + "：" + text, u.id);
        if (to != null && !to.id.equals(owner)) {
            Store.notify(to.id, msgType, post.str("sub_id"), u.get("nick_name") + "回复了你：" + text, u.id);
        }
        return Reply.row(c).info("评论成功");
    }

    /** An admin (or the owner) removes a dynamic: it stays as a row with remove "1", so the feeds drop it on their next sync. */
    private static Reply deleteDynamic(Req req) {
        User u = req.user();
        Row post = post("user_dynamic", req.str("sub_id"));
        if (post == null || "1".equals(post.str("remove"))) throw new Fail("该分享不存在");
        if (!u.isAdmin() && !u.id.equals(post.str("user_id"))) throw new Fail("无权删除");
        post.set("remove", "1").set("last_modify_date", Store.stamp());
        return Reply.ok().info("删除成功");
    }

    private static Row contact(String ownerId, String friendId) {
        for (Row r : Store.table("user_contact")) {
            if (r.str("owner_id").equals(ownerId) && r.str("friend_id").equals(friendId)) return r;
        }
        return null;
    }

    /** The session user asks friend_id to be friends (state "1" pending). */
    private static Reply addFriendApply(Req req) {
        User u = req.user();
        User f = Store.requireUser(req.str("friend_id"));
        if (f.id.equals(u.id)) throw new Fail("不能添加自己为好友");
        if (contact(u.id, f.id) != null) throw new Fail("你们已经是好友了");
        for (Row r : Store.table("c_friend_apply")) {
            if (r.str("user_id").equals(u.id) && r.str("friend_id").equals(f.id) && "1".equals(r.str("state"))) {
                throw new Fail("已经申请过了，请等待对方同意");
            }
        }
        String now = Store.stamp();
        Row apply = Row.of("req_id", Store.nextId("friend_apply"), "user_id", u.id, "user_name", u.get("nick_name"),
                "user_face", u.get("face_url"), "user_sex", u.get("sex"), "user_birth", u.get("birth"), "friend_id", f.id,
                "friend_name", f.get("nick_name"), "friend_face", f.get("face_url"), "friend_sex", f.get("sex"),
                "friend_birth", f.get("birth"), "state", "1", "content", req.str("content"), "req_date", now,
                "last_modify_date", now);
        Store.table("c_friend_apply").add(apply);
        return Reply.row(apply).info("申请已发出");
    }

    /** The asked user answers a pending request: state "2" accepts (each becomes the other's contact), "3" refuses. */
    private static Reply handleFriendApply(Req req) {
        User u = req.user();
        Row apply = null;
        for (Row r : Store.table("c_friend_apply")) if (r.str("req_id").equals(req.str("req_id"))) apply = r;
        if (apply == null || !u.id.equals(apply.str("friend_id"))) throw new Fail("该申请不存在");
        if (!"1".equals(apply.str("state"))) throw new Fail("该申请已处理");
        String state = req.str("state");
        if (!"2".equals(state) && !"3".equals(state)) throw new Fail("处理状态错误");
        apply.set("state", state).set("last_modify_date", Store.stamp());
        if ("2".equals(state)) {
            String a = apply.str("user_id"), b = apply.str("friend_id");
            for (String[] pair : new String[][] {{a, b}, {b, a}}) {
                if (contact(pair[0], pair[1]) == null) {
                    Store.table("user_contact").add(Row.of("f_id", Store.nextId("contact"), "owner_id", pair[0],
                            "friend_id", pair[1], "group_name", "我的好友", "bz", ""));
                }
            }
        }
        return Reply.row(apply);
    }

    /** The session user's contacts, each with the friend's current name and face. */
    private static Reply contacts(Req req) {
        String me = req.user().id;
        List<Row> rows = new ArrayList<>();
        for (Row r : Store.table("user_contact")) {
            User f = Store.user(r.str("friend_id"));
            if (r.str("owner_id").equals(me) && f != null) {
                rows.add(new Row(r).set("friend_name", f.get("nick_name")).set("friend_face", f.get("face_url")));
            }
        }
        return Reply.rows(rows);
    }
}
