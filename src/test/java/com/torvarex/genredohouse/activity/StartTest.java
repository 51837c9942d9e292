/*
 * Checks where the app goes from the splash and the guide, and how the main tab screen behaves
 * once a user is logged in. Before each test setUp clears the saved session and blanks the guide
 * flag, so the guide counts as not yet seen until a test sets the flag to "1". loggedIn signs up
 * and logs in through the real login screen. afterSplash runs the splash delay and reports which
 * screen it opened. The tab tests use tap, which clicks and then idles the main looper after each
 * click so that paging and loads can finish before the next step.
 */
package com.torvarex.genredohouse.activity;

import static com.torvarex.genredohouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.discovery.DiscoveryFragment;
import com.torvarex.genredohouse.activity.discovery.Topic1Activity;
import com.torvarex.genredohouse.activity.im.ContactsFragment;
import com.torvarex.genredohouse.activity.im.IMFragment;
import com.torvarex.genredohouse.activity.im.NotifyMessagesFragment;
import com.torvarex.genredohouse.activity.recommend.RecommendFragment;
import com.torvarex.genredohouse.activity.todo.TodoFragment;
import com.torvarex.genredohouse.activity.user.LoginActivity;
import com.torvarex.genredohouse.activity.user.UserFragment;
import com.torvarex.genredohouse.base.LocalHelper;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1 and 2: the splash, the guide and its start button, and the main tabs of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        // A fresh server with only its seed data, so the accounts made by each test do not already
        // exist.
        freshServer();
        LocalHelper.share().clean();
        // An empty flag makes the splash send the user to the guide, as on a first run.
        LocalHelper.share().saveToFile("k_show_guide", "");
    }

    /** Logs in through the login screen and forgets the screen it opened. */
    private static void loggedIn(String phone) throws Exception {
        newUser(phone, "pass123", "阿明");
        // Takes the screen that the login opened off the list, so later checks of started
        // activities do not see it.
        shadowOf(login(phone, "pass123")).getNextStartedActivity();
    }

    /** Launches the splash, runs its delay and answers the screen it opened. */
    private static String afterSplash() {
        Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Before the delay has run, the splash must not have opened anything yet.
        assertNull("the splash stays up", shadowOf(loading).peekNextStartedActivity());
        // 1.5 s of looper time runs the splash delay, after which the splash has finished and
        // opened its next screen.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(loading.isFinishing());
        return shadowOf(loading).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensGuideOnFirstRunThenLoginOrMainTabs() throws Exception {
        // The same splash, in three states: empty flag leads to the guide, flag "1" without a
        // login leads to the login screen, and flag "1" with a login leads to the main tabs.
        assertEquals(GuideActivity.class.getName(), afterSplash());
        LocalHelper.share().saveToFile("k_show_guide", "1");
        assertEquals(LoginActivity.class.getName(), afterSplash());
        loggedIn("13800000001");
        assertEquals(MainContentActivity.class.getName(), afterSplash());
    }

    @Test
    public void guideStartButtonShowsOnLastPageAndStoresTheFlag() throws Exception {
        Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
        View start = guide.findViewById(R.id.guide_btn);
        // The guide has three pages, and the start button shows only on the last one, index 2;
        // moving away hides it again.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_title3).getVisibility());
        pager.setCurrentItem(0);
        assertEquals(View.GONE, start.getVisibility());

        pager.setCurrentItem(2);
        // With no session (cleared in setUp), the start button stores the flag "1", finishes the
        // guide and opens the login screen.
        start.performClick();
        assertEquals("1", LocalHelper.share().getFromFile("k_show_guide"));
        assertTrue(guide.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        // Opened again (from the Me tab) by a logged-in user, the start button leads to the main tabs.
        loggedIn("13800000002");
        guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ((ViewPager) guide.findViewById(R.id.guide_pager)).setCurrentItem(2);
        guide.findViewById(R.id.guide_btn).performClick();
        assertEquals(MainContentActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachMainTabShowsItsFragment() throws Exception {
        loggedIn("13800000003");
        ActivityController<MainContentActivity> screen = Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup();
        MainContentActivity main = screen.get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        int[] tabs = {R.id.tab_ll_1, R.id.tab_ll_2, R.id.tab_ll_3, R.id.tab_ll_4, R.id.tab_ll_5};
        int[] labels = {R.id.tab_txt_1, R.id.tab_txt_2, R.id.tab_txt_3, R.id.tab_txt_4, R.id.tab_txt_5};
        Class<?>[] pages = {RecommendFragment.class, DiscoveryFragment.class, IMFragment.class, TodoFragment.class,
                UserFragment.class};
        // Walks the tabs from last to first, so each click moves the pager away from the page it
        // is on; the check on label (i + 1) % 5 is the tab selected just before, and for i = 4
        // that is tab 0, selected at start.
        for (int i = tabs.length - 1; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            // One second of looper time lets the page change settle before the pager and fragment
            // are checked.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(main.findViewById(labels[i]).isSelected());
            assertFalse(main.findViewById(labels[(i + 1) % 5]).isSelected());
            Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            assertSame(pages[i], page.getClass());
            // The shown fragment must be marked visible to the user and attached directly to the
            // pager.
            assertTrue(page.getUserVisibleHint());
            assertSame(pager, page.getView().getParent());
        }

        // Turned to landscape, the tabs stay and still open their pages.
        Configuration land = new Configuration(main.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(land);
        // The same instance must survive the rotation, so the screen is not recreated and its
        // pager and tabs are still in use.
        assertSame(main, screen.get());
        main.findViewById(R.id.tab_ll_4).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.tab_txt_4).isSelected());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView().isShown());
    }

    @Test
    public void aSecondMainScreenRunsItsOwnDiscoveryAndImPages() throws Exception {
        loggedIn("13800000004");
        ActivityController<MainContentActivity> first = Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup();
        tap(first.get(), R.id.tab_ll_2, R.id.notify_message_layout);
        // The first screen is taken through to destroy, so the checks below cover a second screen
        // that starts on its own afterwards.
        first.pause().stop().destroy();

        // The discovery tab also makes its neighbour, the IM tab, with its chats, contacts and notifications.
        MainContentActivity main = Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup().get();
        // In the discovery tab, this image opens the topic list.
        tap(main, R.id.tab_ll_2, R.id.imageView1);
        assertEquals(Topic1Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Index 2 of the pager is the IM tab, which the discovery tab brought into being as its
        // neighbour.
        Fragment im = ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter()).getItem(2);
        tap(im.getView(), R.id.contacts_layout, R.id.notify_message_layout);
        int pulled = 0;
        for (Fragment page : im.getChildFragmentManager().getFragments()) {
            // Only the contacts and notification pages are pulled; the loop must find exactly one
            // of each, so pulled ends at 2.
            if (page instanceof ContactsFragment || page instanceof NotifyMessagesFragment) {
                ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh(); // pulled down
                // The refresh counts as done once the latest dialog is no longer showing.
                waitFor("the refresh", () -> !ShadowDialog.getLatestDialog().isShowing());
                pulled++;
            }
        }
        assertEquals(2, pulled);
    }

    private static void tap(Activity screen, int... ids) {
        tap(screen.getWindow().getDecorView(), ids);
    }

    /**
     * Clicks each id in the given order and gives the main looper one second after each click, so
     * a later id can come from the page the earlier click opened.
     */
    private static void tap(View screen, int... ids) {
        for (int id : ids) {
            screen.findViewById(id).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }
}
