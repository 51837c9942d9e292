/*
 * Drives visit requests and tickets between two users on a fresh stub server. The first two tests
 * send from Alice's side through the app's screens and check the stored row through Store. They
 * then log in as Bob, show the matching to-do page with VisitSteps.show, and answer, edit or give
 * up the item, checking the row's status and the drawn views. The third test seeds rows with
 * direct server calls and checks that each to-do page still loads and refreshes after its main
 * screen is recreated. It then empties the two tables so the other tests' get(0) reads find their
 * own rows.
 */
package com.torvarex.genredohouse.activity.todo;

import static com.torvarex.genredohouse.TestSupport.call;
import static com.torvarex.genredohouse.TestSupport.freshServer;
import static com.torvarex.genredohouse.TestSupport.login;
import static com.torvarex.genredohouse.TestSupport.newUser;
import static com.torvarex.genredohouse.TestSupport.session;
import static com.torvarex.genredohouse.TestSupport.waitFor;
import static com.torvarex.genredohouse.activity.todo.VisitSteps.choose;
import static com.torvarex.genredohouse.activity.todo.VisitSteps.list;
import static com.torvarex.genredohouse.activity.todo.VisitSteps.pickDate;
import static com.torvarex.genredohouse.activity.todo.VisitSteps.row;
import static com.torvarex.genredohouse.activity.todo.VisitSteps.show;
import static com.torvarex.genredohouse.activity.todo.VisitSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.user.ApplyToGuestActivity;
import com.torvarex.genredohouse.activity.user.InvitateToGuestActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.service.HouseInfoService;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Job 29: a visit request answered on the invitations page; a ticket sent, edited and given up. */
@RunWith(RobolectricTestRunner.class)
public class InviteTicketTest {
    /**
     * User ids returned by newUser, used as the target of each request and as the users in the
     * seeding calls.
     */
    String alice, bob;

    @Before
    public void setUp() throws Exception {
        freshServer();
        alice = newUser("13800000001", "pw1", "Alice");
        bob = newUser("13800000002", "pw2", "Bob");
    }

    @Test
    public void visitRequestIsSentAndAnswered() {
        login("13800000001", "pw1");
        Activity ask = Robolectric.buildActivity(ApplyToGuestActivity.class, new Intent().putExtra("user_id", bob)).setup().get();
        ask.findViewById(R.id.apply_to_guest_send).performClick();
        // With nothing chosen, sending only shows the toast asking for the request type, and the
        // screen stays open for the steps below.
        assertEquals("请选择申请类别", ShadowToast.getTextOfLatestToast());
        // Option indices into the app's chooser: type 0 and the second option for the number of
        // people.
        choose(ask.findViewById(R.id.apply_to_guest_choose_type), 0);
        choose(ask.findViewById(R.id.apply_to_guest_choose_person), 1);
        // Dates are taken relative to today (tomorrow to the day after), so the request stays in
        // the future whenever the test runs.
        pickDate(ask.findViewById(R.id.apply_to_guest_begin_time), LocalDate.now().plusDays(1));
        pickDate(ask.findViewById(R.id.apply_to_guest_end_time), LocalDate.now().plusDays(2));
        ((EditText) ask.findViewById(R.id.apply_to_guest_content1)).setText("想去看海");
        ((CheckBox) ask.findViewById(R.id.cash_fund)).setChecked(true);
        ((EditText) ask.findViewById(R.id.cash_fund_contact)).setText("alice@example.com");
        ask.findViewById(R.id.apply_to_guest_send).performClick();
        waitFor("request sent", ask::isFinishing);
        // The deposit box and contact are folded into the note text; get(0) is this request, the
        // only row after freshServer.
        assertTrue(Store.table("h_invite").get(0).str("bz").contains("缴纳保证金，联系方式：alice@example.com"));

        login("13800000002", "pw2");
        // The invitations page is shown as Bob, who is the target of the request.
        ListView inv = list(show(TodoInvFragment::new));
        waitFor("invitations", () -> inv.getCount() == 1);
        // The message names the host, Bob, whose home the request is for.
        assertTrue(text(row(inv, 0), R.id.invitation_msg).contains("到Bob家旅行做客，申请有效期"));
        // row redraws a fresh row on each poll, so the wait sees the adapter's updated data after
        // the agree click.
        row(inv, 0).findViewById(R.id.invitation_agree).performClick();
        waitFor("answer shown", () -> row(inv, 0).findViewById(R.id.invitation_agreed).getVisibility() == View.VISIBLE);
        // Agreeing leaves the stored request with status "3".
        assertEquals("3", Store.table("h_invite").get(0).str("status"));
    }

