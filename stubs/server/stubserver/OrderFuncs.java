// Stands in for the app's backend: stay/swap applications (h_apply_info), visit invitations (h_invite) and tickets (user_ticket).
package stubserver;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import stubserver.StubServer.Fail;
import stubserver.Store.User;

final class OrderFuncs {
    /** What either side of a ticket may change with 11024 (an empty value leaves the field as it is). */
    private static final String[] TICKET_FIELDS = {"date_desc", "person_count", "person", "period", "bz",
            "user_coordinate", "take_pic", "status", "user_comm", "target_flag", "target_comm"};

    private OrderFuncs() {}

    /** Called once by StubServer.start(): StubServer.register("<func>", req -> ...) for each func of this domain. */
    static void register() {
        StubServer.register("11031", OrderFuncs::addApply);
        StubServer.register("11032", req -> mine(req, "h_apply_info"));
        StubServer.register("11014", req -> mine(req, "h_invite"));
        StubServer.register("11015", OrderFuncs::addInvite);
        StubServer.register("11016", OrderFuncs::answerInvite);
        StubServer.register("11026", OrderFuncs::addTicket);
        StubServer.register("11023", req -> mine(req, "user_ticket"));
        StubServer.register("11024", OrderFuncs::changeTicket);
    }

    /** The rows of a table where the caller is either side, changed after the last_modify_date cursor, newest first. */
    private static Reply mine(Req req, String table) {
        String me = req.user().id;
        return Reply.since(Store.table(table).stream()
                .filter(r -> me.equals(r.str("user_id")) || me.equals(r.str("target_id"))).toList(),
                "last_modify_date", req.str("last_modify_date"));
    }

    /** An application to stay (type 1) or swap (type 2) at target_id's home; a stay locks its price in points. */
    private static Reply addApply(Req req) {
        User u = req.user(), t = other(req, "target_id");
        String type = req.str("type");
        if (!"1".equals(type) && !"2".equals(type)) throw new Fail("申请类别错误");
        LocalDate start, end;
        try {
            start = LocalDate.parse(req.str("start_date"));
            end = LocalDate.parse(req.str("end_date"));
        } catch (Exception e) {
            throw new Fail("请选择到达和离开日期");
        }
        long days = ChronoUnit.DAYS.between(start, end);
        if (days < 1) throw new Fail("离开日期必须晚于到达日期");
        if (start.isBefore(LocalDate.now())) throw new Fail("到达日期不可早于今天");
        if (!"1".equals(u.get("validate_user"))) throw new Fail("请先进行实名认证");
        Row house = houseOf(t.id);
        int price = "2".equals(type) ? 0 : house != null ? whole(house.str("price")) * (int) days : whole(req.str("price"));
        int bzj = house != null ? whole(house.str("bzj")) : whole(req.str("bzj_need"));
        int hold = whole(u.get("price_hold"));
        if (price > hold) throw new Fail("可用串门币不足");
        u.set("price_hold", String.valueOf(hold - price));
        u.set("price_lock", String.valueOf(whole(u.get("price_lock")) + price));
        String now = Store.stamp();
        Row a = sides(Row.of("apply_id", Store.nextId("apply")), u, t, true).set("type", type)
                .set("start_date", start.toString()).set("end_date", end.toString())
                .set("person_count", req.str("person_count")).set("person", req.str("person")).set("bz", req.str("bz"))
                .set("status", "1").set("status_msg", "申请中").set("price", price).set("bzj_need", bzj)
                .set("user_validate", u.get("validate_user")).set("user_bzj", whole(req.str("user_bzj")))
                .set("user_agree", req.str("user_agree")).set("user_ins", "0").set("user_ex_prep", "0").set("user_comm", "")
                .set("target_validate", t.get("validate_user")).set("target_bzj", 0).set("target_agree", "0")
                .set("target_ins", "0").set("target_ex_prep", "0").set("target_comm", "")
                .set("act_id", req.str("act_id")).set("act_recive", "")
                .set("house_sec", house != null ? house.str("house_sec") : req.str("house_sec"))
                .set("create_date", now).set("last_modify_date", now);
        Store.table("h_apply_info").add(a);
        return Reply.row(a).info("申请已发出，等待对方确认");
    }

