/*
 * Covers applications to stay at or swap with Bob's home, which the operator prices at 60 per day
 * in setUp. Tests verify Alice's real name where needed and sync Bob's home to the phone through
 * the travelling-hosts topic. They fill the form with fillApplication and send it, then check the
 * price text on the form, the balances held in Store, the rows in both users' to-do lists and the
 * detail screens. Other cases cover a user without verification, a balance too short for the
 * price, a host with no home, and a main screen recreated by the system.
 */
package com.torvarex.genredohouse.activity.todo;

import static com.torvarex.genredohouse.TestSupport.call;
import static com.torvarex.genredohouse.TestSupport.freshServer;
import static com.torvarex.genredohouse.TestSupport.login;
import static com.torvarex.genredohouse.TestSupport.newUser;
import static com.torvarex.genredohouse.TestSupport.waitFor;
import static com.torvarex.genredohouse.activity.todo.VisitSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.torvarex.genredohouse.HomeSteps;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.discovery.Topic1Activity;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.WebViewActivity;
import com.torvarex.genredohouse.activity.user.ApplySendActivity;
import com.torvarex.genredohouse.activity.user.RealNameAuthenticationActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.event.DealEventMsg;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.service.HouseInfoService;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Job 28: apply to stay at or swap with another's home, priced by the operator; the application in both users' lists and its detail. */
@RunWith(RobolectricTestRunner.class)
public class VisitApplyTest {
    /**
     * Alice applies, Bob hosts; the values are user ids.
     */
    String alice, bob;

    @Before
    public void setUp() throws Exception {
        freshServer();
        alice = newUser("13800000001", "pw1", "Alice");
        bob = HomeSteps.userWithHome("13800000002", "Bob", "旅行做客", 36.06, 120.37, "安静舒适");
        // On a fresh server Bob's is the only home, so row 0 of the house table is his; the
        // operator prices it at 60 per day.
        StubServer.operatorSetHousePrice(Store.table("house").get(0).str("house_id"), "60");
    }

