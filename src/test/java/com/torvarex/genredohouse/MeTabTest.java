/*
 * Checks the Me tab of MainContentActivity and the points and feedback screens for a user whose
 * profile fields are written into Store before login. The home is put straight into LocalHelper,
 * not sent through the server, so the tab finds a house without a house request. Each link is
 * checked by clicking it and reading the class in the started intent. Refresh is checked by
 * changing Store and LocalHelper and then calling UserFragment.onRefresh directly. A further test
 * builds two main screens in turn to show that each new UserFragment loads the current nickname.
 */
package com.torvarex.genredohouse;

import static com.torvarex.genredohouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.torvarex.genredohouse.activity.GuideActivity;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.WebViewActivity;
import com.torvarex.genredohouse.activity.user.FeedbackActivity;
import com.torvarex.genredohouse.activity.user.HouseInfoViewAct;
import com.torvarex.genredohouse.activity.user.MyAccountsActivity;
import com.torvarex.genredohouse.activity.user.RealNameAuthenticationActivity;
import com.torvarex.genredohouse.activity.user.UserFragment;
import com.torvarex.genredohouse.activity.user.UserInfoEditAct;
import com.torvarex.genredohouse.activity.user.UserStatesActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Row;
import stubserver.Store;

/** Jobs 10, 11, 12: the Me tab (profile, house summary, links, refresh), feedback, my points. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    private String me;

    @Before
    public void setUp() throws Exception {
        freshServer();
        me = newUser("13500000001", "pass123", "阿杰");
        // Fields are written on the stored user before login, so the session loaded by login
        // carries them. For example, price_hold 800 and price_lock 120 come back as the two
        // balances on the points screen.
        Store.User u = Store.user(me);
        u.set("sex", "男");
        u.set("user_state", "旅行做客");
        u.set("face_url", "/face_13500000001.jpg");
        u.set("perform_done", "2");
        u.set("price_hold", "800");
        u.set("price_lock", "120");
        login("13500000001", "pass123");
    }

    /** My home as the Me tab reads it (LocalHelper), with one photo. */
    private static void myHouse(String ownerState) {
        // A single DataRow serves as the house and as the only photo row; it carries house_img.
        // Because the same object is in both places, clearing owner_state later changes both.
        DataRow h = new DataRow();
        for (String[] kv : new String[][] {{"house_id", "5"}, {"owner_state", ownerState}, {"house_img", "/h5.jpg"},
                {"city", "青岛市"}, {"area", "市南区"}, {"location", "香港中路|76号"}, {"house_style", "现代简约"},
                {"house_keyword", "安静舒适"}}) h.set(kv[0], kv[1]);
        // Replaces whatever house data login may have loaded, so the tab shows exactly this row.
        LocalHelper.share().userHouseData = h;
        List<DataRow> imgs = new ArrayList<>();
        imgs.add(h);
        LocalHelper.share().userHouseImgList = imgs;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void meTabShowsProfileAndHouseOpensLinksAndRefreshes() {
        myHouse("旅行做客");
        FragmentActivity main = Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.tab_ll_5).performClick();
        waitFor("my profile", () -> main.findViewById(R.id.text_nick_name) != null
                && text(main, R.id.text_nick_name).startsWith("阿杰"));
        assertEquals("阿杰[大班]", text(main, R.id.text_nick_name));
        assertEquals("关注：旅行做客", text(main, R.id.state_text));
        assertEquals(View.GONE, main.findViewById(R.id.setting_house_edit).getVisibility());

        // Pairs of view id and expected activity class. Three links lead to WebViewActivity, so
        // those are told apart afterwards by the page each one loads.
        Object[][] links = {{R.id.text_myinfo, UserInfoEditAct.class}, {R.id.text_myaccount, MyAccountsActivity.class},
                {R.id.text_authentication, RealNameAuthenticationActivity.class}, {R.id.text_myhouse, HouseInfoViewAct.class},
                {R.id.state_text, UserStatesActivity.class}, {R.id.feedback_btn, FeedbackActivity.class},
                {R.id.guide_btn, GuideActivity.class}, {R.id.mianze_btn, WebViewActivity.class},
                {R.id.help_btn, WebViewActivity.class}, {R.id.us_btn, WebViewActivity.class}};
        Intent last = null;
        for (Object[] l : links) {
            main.findViewById((Integer) l[0]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click. After the loop, last holds the intent from us_btn.
            last = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) l[1]).getName(), last.getComponent().getClassName());
        }
        Activity about = Robolectric.buildActivity(WebViewActivity.class, last).setup().get();
        assertEquals(about.getString(R.string.sys4), text(about, R.id.web_title));
        assertTrue(shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/html/android_us.html"));
        // mianze_btn is clicked again because the loop already used up its first intent.
        main.findViewById(R.id.mianze_btn).performClick();
        Activity disclaimer = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(about.getString(R.string.sys3), text(disclaimer, R.id.web_title));
        assertTrue(shadowOf((WebView) disclaimer.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/html/android_mianze.html"));

        // Pull to refresh: the new nickname shows, and a home without its state raises the "complete your info" notice.
        Store.user(me).set("nick_name", "杰哥");
        // With owner_state emptied, the refresh is expected to show the complete-your-info notice.
        // isShown needs the view and all its parents to be visible.
        LocalHelper.share().userHouseData.set("owner_state", "");
        // onRefresh is called on the UserFragment directly in place of a pull gesture.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof UserFragment) ((UserFragment) f).onRefresh();
        waitFor("the refresh", () -> text(main, R.id.text_nick_name).startsWith("杰哥"));
        assertTrue(main.findViewById(R.id.text_setting_notice).isShown());
    }

    @Test
    public void aNewMainScreenLoadsItsOwnMeTab() {
        myHouse("旅行做客");
        UserFragment first = meTab();
        waitFor("the first Me tab", () -> nick(first).startsWith("阿杰"));
        // The nickname changes only after the first tab has loaded, so the second tab can show the
        // new one only if it fetches again.
        Store.user(me).set("nick_name", "杰哥");
        // The main screen made again (a turn, or a later start in the same process) makes a new Me tab.
        UserFragment tab = meTab();
        waitFor("the new Me tab", () -> nick(tab).startsWith("杰哥"));
    }

    /** A Me tab shown on a new main screen. */
    private static UserFragment meTab() {
        FragmentActivity main = Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup().get();
        UserFragment tab = new UserFragment();
        // The fragment is added to the activity's content view. executePendingTransactions runs
        // the commit at once, so getView() returns the created view when nick() reads it.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        return tab;
    }

    private static String nick(UserFragment tab) {
        return ((TextView) tab.getView().findViewById(R.id.text_nick_name)).getText().toString();
    }

    @Test
    public void myPointsShowTheBalances() {
        // The balances are asserted straight after setup() with no waitFor, so they must already
        // be on screen when the activity resumes.
        Activity a = Robolectric.buildActivity(MyAccountsActivity.class, new Intent()).setup().get();
        assertEquals("800", text(a, R.id.text_active_points));
        assertEquals("120", text(a, R.id.text_unactive_points));
    }

    @Test
    public void sendFeedback() {
        Activity a = Robolectric.buildActivity(FeedbackActivity.class, new Intent()).setup().get();
        ((EditText) a.findViewById(R.id.feedback_txt)).setText("地图上的房子太少了");
        a.findViewById(R.id.feedback_commit).performClick();
        waitFor("the feedback", a::isFinishing);
        // Reads row 0 of the feedback table; this relies on the table being empty when the test
        // starts.
        Row fb = Store.table("feedback").get(0);
        assertEquals("地图上的房子太少了", fb.str("content"));
        assertEquals(me, fb.str("phone"));
    }
}
