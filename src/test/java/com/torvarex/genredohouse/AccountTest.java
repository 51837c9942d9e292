/*
 * Drives the login, register and change-password screens in Robolectric and checks the results in
 * two places: the server's Store and the local session in LocalHelper.share(). Moves between
 * screens are followed by taking the Intent a click started and building the next activity from
 * it. Results go back through receiveResult. Network replies arrive asynchronously, so each step
 * polls a condition with waitFor instead of idling for a fixed time.
 */
package com.torvarex.genredohouse;

import static com.torvarex.genredohouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.user.LoginActivity;
import com.torvarex.genredohouse.activity.user.ModifyPwdActivity;
import com.torvarex.genredohouse.activity.user.RegisterActivity;
import com.torvarex.genredohouse.base.LocalHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Jobs 3, 4, 5, 8: register, password login (and a wrong password), QQ login, change the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() {
        // Every test begins with freshServer(); lookups such as Store.userByLogin then see only
        // the users the test itself creates.
        freshServer();
    }

    /**
     * Casts the found view to EditText, so an id naming another view type fails with
     * ClassCastException, and an id missing from the layout fails with a NullPointerException.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void registerThenLoggedIn() {
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        login.findViewById(R.id.login_register).performClick();
        // The Intent is kept because it is used twice: to build RegisterActivity, and again at the
        // end as the request passed to receiveResult so the login screen can match the reply.
        Intent toRegister = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());
        Activity reg = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();

        type(reg, R.id.register_moem, "13912345678");
        reg.findViewById(R.id.register_rd_btn).performClick();
        TextView code = reg.findViewById(R.id.register_rd_text);
        // Polls until the code field holds four characters, so the register click below comes only
        // after the code request from the button click has been answered.
        waitFor("the code", () -> code.getText().length() == 4);
        type(reg, R.id.register_nickname, "小林");
        type(reg, R.id.register_password, "secret1");
        type(reg, R.id.register_password_again, "secret1");
        reg.findViewById(R.id.register_register).performClick();
        // isFinishing turns true once the activity calls finish(), which is the only sign of
        // completion the test can read here.
        waitFor("registration", reg::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        Store.User u = Store.userByLogin("13912345678");
        assertEquals("小林", u.get("nick_name"));
        // The session must already be logged in and hold the new user's id and nickname before the
        // login screen hears about the result.
        assertTrue(LocalHelper.share().isLogined());
        assertEquals(u.id, LocalHelper.share().user.getData().user_id);
        assertEquals("小林", LocalHelper.share().userInfoData.getString("nick_name"));

        // Replays RegisterActivity's RESULT_OK to the login screen. The login screen is then
        // expected to open MainContentActivity with jumpToUserInfoAct set.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainContentActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("jumpToUserInfoAct", false));
    }

    @Test
    public void passwordLoginAndWrongPassword() throws Exception {
        String id = newUser("13800000001", "pass123", "阿明");
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        type(login, R.id.login_name, "13800000001");
        type(login, R.id.login_password, "nope999");
        login.findViewById(R.id.login_login).performClick();
        // getTextOfLatestToast stays null until a toast appears, so this wait needs this test to
        // have shown no toast before the wrong-password click.
        waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("登录没有成功[用户名或密码错误]", ShadowToast.getTextOfLatestToast());
        // A refused login must leave the login screen open.
        assertFalse(login.isFinishing());

        // TestSupport.login returns the LoginActivity it used, and its next started intent is read
        // below to check that the main screen opened.
        login = TestSupport.login("13800000001", "pass123");
        assertEquals(id, LocalHelper.share().user.getData().user_id);
        assertEquals("阿明", LocalHelper.share().userInfoData.getString("nick_name"));
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainContentActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void qqLogin() {
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
        login.findViewById(R.id.login_qq_btn).performClick();
        // The QQ button needs no typed fields; the only completion signal is the login screen
        // finishing.
        waitFor("QQ login", login::isFinishing);

        // The new user's id is taken from the local session, then compared with what Store holds
        // for it and with the profile LocalHelper loaded.
        String me = LocalHelper.share().user.getData().user_id;
        Store.User u = Store.user(me);
        assertEquals("6F3A9C1E2B7D4E8F9A0B1C2D3E4F5A6B", u.openId);
        assertEquals("海边的猫", u.get("nick_name"));
        assertEquals("男", LocalHelper.share().userInfoData.getString("sex"));
    }

    @Test
    public void changePasswordThenLogInWithIt() throws Exception {
        newUser("13800000002", "oldpw1", "阿红");
        TestSupport.login("13800000002", "oldpw1");
        Activity a = Robolectric.buildActivity(ModifyPwdActivity.class, new Intent()).setup().get();
        type(a, R.id.modify_pwd_old, "oldpw1");
        type(a, R.id.modify_pwd_new, "newpw2");
        type(a, R.id.modify_pwd_confirm, "newpw2");
        a.findViewById(R.id.modify_pwd_btn).performClick();
        waitFor("the change", a::isFinishing);
        assertEquals("修改密码成功,请记住新密码", ShadowToast.getTextOfLatestToast());

        // Clears the local session, so the login below starts logged out and has to pass with the
        // new password.
        LocalHelper.share().clean();
        TestSupport.login("13800000002", "newpw2");
        assertEquals("newpw2", Store.userByLogin("13800000002").pwd);
    }
}