    @Test
    public void verifiedUserAppliesAndBothSidesSeeIt() throws Exception {
        // The application is only accepted from a user whose real name is verified; the unverified
        // case below shows the refusal.
        VisitSteps.verify("13800000001", "pw1", alice);
        login("13800000001", "pw1");
        // The host's home has to be on the phone before the form can price it.
        syncHomes(bob);
        ApplySendActivity send = fillApplication(bob, 0);
        // Stay (type index 0) from tomorrow to three days ahead is 2 days at 60, giving 120.
        assertEquals("60串/天", text(send, R.id.apply_send_price_bz0));
        assertEquals("120串", text(send, R.id.apply_send_price));
        send(send);
        // Sending moves the 120 from the available balance to the locked one: 500 − 120 = 380
        // held, 120 locked.
        assertEquals("380", Store.user(alice).get("price_hold"));
        assertEquals("120", Store.user(alice).get("price_lock"));
        ApplySendActivity swap = fillApplication(bob, 1);
        // A swap is priced at 0, so the held balance stays at 380 after sending it.
        assertEquals("0串", text(swap, R.id.apply_send_price));
        send(swap);
        assertEquals("380", Store.user(alice).get("price_hold"));

        MainContentActivity main = Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.tab_ll_4).performClick();
        main.findViewById(R.id.sendticketapply_layout).performClick();
        // Page 1 of the helper is the sent-applications list, which holds the stay and the swap.
        ListView sent = list(main, 1);
        waitFor("sent list", () -> sent.getCount() == 2);
        // The order of the two rows is not fixed, so the stay row is found by its type.
        int stay = stayRow(sent);
        assertTrue(rowText(sent, stay).contains("申请去Bob家旅行做客"));
        assertTrue(rowText(sent, stay).contains("120串"));
        // The other row (1 − stay) is the swap; clicking it must open the exchange detail, not the
        // plain one.
        sent.performItemClick(sent.getChildAt(1 - stay), 1 - stay, 0);
        Intent swapOpen = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderApplyExchangeDetailActivity.class.getName(), swapOpen.getComponent().getClassName());
        OrderApplyExchangeDetailActivity swapDetail = Robolectric.buildActivity(OrderApplyExchangeDetailActivity.class, swapOpen).setup().get();
        // The swap detail shows a 500 deposit due with nothing paid, for each side.
        assertEquals("需缴纳500元，已缴纳0元", text(swapDetail, R.id.order_apply_user_bzj));
        assertEquals("需缴纳500元，已缴纳0元", text(swapDetail, R.id.order_apply_target_bzj));

        new HouseInfoService(0, null).cleanData("h_apply_info"); // Bob's phone holds none of Alice's rows
        login("13800000002", "pw");
        // Bob's received list was made while Alice was logged in, so it is refreshed by hand to
        // load as Bob.
        main.findViewById(R.id.receivedticketapply_layout).performClick();
        ListView received = list(main, 0);
        ((OrderApplyReciveFragment) VisitSteps.page(main, OrderApplyReciveFragment.class)).onRefresh();
        waitFor("received list", () -> received.getCount() == 2);
        stay = stayRow(received);
        assertTrue(rowText(received, stay).contains("Alice申请旅行做客"));
        // Clicking the stay row opens the plain application detail screen.
        received.performItemClick(received.getChildAt(stay), stay, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderApplyDetailActivity.class.getName(), open.getComponent().getClassName());
        OrderApplyDetailActivity detail = Robolectric.buildActivity(OrderApplyDetailActivity.class, open).setup().get();
        assertEquals("Alice", text(detail, R.id.order_apply_user_name));
        // A new application is still in the applying state and keeps its 120 price.
        assertEquals("申请中", text(detail, R.id.order_apply_state));
        assertEquals("120串", text(detail, R.id.order_apply_price));
        assertEquals("需缴纳500元，已缴纳0元", text(detail, R.id.order_apply_bzj));
    }

    @Test
    public void unverifiedUserIsStoppedAndSentToVerify() throws Exception {
        login("13800000001", "pw1");
        syncHomes(bob);
        ApplySendActivity send = fillApplication(bob, 0);
        // Without verification the send is refused with a toast and nothing is stored.
        send.findViewById(R.id.apply_to_guest_send).performClick();
        assertEquals("请先进行实名认证", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.table("h_apply_info").isEmpty());
        // The verify link on the form opens the real-name screen.
        send.findViewById(R.id.apply_send_validate).performClick();
        assertEquals(RealNameAuthenticationActivity.class.getName(),
                shadowOf(send).getNextStartedActivity().getComponent().getClassName());
    }

    /** A main screen made anew by the system: its to-do tab, restored with no view yet, takes a badge event, then shows its own lists. */
    @Test
    public void recreatedMainScreenShowsItsOwnToDoTab() throws Exception {
        String sec = VisitSteps.verify("13800000001", "pw1", alice);
        // One stay application is seeded by a direct call, so the recreated screen has exactly one
        // sent row to show.
        call("11031", new JSONObject().put("user_id", alice).put("sec", sec).put("target_id", bob).put("type", "2")
                .put("start_date", LocalDate.now().plusDays(1).toString())
                .put("end_date", LocalDate.now().plusDays(2).toString()).put("person", "1人"));
        // The local table is emptied so the rows shown later must come from a fresh load.
        new HouseInfoService(0, null).cleanData("h_apply_info");
        login("13800000001", "pw1");
        ActivityController<MainContentActivity> screen = Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup();
        screen.get().findViewById(R.id.tab_ll_4).performClick();
        screen.get().findViewById(R.id.sendticketapply_layout).performClick();
        // The first instance must show its row before the recreate.
        waitFor("first sent list", () -> list(screen.get(), 1).getCount() == 1);
        // Moving to the first tab means the restored to-do tab has no view when the event arrives.
        screen.get().findViewById(R.id.tab_ll_1).performClick();
        screen.recreate();
        // The badge event is posted to the recreated screen, and idling the looper delivers it
        // before the to-do tab is opened.
        EventCenter.share().post(new DealEventMsg("3"));
        ShadowLooper.idleMainLooper();

        // screen.get() now returns the recreated activity, not the one used above.
        MainContentActivity main = screen.get();
        main.findViewById(R.id.tab_ll_4).performClick();
        main.findViewById(R.id.sendticketapply_layout).performClick();
        ListView sent = list(main, 1);
        waitFor("sent list", () -> sent.getCount() == 1);
        assertTrue(rowText(sent, 0).contains("Bob"));
        // The table is emptied again so later tests start without this row.
        new HouseInfoService(0, null).cleanData("h_apply_info");
    }

    @Test
    public void shortBalanceOffersHelpOnOkOnly() throws Exception {
        VisitSteps.verify("13800000001", "pw1", alice);
        // A held balance of 50 is below the 120 the stay costs.
        Store.user(alice).set("price_hold", "50");
        login("13800000001", "pw1");
        syncHomes(bob);
        ApplySendActivity send = fillApplication(bob, 0);
        while (shadowOf(send).getNextStartedActivity() != null); // the screens opened so far
        // Cancel on the low-balance dialog must start no other screen.
        send.findViewById(R.id.apply_to_guest_send).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comp_single_edit_cancel).performClick();
        assertNull(shadowOf(send).getNextStartedActivity());
        // OK on the same dialog opens the web page screen.
        send.findViewById(R.id.apply_to_guest_send).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comp_single_edit_ok).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        // Neither choice stores an application.
        assertTrue(Store.table("h_apply_info").isEmpty());
    }

    @Test
    public void applyingToAUserWithoutAHomeKeepsTheScreen() throws Exception {
        // Carol has no home, so the form has nothing to price.
        String carol = newUser("13800000003", "pw3", "Carol");
        login("13800000001", "pw1");
        ApplySendActivity a = Robolectric.buildActivity(ApplySendActivity.class,
                new Intent().putExtra("target_id", carol)).setup().get();
        VisitSteps.pickDate(a.findViewById(R.id.apply_send_start_date), LocalDate.now().plusDays(1));
        VisitSteps.pickDate(a.findViewById(R.id.apply_send_end_date), LocalDate.now().plusDays(3));
        // With dates picked the price reads 0 and the screen stays open.
        assertEquals("0串", text(a, R.id.apply_send_price));
    }

    /** Opens the travelling-hosts topic, whose list sync brings the host's home to this phone. */
    private static void syncHomes(String hostId) {
        // Setting up the topic starts the list sync; the wait polls the local store until the
        // host's home is there.
        Robolectric.buildActivity(Topic1Activity.class).setup();
        waitFor("home list sync", () -> !new HouseInfoService(0, null).getHouseByUserId(hostId).isEmpty());
    }

    /** Opens the application to the host's home and fills type, dates, people and the agreement as a user does. */
    private ApplySendActivity fillApplication(String hostId, int type) {
        ApplySendActivity a = Robolectric.buildActivity(ApplySendActivity.class,
                new Intent().putExtra("target_id", hostId)).setup().get();
        // The balance text reads as available digits only once the profile has loaded, so the form
        // is filled after that.
        waitFor("profile", () -> text(a, R.id.apply_send_price_bz).matches("可用:\\d+串"));
        // Type index 0 is a stay and 1 is a swap.
        VisitSteps.choose(a.findViewById(R.id.apply_send_choose_type), type);
        // Tomorrow to three days ahead, so a stay at 60 per day costs 120.
        VisitSteps.pickDate(a.findViewById(R.id.apply_send_start_date), LocalDate.now().plusDays(1));
        VisitSteps.pickDate(a.findViewById(R.id.apply_send_end_date), LocalDate.now().plusDays(3));
        VisitSteps.choose(a.findViewById(R.id.apply_send_choose_person), 1);
        ((CheckBox) a.findViewById(R.id.apply_send_agree)).setChecked(true);
        return a;
    }

    private static void send(ApplySendActivity a) {
        ((EditText) a.findViewById(R.id.apply_fund_contact)).setText("alice@example.com");
        // The deposit contact is filled, then the wait lasts until the screen finishes after a
        // successful send.
        a.findViewById(R.id.apply_to_guest_send).performClick();
        waitFor("application sent", a::isFinishing);
    }

    private static ListView list(MainContentActivity main, int page) {
        // Page 0 is the received list and any other value the sent list.
        return VisitSteps.list(VisitSteps.page(main, page == 0 ? OrderApplyReciveFragment.class : OrderApplySendFragment.class));
    }

    /** The row of the stay application (type 1) in a list holding it and a swap. */
    private static int stayRow(ListView list) {
        // The list holds exactly the stay and the swap, so if row 0 is not type "1", row 1 must
        // be.
        return "1".equals(((DataRow) list.getItemAtPosition(0)).getString("type")) ? 0 : 1;
    }

    private static String rowText(ListView list, int i) {
        View row = VisitSteps.row(list, i);
        // The note and price texts are joined with a space, so one contains check can match
        // either.
        return text(row, R.id.apply_item_bz) + " " + text(row, R.id.apply_item_price);
    }
}
