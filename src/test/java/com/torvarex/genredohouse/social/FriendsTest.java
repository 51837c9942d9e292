/*
 * Drives the friend flow through the app's screens against a fresh stub server. In the first test,
 * one user sends a request from the apply screen. A second user accepts it and declines a third
 * user's request on the to-do page. The test then checks the contact list, the unread marks, the
 * chat launch and the customer-service entry. The second test checks that a reused contact row for
 * a contact with no face URL shows the default face. Setup uses direct server calls signed with
 * each user's session, and TestSupport.login switches users so each screen built afterwards sees
 * the new user.
 */
package com.torvarex.genredohouse.social;

import static com.torvarex.genredohouse.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.torvarex.genredohouse.HomeSteps;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.TestSupport;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.im.ContactsFragment;
import com.torvarex.genredohouse.activity.todo.TodoFriendApplyFragment;
import com.torvarex.genredohouse.activity.user.ApplyToFriendActivity;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.im.IMHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.rong.imkit.RongIM;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	@Test
	public void anAcceptedRequestMakesContactsWhoCanChatAsWithCustomerService() throws Exception {
		// A fresh server keeps the expected counts (two requests, one contact) independent of
		// earlier tests.
		TestSupport.freshServer();
		String a = TestSupport.newUser("13400000001", "secret1", "阿青");
		String b = TestSupport.newUser("13400000002", "secret2", "小北");
		// The third user sends its own request to b first, so b's to-do list holds two rows and
		// both the decline and the accept buttons can be exercised.
		TestSupport.newUser("13400000003", "secret3", "老西");
		SocialSteps.callAs(TestSupport.session("13400000003", "secret3"), "11006",
				new JSONObject().put("friend_id", b).put("content", "你好"));

		TestSupport.login("13400000001", "secret1");
		// These are the extras the apply screen is opened with; the empty face string stands for a
		// friend shown without an image.
		Intent ask = new Intent().putExtra("friend_id", b).putExtra("friend_name", "小北").putExtra("friend_face", "");
		ApplyToFriendActivity apply = Robolectric.buildActivity(ApplyToFriendActivity.class, ask).setup().get();
		((EditText) apply.findViewById(R.id.apply_to_friend_content)).setText("一起旅行吧");
		apply.findViewById(R.id.apply_to_friend_send).performClick();
		// The screen finishes itself once the send completes, so waiting on isFinishing makes sure
		// the toast checked next comes from that reply.
		waitFor("the request", apply::isFinishing);
		assertEquals("申请已发出，等待对方同意", ShadowToast.getTextOfLatestToast());

		TestSupport.login("13400000002", "secret2");
		MainContentActivity main = SocialSteps.openMain().get();
		// Each tap idles the main looper before the next lookup, so the nested friend-apply page
		// exists before its list is searched.
		SocialSteps.tap(main, R.id.tab_ll_4, R.id.friendapply_layout);
		ListView requests = SocialSteps.list(SocialSteps.page(main.getSupportFragmentManager(), TodoFriendApplyFragment.class), R.id.listview);
		waitFor("the requests", () -> requests.getAdapter().getCount() == 2);
		// The decline is expected to leave the row in state "3" and the accept in state "2"; each
		// call waits for its own state before the next runs.
		answer(requests, "老西", R.id.todo_item_deal_no, "3");
		answer(requests, "阿青", R.id.todo_item_dealwith, "2");

		SocialSteps.tap(main, R.id.tab_ll_3, R.id.contacts_layout);
		ContactsFragment page = SocialSteps.page(main.getSupportFragmentManager(), ContactsFragment.class);
		ListView contacts = (ListView) page.getView().findViewById(R.id.contact_list);
		page.onRefresh(); // pulled down: the page was first loaded with the to-do tab, before the answer
		waitFor("the contacts", () -> contacts.getAdapter().getCount() == 1);
		View imMark = main.findViewById(R.id.tab3_mark), chatsMark = main.findViewById(R.id.session_record_mark);
		// The chats mark is asserted hidden before any delivery, so seeing it visible afterwards
		// proves the delivered message raised it.
		assertEquals(View.INVISIBLE, chatsMark.getVisibility());
		RongIM.deliver(a, "在吗？");
		waitFor("the unread marks", () -> imMark.getVisibility() == View.VISIBLE && chatsMark.getVisibility() == View.VISIBLE);
		// Opening the contact must clear the unread count to zero; this is checked before the
		// started chat intent is read.
		contacts.performItemClick(null, 0, 0);
		assertEquals(0, IMHelper.share().getUnreadNum());
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(RongIM.ACTION_CONVERSATION, chat.getAction());
		assertEquals(a, chat.getStringExtra("target_id"));
		assertEquals("阿青", chat.getStringExtra("title"));

		SocialSteps.tap(main, R.id.session_record_layout);
		main.findViewById(R.id.service_connect).performClick();
		assertEquals("CUSTOMER_SERVICE", shadowOf(main).getNextStartedActivity().getStringExtra("conversation_type"));
		// Reading a's friends directly from the server confirms that the accept was stored for
		// both sides and not only shown on b's screen.
		JSONObject ofA = SocialSteps.callAs(TestSupport.session("13400000001", "secret1"), "11010", new JSONObject());
		assertEquals(b, ofA.getJSONArray("result").getJSONObject(0).getString("friend_id"));
	}

	@Test
	public void aContactWithoutAFaceShowsTheDefaultFaceInARecycledRow() throws Exception {
		TestSupport.freshServer();
		String me = TestSupport.newUser("13400000011", "secret1", "阿青");
		TestSupport.newUser("13400000012", "secret2", "小北");
		TestSupport.newUser("13400000013", "secret3", "老西");
		JSONObject north = TestSupport.session("13400000012", "secret2");
		Store.putImage("/north_face.png", HomeSteps.png(), "image/png");
		// Only 小北 gets a face URL, pointing at a PNG put in the stub store; 老西 keeps none, which
		// sets up the recycled-row case.
		SocialSteps.callAs(north, "11003", new JSONObject().put("face_url", "/north_face.png"));
		for (JSONObject other : new JSONObject[] {north, TestSupport.session("13400000013", "secret3")}) {
			// Each other user sends a request, and me accepts it directly with state "2" using the
			// req_id from the reply, so both become contacts without the to-do UI.
			JSONObject ask = SocialSteps.callAs(other, "11006", new JSONObject().put("friend_id", me).put("content", "你好"));
			SocialSteps.callAs(TestSupport.session("13400000011", "secret1"), "11007", new JSONObject()
					.put("req_id", ask.getJSONArray("result").getJSONObject(0).getString("req_id")).put("state", "2"));
		}

		TestSupport.login("13400000011", "secret1");
		MainContentActivity main = SocialSteps.openMain().get();
		SocialSteps.tap(main, R.id.tab_ll_2, R.id.contacts_layout); // the IM tab's pages are made beside discovery
		ListView contacts = (ListView) SocialSteps.page(main.getSupportFragmentManager(), ContactsFragment.class).getView().findViewById(R.id.contact_list);
		waitFor("the contacts", () -> contacts.getAdapter().getCount() == 2);
		// Row order is not assumed. If 小北 is row 0, withFace is 0 and the recycled row goes to row
		// 1. If 老西 is row 0, withFace is 1 and 1 - withFace is 0.
		int withFace = "小北".equals(((DataRow) contacts.getAdapter().getItem(0)).getString("friend_name")) ? 0 : 1;
		View row = contacts.getAdapter().getView(withFace, null, contacts);
		View face = row.findViewById(R.id.friend_face);
		waitFor("小北's face", () -> "".equals(face.getTag()));
		contacts.getAdapter().getView(1 - withFace, row, contacts); // the row scrolled on to 老西
		// The same face view, now bound to 老西, must carry the default drawable as its tag; any
		// leftover state from 小北's row would fail here.
		assertEquals(R.drawable.face_default, face.getTag());
	}

	/** Taps the answer button on the request from that user and waits until the list shows the new state. */
	private static void answer(ListView requests, String from, int button, String state) {
		// The row is located by sender name rather than position, so the order the server returns
		// does not matter.
		int row = find(requests, from);
		View shown = requests.getAdapter().getView(row, null, requests);
		// Asserting the button is visible makes an already-answered request fail here instead of
		// silently clicking a hidden view.
		assertEquals(View.VISIBLE, shown.findViewById(button).getVisibility());
		shown.findViewById(button).performClick();
		// The row is looked up again on every poll, so the check still finds the right request if
		// the list is reloaded in a different order.
		waitFor("the answer", () -> state.equals(((DataRow) requests.getAdapter().getItem(find(requests, from))).getString("state")));
	}

	/**
	 * This is a linear scan on user_name. When no row matches, it throws an AssertionError naming
	 * the sender, which fails the test.
	 */
	private static int find(ListView requests, String from) {
		for (int i = 0; i < requests.getAdapter().getCount(); i++) {
			if (from.equals(((DataRow) requests.getAdapter().getItem(i)).getString("user_name"))) return i;
		}
		throw new AssertionError("no request from " + from);
	}
}