    @Test
    public void ticketIsSentEditedAndGivenUp() {
        login("13800000001", "pw1");
        Activity send = Robolectric.buildActivity(InvitateToGuestActivity.class, new Intent().putExtra("user_id", bob)).setup().get();
        // Ticket type 1 and person option 2 differ from the visit request above; the row text
        // below expects the visiting wording.
        choose(send.findViewById(R.id.invitate_to_guest_choose_type), 1);
        choose(send.findViewById(R.id.invitate_to_guest_choose_person), 2);
        pickDate(send.findViewById(R.id.invitate_to_guest_begin_time), LocalDate.now().plusDays(1));
        pickDate(send.findViewById(R.id.invitate_to_guest_end_time), LocalDate.now().plusDays(2));
        ((CheckBox) send.findViewById(R.id.cash_fund)).setChecked(true);
        ((EditText) send.findViewById(R.id.cash_fund_contact)).setText("alice@example.com");
        send.findViewById(R.id.invitate_to_guest_send).performClick();
        waitFor("ticket sent", send::isFinishing);
        // As with requests, the deposit contact ends up in the ticket's note.
        assertTrue(Store.table("user_ticket").get(0).str("bz").contains("缴纳保证金，联系方式：alice@example.com"));

        login("13800000002", "pw2");
        TodoMyReceivedTicketFragment page = show(TodoMyReceivedTicketFragment::new);
        ListView tickets = list(page);
        waitFor("tickets", () -> tickets.getCount() == 1);
        // The ticket row names the sender, Alice, and the visit to Bob.
        assertTrue(text(row(tickets, 0), R.id.receivedticket_bz).contains("Alice 邀请Bob来串门交流，此邀请有效期"));
        // The edit screen gets the ticket's id and fields as extras taken from the adapter's
        // DataRow: t_id, date_desc as yxq, person, period as type, and bz.
        DataRow t = (DataRow) tickets.getAdapter().getItem(0);
        Activity edit = Robolectric.buildActivity(TicketEditActivity.class, new Intent().putExtra("ticket_id", t.getString("t_id"))
                .putExtra("yxq", t.getString("date_desc")).putExtra("person", t.getString("person"))
                .putExtra("type", t.getString("period")).putExtra("bz", t.getString("bz"))).setup().get();
        ((EditText) edit.findViewById(R.id.ticket_edit_content)).setText("改到周末");
        edit.findViewById(R.id.ticket_edit_send).performClick();
        waitFor("ticket edited", edit::isFinishing);
        // The saved note is replaced whole by the edited text, not appended to.
        assertEquals("改到周末", Store.table("user_ticket").get(0).str("bz"));

        // The page is reloaded by hand so the row shows the edited note, now with its "备注："
        // prefix.
        page.onRefresh();
        waitFor("edit shown", () -> text(row(tickets, 0), R.id.receivedticket_bz).contains("备注：改到周末"));
        row(tickets, 0).findViewById(R.id.receivedticket_giveup).performClick();
        waitFor("given up", () -> row(tickets, 0).findViewById(R.id.receivedticket_giveuped).getVisibility() == View.VISIBLE);
        // Giving up leaves the ticket with status "4".
        assertEquals("4", Store.table("user_ticket").get(0).str("status"));
    }

    /** A main screen made anew by the system restores each page with its no-argument constructor; it still lists and refreshes. */
    @Test
    public void restoredPagesListAndRefresh() throws Exception {
        // Sessions are taken straight from the server so rows can be made without going through
        // the screens.
        String aliceSec = session("13800000001", "pw1").getString("sec");
        String bobSec = session("13800000002", "pw2").getString("sec");
        // These three calls seed the rows the loop below expects, one on each of the three pages
        // as Bob sees them.
        call("11015", new JSONObject().put("user_id", alice).put("sec", aliceSec).put("target_id", bob)
                .put("date_desc", "有效期一周").put("person", "1人").put("period", "串门交流"));
        call("11026", new JSONObject().put("user_id", alice).put("sec", aliceSec).put("target_id", bob).put("period", "串门交流"));
        call("11026", new JSONObject().put("user_id", bob).put("sec", bobSec).put("target_id", alice).put("period", "串门交流"));
        login("13800000002", "pw2");
        // Each factory builds one page from its main screen, the same way the to-do tab makes it.
        for (Function<MainContentActivity, Fragment> make : List.<Function<MainContentActivity, Fragment>>of(
                TodoInvFragment::new, TodoMyReceivedTicketFragment::new, TodoMySendTicketFragment::new)) {
            ActivityController<MainContentActivity> screen = Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup();
            Fragment first = make.apply(screen.get());
            // Executing the pending transaction at once gives the page a view before list reads
            // it.
            screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, first).commit();
            screen.get().getSupportFragmentManager().executePendingTransactions();
            // The first instance must show its row before the recreate, so a failure after it
            // points at the restored page.
            waitFor("first list", () -> list(first).getCount() == 1);
            // recreate destroys the activity and builds a new one, whose fragment manager restores
            // the page with its no-argument constructor; screen.get() now returns the new
            // activity.
            screen.recreate();
            // The restored page is found by its container id, since the first reference belongs to
            // the destroyed activity.
            Fragment page = screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
            ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
            // The page's class name labels the wait, so a timeout tells which of the three pages
            // failed.
            waitFor(page.getClass().getSimpleName(), () -> list(page).getCount() == 1);
        }
        // Both tables are emptied because this test leaves rows behind.
        new HouseInfoService(0, null).cleanData("h_invite"); // the other cases count their own rows
        new HouseInfoService(0, null).cleanData("user_ticket");
    }
}
