package com.torvarex.genredohouse.activity.todo;

import static com.torvarex.genredohouse.TestSupport.freshServer;
import static com.torvarex.genredohouse.TestSupport.login;
import static com.torvarex.genredohouse.TestSupport.newUser;
import static com.torvarex.genredohouse.TestSupport.waitFor;
import static com.torvarex.genredohouse.activity.todo.VisitSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.user.ApplySendActivity;
import com.torvarex.genredohouse.activity.user.RealNameAuthenticationActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.service.HouseInfoService;

import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Job 28: apply to stay at another's home; the application in both users' lists and its detail. */
@RunWith(RobolectricTestRunner.class)
public class VisitApplyTest {
    String alice, bob;

    @Before
    public void setUp() throws Exception {
        freshServer();
        alice = newUser("13800000001", "pw1", "Alice");
        bob = newUser("13800000002", "pw2", "Bob");
    }

    @Test
    public void verifiedUserAppliesAndBothSidesSeeIt() throws Exception {
        VisitSteps.verify("13800000001", "pw1", alice);
        homeOf(bob);
        login("13800000001", "pw1");
        ApplySendActivity send = fillApplication(bob);
        ((EditText) send.findViewById(R.id.apply_fund_contact)).setText("alice@example.com");
        send.findViewById(R.id.apply_to_guest_send).performClick();
        waitFor("application sent", send::isFinishing);
        assertEquals("400", Store.user(alice).get("price_hold"));

        MainContentActivity main = Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup().get();
        main.findViewById(R.id.tab_ll_4).performClick();
        main.findViewById(R.id.sendticketapply_layout).performClick();
        ListView sent = list(main, 1);
        waitFor("sent list", () -> sent.getCount() == 1);
        assertTrue(rowText(sent).contains("申请去Bob家旅行做客"));
        assertTrue(rowText(sent).contains("100串"));

        new HouseInfoService(0, null).cleanData("h_apply_info"); // Bob's phone holds none of Alice's rows
        login("13800000002", "pw2");
        main.findViewById(R.id.receivedticketapply_layout).performClick();
        ListView received = list(main, 0);
        ((OrderApplyReciveFragment) VisitSteps.page(main, OrderApplyReciveFragment.class)).onRefresh();
        waitFor("received list", () -> received.getCount() == 1);
        assertTrue(rowText(received).contains("Alice申请旅行做客"));
        received.performItemClick(received.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderApplyDetailActivity.class.getName(), open.getComponent().getClassName());
        OrderApplyDetailActivity detail = Robolectric.buildActivity(OrderApplyDetailActivity.class, open).setup().get();
        assertEquals("Alice", text(detail, R.id.order_apply_user_name));
        assertEquals("申请中", text(detail, R.id.order_apply_state));
        assertEquals("100串", text(detail, R.id.order_apply_price));
        assertEquals("需缴纳200元，已缴纳0元", text(detail, R.id.order_apply_bzj));
    }

    @Test
    public void unverifiedUserIsStoppedAndSentToVerify() throws Exception {
        homeOf(alice);
        login("13800000002", "pw2");
        ApplySendActivity send = fillApplication(alice);
        send.findViewById(R.id.apply_to_guest_send).performClick();
        assertEquals("请先进行实名认证", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.table("h_apply_info").isEmpty());
        send.findViewById(R.id.apply_send_validate).performClick();
        assertEquals(RealNameAuthenticationActivity.class.getName(),
                shadowOf(send).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the application to the host's home and fills dates, people and the agreement as a user does. */
    private ApplySendActivity fillApplication(String hostId) {
        ApplySendActivity a = Robolectric.buildActivity(ApplySendActivity.class,
                new Intent().putExtra("target_id", hostId)).setup().get();
        waitFor("profile", () -> text(a, R.id.apply_send_price_bz).startsWith("可用"));
        VisitSteps.choose(a.findViewById(R.id.apply_send_choose_type), 0);
        VisitSteps.pickDate(a.findViewById(R.id.apply_send_start_date), LocalDate.now().plusDays(1));
        VisitSteps.pickDate(a.findViewById(R.id.apply_send_end_date), LocalDate.now().plusDays(3));
        VisitSteps.choose(a.findViewById(R.id.apply_send_choose_person), 1);
        assertEquals("100串", text(a, R.id.apply_send_price));
        ((CheckBox) a.findViewById(R.id.apply_send_agree)).setChecked(true);
        return a;
    }

    /** The host's home as the app holds it after a home list sync: 50 points a day, a 200 deposit. */
    private static void homeOf(String userId) {
        DataRow h = new DataRow();
        h.set("house_id", "h" + userId);
        h.set("user_id", userId);
        h.set("price", "50");
        h.set("bzj", "200");
        h.set("house_sec", "1");
        new HouseInfoService(0, null).replace_arr("house_base_info", List.of(h));
    }

    private static ListView list(MainContentActivity main, int page) {
        return VisitSteps.list(VisitSteps.page(main, page == 0 ? OrderApplyReciveFragment.class : OrderApplySendFragment.class));
    }

    private static String rowText(ListView list) {
        View row = VisitSteps.row(list, 0);
        return text(row, R.id.apply_item_bz) + " " + text(row, R.id.apply_item_price);
    }
}
