package com.torvarex.genredohouse.activity.todo;

import static com.torvarex.genredohouse.TestSupport.freshServer;
import static com.torvarex.genredohouse.TestSupport.login;
import static com.torvarex.genredohouse.TestSupport.newUser;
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
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.user.ApplyToGuestActivity;
import com.torvarex.genredohouse.activity.user.InvitateToGuestActivity;
import com.torvarex.genredohouse.base.DataRow;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Job 29: a visit request answered on the invitations page; a ticket sent, edited and given up. */
@RunWith(RobolectricTestRunner.class)
public class InviteTicketTest {
    String bob;

    @Before
    public void setUp() throws Exception {
        freshServer();
        newUser("13800000001", "pw1", "Alice");
        bob = newUser("13800000002", "pw2", "Bob");
    }

    @Test
    public void visitRequestIsSentAndAnswered() {
        login("13800000001", "pw1");
        Activity ask = Robolectric.buildActivity(ApplyToGuestActivity.class, new Intent().putExtra("user_id", bob)).setup().get();
        ask.findViewById(R.id.apply_to_guest_send).performClick();
        assertEquals("请选择申请类别", ShadowToast.getTextOfLatestToast());
        choose(ask.findViewById(R.id.apply_to_guest_choose_type), 0);
        choose(ask.findViewById(R.id.apply_to_guest_choose_person), 1);
        pickDate(ask.findViewById(R.id.apply_to_guest_begin_time), LocalDate.now().plusDays(1));
        pickDate(ask.findViewById(R.id.apply_to_guest_end_time), LocalDate.now().plusDays(2));
        ((EditText) ask.findViewById(R.id.apply_to_guest_content1)).setText("想去看海");
        ((CheckBox) ask.findViewById(R.id.cash_fund)).setChecked(true);
        ((EditText) ask.findViewById(R.id.cash_fund_contact)).setText("alice@example.com");
        ask.findViewById(R.id.apply_to_guest_send).performClick();
        waitFor("request sent", ask::isFinishing);
        assertTrue(Store.table("h_invite").get(0).str("bz").contains("缴纳保证金，联系方式：alice@example.com"));

        login("13800000002", "pw2");
        ListView inv = list(show(TodoInvFragment::new));
        waitFor("invitations", () -> inv.getCount() == 1);
        assertTrue(text(row(inv, 0), R.id.invitation_msg).contains("到Bob家旅行做客，申请有效期"));
        row(inv, 0).findViewById(R.id.invitation_agree).performClick();
        waitFor("answer shown", () -> row(inv, 0).findViewById(R.id.invitation_agreed).getVisibility() == View.VISIBLE);
        assertEquals("3", Store.table("h_invite").get(0).str("status"));
    }

    @Test
    public void ticketIsSentEditedAndGivenUp() {
        login("13800000001", "pw1");
        Activity send = Robolectric.buildActivity(InvitateToGuestActivity.class, new Intent().putExtra("user_id", bob)).setup().get();
        choose(send.findViewById(R.id.invitate_to_guest_choose_type), 1);
        choose(send.findViewById(R.id.invitate_to_guest_choose_person), 2);
        pickDate(send.findViewById(R.id.invitate_to_guest_begin_time), LocalDate.now().plusDays(1));
        pickDate(send.findViewById(R.id.invitate_to_guest_end_time), LocalDate.now().plusDays(2));
        ((CheckBox) send.findViewById(R.id.cash_fund)).setChecked(true);
        ((EditText) send.findViewById(R.id.cash_fund_contact)).setText("alice@example.com");
        send.findViewById(R.id.invitate_to_guest_send).performClick();
        waitFor("ticket sent", send::isFinishing);
        assertTrue(Store.table("user_ticket").get(0).str("bz").contains("缴纳保证金，联系方式：alice@example.com"));

        login("13800000002", "pw2");
        TodoMyReceivedTicketFragment page = show(TodoMyReceivedTicketFragment::new);
        ListView tickets = list(page);
        waitFor("tickets", () -> tickets.getCount() == 1);
        assertTrue(text(row(tickets, 0), R.id.receivedticket_bz).contains("Alice 邀请Bob来串门交流，此邀请有效期"));
        DataRow t = (DataRow) tickets.getAdapter().getItem(0);
        Activity edit = Robolectric.buildActivity(TicketEditActivity.class, new Intent().putExtra("ticket_id", t.getString("t_id"))
                .putExtra("yxq", t.getString("date_desc")).putExtra("person", t.getString("person"))
                .putExtra("type", t.getString("period")).putExtra("bz", t.getString("bz"))).setup().get();
        ((EditText) edit.findViewById(R.id.ticket_edit_content)).setText("改到周末");
        edit.findViewById(R.id.ticket_edit_send).performClick();
        waitFor("ticket edited", edit::isFinishing);
        assertEquals("改到周末", Store.table("user_ticket").get(0).str("bz"));

        page.onRefresh();
        waitFor("edit shown", () -> text(row(tickets, 0), R.id.receivedticket_bz).contains("备注：改到周末"));
        row(tickets, 0).findViewById(R.id.receivedticket_giveup).performClick();
        waitFor("given up", () -> row(tickets, 0).findViewById(R.id.receivedticket_giveuped).getVisibility() == View.VISIBLE);
        assertEquals("4", Store.table("user_ticket").get(0).str("status"));
    }
}