    /** A visit request or invitation from the caller to target_id, waiting for an answer (status 1). */
    private static Reply addInvite(Req req) {
        User u = req.user(), t = other(req, "target_id");
        Row house = houseOf(t.id);
        String now = Store.stamp();
        Row inv = sides(Row.of("inv_id", Store.nextId("invite")), u, t, false)
                .set("house_id", house == null ? "" : house.str("house_id"))
                .set("house_img", house == null ? "" : house.str("house_img"))
                .set("direct", req.has("direct") ? req.str("direct") : "1").set("date_desc", req.str("date_desc"))
                .set("person", req.str("person")).set("period", req.str("period")).set("bz", req.str("bz"))
                .set("status", "1").set("create_date", now).set("last_modify_date", now);
        Store.table("h_invite").add(inv);
        return Reply.row(inv).info("申请已发出，等待对方同意");
    }

    /** The invited side (user_type 2) answers: 2 considering, 3 agreed, 4 refused, while it still waits. */
    private static Reply answerInvite(Req req) {
        Row inv = find("h_invite", "inv_id", req.str("inv_id"), "该邀请不存在");
        if (!req.user().id.equals(inv.str("target_id"))) throw new Fail("无权处理该邀请");
        String status = req.str("status");
        if (!List.of("2", "3", "4").contains(status)) throw new Fail("处理状态错误");
        if (!List.of("1", "2").contains(inv.str("status"))) throw new Fail("该邀请已处理");
        inv.set("status", status).set("last_modify_date", Store.stamp());
        return Reply.row(inv).info("处理成功");
    }

    /** A platform invitation (ticket): the invited user is the ticket's user side, the caller (the host) its target side. */
    private static Reply addTicket(Req req) {
        User host = req.user(), guest = other(req, "target_id");
        Row house = houseOf(host.id);
        String now = Store.stamp();
        Row tk = sides(Row.of("t_id", Store.nextId("ticket")), guest, host, true)
                .set("house_id", house == null ? "" : house.str("house_id"))
                .set("house_img", house == null ? "" : house.str("house_img"));
        for (String k : TICKET_FIELDS) tk.set(k, req.str(k));
        tk.set("person_count", req.str("person_count").isEmpty() ? "1" : req.str("person_count"))
                .set("status", "1").set("create_date", now).set("last_modify_date", now);
        Store.table("user_ticket").add(tk);
        return Reply.row(tk).info("请帖已发出");
    }

    /** One side of a ticket (user_type 1 the invited user, 2 the host) changes it; the reply is the changed row. */
    private static Reply changeTicket(Req req) {
        Row tk = find("user_ticket", "t_id", req.str("t_id"), "该请帖不存在");
        String side = "1".equals(req.str("user_type")) ? "user_id" : "2".equals(req.str("user_type")) ? "target_id" : null;
        if (side == null || !req.user().id.equals(tk.str(side))) throw new Fail("无权修改该请帖");
        String status = req.str("status");
        if (!status.isEmpty() && !List.of("1", "2", "3", "4", "5").contains(status)) throw new Fail("请帖状态错误");
        if (List.of("4", "5").contains(tk.str("status"))) throw new Fail("该请帖已结束");
        for (String k : TICKET_FIELDS) if (!req.str(k).isEmpty()) tk.set(k, req.str(k));
        tk.set("last_modify_date", Store.stamp());
        return Reply.row(tk).info("修改成功");
    }

    /** The user named by key: must exist and not be the caller. */
    private static User other(Req req, String key) {
        User t = Store.user(req.str(key));
        if (t == null) throw new Fail("对方用户不存在");
        if (t.id.equals(req.user().id)) throw new Fail("不能向自己发出申请");
        return t;
    }

    /** Sets user_* from u and target_* from t (name, face, and with full also sex and birth). */
    private static Row sides(Row r, User u, User t, boolean full) {
        r.set("user_id", u.id).set("user_name", u.get("nick_name")).set("user_face", u.get("face_url"));
        r.set("target_id", t.id).set("target_name", t.get("nick_name")).set("target_face", t.get("face_url"));
        if (full) r.set("user_sex", u.get("sex")).set("user_birth", u.get("birth"))
                .set("target_sex", t.get("sex")).set("target_birth", t.get("birth"));
        return r;
    }

    /** The user's home as the house funcs keep it (table "house", by user_id), or null when there is none. */
    private static Row houseOf(String userId) {
        for (Row h : Store.table("house")) if (userId.equals(h.str("user_id"))) return h;
        return null;
    }

    private static Row find(String table, String key, String id, String missing) {
        for (Row r : Store.table(table)) if (r.str(key).equals(id)) return r;
        throw new Fail(missing);
    }

    /** A whole number of a text such as "150" or "150.00"; 0 when empty or not a number. */
    private static int whole(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
