// Stands in for the app's backend: accounts, sessions, profile, push id, feedback, usage logs, options, real name, IM token, notifications.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Set;

import stubserver.StubServer.Fail;
import stubserver.Store.User;

final class AccountFuncs {
    /** Fields a profile update (11003) may not set: the session, the password and what only the backend decides. */
    private static final Set<String> FIXED = Set.of("user_id", "sec", "login_id", "pwd", "old_pwd", "new_pwd",
            "validate_user", "perform_done", "price_hold", "price_lock", "create_date");

    private AccountFuncs() {}

    static void register() {
        StubServer.register("11001", AccountFuncs::registerUser);
        StubServer.register("11002", AccountFuncs::login);
        StubServer.register("11027", AccountFuncs::loginOpen);
        StubServer.register("11003", AccountFuncs::updateProfile);
        StubServer.register("11011", req -> Reply.row(req.user().profileRow()));
        StubServer.register("11111", req -> {
            Store.requireUser(req.str("user_id")).pushId = req.str("device_token");
            return Reply.ok();
        });
        StubServer.register("10013", AccountFuncs::feedback);
        StubServer.register("10014", req -> {
            Store.table("usage_log").add(Row.of(req.data).set("log_id", Store.nextId("usage_log")));
            return Reply.ok();
        });
        StubServer.register("20009", AccountFuncs::options);
        StubServer.register("11021", AccountFuncs::submitRealName);
        StubServer.register("11022", AccountFuncs::realNameState);
        StubServer.register("11009", AccountFuncs::imToken);
        StubServer.register("11028", req -> {
            String me = req.user().id;
            return Reply.since(Store.table("c_msg").stream().filter(m -> me.equals(m.str("user_id"))).toList(),
                    "create_date", req.str("create_date_start"));
        });
    }

    private static Reply registerUser(Req req) {
        String loginId = req.str("login_id").trim();
        if (loginId.isEmpty() || req.str("pwd").isEmpty()) throw new Fail("请输入手机号和密码");
        if (Store.userByLogin(loginId) != null) throw new Fail("该手机号已注册");
        User u = Store.addUser(loginId, req.str("pwd"), req.str("nick_name"));
        return Reply.row(Row.of("user_id", u.id, "login_id", u.loginId, "nick_name", u.get("nick_name"))).info("注册成功");
    }

    private static Reply login(Req req) {
        User u = Store.userByLogin(req.str("login_id").trim());
        if (u == null || u.pwd == null || !u.pwd.equals(req.str("pwd"))) throw new Fail("用户名或密码错误");
        return loginRow(u);
    }

    /** Third-party login: the account of (platform_from, open_id), created with the given name, face and sex on first use. */
    private static Reply loginOpen(Req req) {
        String openId = req.str("open_id"), platform = req.str("platform_from");
        if (openId.isEmpty()) throw new Fail("第三方登录失败");
        User u = Store.userByOpenId(platform, openId);
        if (u == null) {
            u = Store.addUser("", null, req.str("nick_name"));
            u.openId = openId;
            u.platform = platform;
            u.set("face_url", req.str("face_url"));
            u.set("sex", req.str("sex"));
        }
        return loginRow(u);
    }

    /** The login row; the user's session token is made at the first login and handed out again later. */
    private static Reply loginRow(User u) {
        if (u.sec == null) u.sec = StubServer.randomHex(16);
        if (u.imToken == null) u.imToken = imTokenOf(u);
        return Reply.row(Row.of("user_id", u.id, "login_id", u.loginId, "nick_name", u.get("nick_name"), "sec", u.sec,
                "face_url", u.get("face_url"), "im_token", u.imToken, "oss_key", StubServer.ossKey(),
                "validate_user", u.get("validate_user"))).info("登录成功");
    }

    /** Only the keys sent change; with new_pwd it changes the password instead (old_pwd must match). */
    private static Reply updateProfile(Req req) {
        User u = req.user();
        if (req.has("new_pwd")) {
            if (u.pwd == null || !u.pwd.equals(req.str("old_pwd"))) throw new Fail("原密码错误");
            if (req.str("new_pwd").isEmpty()) throw new Fail("新密码不能为空");
            u.pwd = req.str("new_pwd");
            return Reply.ok().info("密码修改成功");
        }
        for (Iterator<String> it = req.data.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!FIXED.contains(k)) u.set(k, req.str(k));
        }
        u.set("last_modify_date", Store.stamp());
        return Reply.row(u.profileRow()).info("修改成功");
    }

    private static Reply feedback(Req req) {
        if (req.str("content").trim().isEmpty()) throw new Fail("请输入反馈内容");
        Store.table("feedback").add(Row.of("fb_id", Store.nextId("feedback"), "phone", req.str("phone"),
                "content", req.str("content"), "create_date", Store.stamp()));
        return Reply.ok().info("感谢您的反馈");
    }

    /** The seed's option lists and Android version. */
    private static Reply options(Req req) {
        return Reply.row(Row.of(Store.seed().optJSONObject("options")));
    }

    private static Row realName(String userId) {
        for (Row r : Store.table("realname")) if (userId.equals(r.str("user_id"))) return r;
        return null;
    }

    /** A real-name application (img_url = comma list of uploaded paths) goes under review (state 1). */
    private static Reply submitRealName(Req req) {
        User u = req.user();
        if (req.str("img_url").replace(",", "").trim().isEmpty()) throw new Fail("请上传身份证照片");
        if ("1".equals(u.get("validate_user"))) throw new Fail("您已通过实名认证");
        Row app = realName(u.id);
        if (app == null) Store.table("realname").add(app = Row.of("user_id", u.id, "create_date", Store.stamp()));
        app.set("img_url", req.str("img_url")).set("state", "1").set("bz", "").set("last_modify_date", Store.stamp());
        return Reply.row(app).info("申请已提交");
    }

    /** The application of target_id (oneself unless an operator asks); no application answers state "0". */
    private static Reply realNameState(Req req) {
        User u = req.user();
        String target = req.str("target_id").isEmpty() ? u.id : req.str("target_id");
        if (!target.equals(u.id) && !u.isAdmin()) throw new Fail("无权查看");
        Row app = realName(target);
        return Reply.row(app != null ? app : Row.of("user_id", target, "img_url", "", "state", "0", "bz", ""));
    }

    static void review(String userId, boolean pass, String remark) {
        User u = Store.requireUser(userId);
        Row app = realName(userId);
        if (app == null) throw new Fail("该用户没有实名认证申请");
        app.set("state", pass ? "2" : "99").set("bz", remark).set("last_modify_date", Store.stamp());
        u.set("validate_user", pass ? "1" : "0");
    }

    /** The IM token; is_fail "1" (the old one was refused) makes a new one. */
    private static Reply imToken(Req req) {
        User u = req.user();
        if ("1".equals(req.str("is_fail")) || u.imToken == null) {
            if (u.imToken != null) u.imGen++;
            u.imToken = imTokenOf(u);
        }
        return Reply.row(Row.of("user_id", u.id, "token", u.imToken));
    }

    private static String imTokenOf(User u) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((StubServer.OSS_SK + "/im/" + u.id + "/" + u.imGen)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("im_" + u.id + "_");
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
