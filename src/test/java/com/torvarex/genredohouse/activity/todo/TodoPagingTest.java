/*
 * Checks that the to-do lists load 15 rows first and the next rows once scrolled to the end, and
 * that each list's scroll listener is its page fragment. The test seeds 16 applications from Alice
 * to Bob through direct calls and opens the sent-applications page on the main screen's to-do tab.
 * It scrolls to the last row and delivers the idle scroll state to the listener by hand. It then
 * reads the private listener field on the other pages.
 */
package com.torvarex.genredohouse.activity.todo;

import static com.torvarex.genredohouse.TestSupport.call;
import static com.torvarex.genredohouse.TestSupport.freshServer;
import static com.torvarex.genredohouse.TestSupport.login;
import static com.torvarex.genredohouse.TestSupport.newUser;
import static com.torvarex.genredohouse.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.ListView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.MainContentActivity;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/** The to-do lists page 15 rows at a time: scrolling to the end of the list loads the next rows. */
@RunWith(RobolectricTestRunner.class)
public class TodoPagingTest {

    @Test
    public void scrollingToTheEndLoadsMoreAndEveryListListens() throws Exception {
        freshServer();
        String alice = newUser("13800000001", "pw1", "Alice");
        String bob = newUser("13800000002", "pw2", "Bob");
        // Alice is verified first, and the returned session signs the seeding calls.
        String sec = VisitSteps.verify("13800000001", "pw1", alice);
        // Sixteen applications, one more than a page, each with its own dates: i = 15 runs from 16
        // to 17 days ahead.
        for (int i = 0; i < 16; i++) {
            call("11031", new JSONObject().put("user_id", alice).put("sec", sec).put("target_id", bob).put("type", "2")
                    .put("start_date", LocalDate.now().plusDays(1 + i).toString())
                    .put("end_date", LocalDate.now().plusDays(2 + i).toString()).put("person", "1人"));
        }
        login("13800000001", "pw1");
        MainContentActivity main = Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.tab_ll_4).performClick();
        // The to-do tab is opened, then its sent-applications page.
        main.findViewById(R.id.sendticketapply_layout).performClick();
        Fragment sendPage = VisitSteps.page(main, OrderApplySendFragment.class);
        ListView sent = VisitSteps.list(sendPage);
        waitFor("first page", () -> sent.getCount() == 15);

        // The page must be the list's own scroll listener, or scrolling would never load more.
        assertSame(sendPage, listener(sent));
        // Row 14 is the last row of the first page; idling the looper lets the list lay out at
        // that position.
        sent.setSelection(14);
        ShadowLooper.idleMainLooper();
        // The idle scroll state is delivered to the listener directly, standing in for the end of
        // a user's scroll.
        listener(sent).onScrollStateChanged(sent, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 15 + 1 = 16, asserted with no wait, so the next page is in the list when the call
        // returns.
        assertEquals(16, sent.getCount());

        // The received-applications and friend-request pages must also listen to their own lists.
        for (Class<? extends Fragment> c : List.of(OrderApplyReciveFragment.class, TodoFriendApplyFragment.class)) {
            Fragment f = VisitSteps.page(main, c);
            assertSame(f, listener(VisitSteps.list(f)));
        }
        // The sent-tickets page is checked when shown outside the tab.
        Fragment tickets = VisitSteps.show(TodoMySendTicketFragment::new);
        assertSame(tickets, listener(VisitSteps.list(tickets)));
    }

    /** The scroll listener the list holds (AbsListView keeps it in a private field with no getter). */
    private static AbsListView.OnScrollListener listener(ListView list) throws Exception {
        // The listener is read by reflection from the private field AbsListView declares.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        return (AbsListView.OnScrollListener) f.get(list);
    }
}
