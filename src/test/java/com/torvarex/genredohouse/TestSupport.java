package com.torvarex.genredohouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torvarex.genredohouse.activity.user.LoginActivity;
import com.torvarex.genredohouse.base.LocalHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Shared test steps: the backend stand-in, waiting for replies, and the accounts a test starts from. */
public final class TestSupport {
    private TestSupport() {}

    /** Starts the backend stand-in (once per JVM) with only its seed data. */
    public static void freshServer() {
        StubServer.start();
        StubServer.reset();
    }

    /** Runs the main looper until cond holds; replies land on loopj threads, so this waits up to 10 s. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Calls a func on the stand-in directly, for setting up data a test starts from. */
    public static JSONObject call(String func, JSONObject data) throws Exception {
        JSONObject param = new JSONObject().put("func", func).put("ver", "1.0").put("sec", "0").put("data", data);
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.houseapp.example:8099/service").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(("param=" + URLEncoder.encode(param.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Registers an account on the stand-in and returns its user id. */
    public static String newUser(String phone, String pwd, String nick) throws Exception {
        call("11001", new JSONObject().put("login_id", phone).put("pwd", pwd).put("nick_name", nick));
        return session(phone, pwd).getString("user_id");
    }

    /** An account's login row on the stand-in (user_id, sec, ...), for setting up data with direct calls. */
    public static JSONObject session(String phone, String pwd) throws Exception {
        JSONObject r = call("11002", new JSONObject().put("login_id", phone).put("pwd", pwd));
        return r.getJSONArray("result").getJSONObject(0);
    }

    /** Logs in through LoginActivity as a user does and waits until the app holds the session. */
    public static Activity login(String phone, String pwd) {
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password)).setText(pwd);
        login.findViewById(R.id.login_login).performClick();
        waitFor("login", () -> login.isFinishing());
        if (!LocalHelper.share().isLogined()) throw new AssertionError("not logged in");
        return login;
    }
}
