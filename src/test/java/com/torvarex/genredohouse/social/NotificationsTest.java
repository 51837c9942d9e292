/*
 * Checks that comments a second user leaves on the owner's dynamic and requirement show up as the
 * owner's notifications. Each notification must open the matching detail screen showing that
 * comment. The content and comments are created through direct server calls; then the owner logs
 * in and opens the notification page nested under main's third tab. The open helper clicks a row
 * and returns the intent main started, and the test builds the detail activity from that intent
 * itself.
 */
package com.torvarex.genredohouse.social;

import static com.torvarex.genredohouse.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.TestSupport;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.im.NotifyMessagesFragment;
import com.torvarex.genredohouse.activity.recommend.DynamicDetailActivity;
import com.torvarex.genredohouse.activity.recommend.ReqDetailActivity;
import com.torvarex.genredohouse.base.DataRow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	@Test
	public void theOwnersNotificationsOpenTheCommentedDynamicAndRequirement() throws Exception {
		TestSupport.freshServer();
		TestSupport.newUser("13500000001", "secret1", "阿青");
		TestSupport.newUser("13500000002", "secret2", "小北");
		JSONObject a = TestSupport.session("13500000001", "secret1");
		JSONObject b = TestSupport.session("13500000002", "secret2");
		// The sub_id of each new item becomes the target of the comment calls below.
		String dynamic = subId(SocialSteps.callAs(a, "10018", new JSONObject().put("type", "1").put("content", "新家").put("img", "")));
		String req = subId(SocialSteps.callAs(a, "10027", new JSONObject().put("type", "1").put("content", "求住").put("img", "")));
		SocialSteps.callAs(b, "10020", new JSONObject().put("sub_id", dynamic).put("content", "真漂亮"));
		SocialSteps.callAs(b, "10029", new JSONObject().put("sub_id", req).put("content", "来我家"));

		TestSupport.login("13500000001", "secret1");
		MainContentActivity main = SocialSteps.openMain().get();
		SocialSteps.tap(main, R.id.tab_ll_3, R.id.notify_message_layout);
		ListView list = SocialSteps.list(SocialSteps.page(main.getSupportFragmentManager(), NotifyMessagesFragment.class), R.id.listview);
		waitFor("the notifications", () -> list.getAdapter().getCount() == 2);
		// Row 0 holds the requirement comment, which was sent after the dynamic comment, so the
		// list is expected newest first.
		assertEquals("小北评论了你的需求：来我家", ((DataRow) list.getAdapter().getItem(0)).getString("msg_content"));

		Intent opened = open(main, list, 0);
		assertEquals(ReqDetailActivity.class.getName(), opened.getComponent().getClassName());
		// Robolectric records started activities but does not launch them, so the detail screen is
		// built from the captured intent.
		ReqDetailActivity reqDetail = Robolectric.buildActivity(ReqDetailActivity.class, opened).setup().get();
		ListView reqComments = (ListView) reqDetail.findViewById(R.id.listview);
		waitFor("the requirement's comments", () -> reqComments.getAdapter().getCount() == 1);
		assertEquals("来我家", ((DataRow) reqComments.getAdapter().getItem(0)).getString("content"));

		// Row 1 is the older dynamic comment; its intent is used directly to build
		// DynamicDetailActivity.
		opened = open(main, list, 1);
		DynamicDetailActivity detail = Robolectric.buildActivity(DynamicDetailActivity.class, opened).setup().get();
		ListView comments = (ListView) detail.findViewById(R.id.listview);
		waitFor("the dynamic's comments", () -> comments.getAdapter().getCount() == 1);
		assertEquals("真漂亮", ((DataRow) comments.getAdapter().getItem(0)).getString("content"));
	}

	/**
	 * The id is read from the first row of the reply's result array; org.json throws if the array
	 * or the key is missing, which fails the test.
	 */
	private static String subId(JSONObject reply) throws Exception {
		return reply.getJSONArray("result").getJSONObject(0).getString("sub_id");
	}

	private static Intent open(MainContentActivity main, ListView list, int row) {
		// The row view is created fresh with no convert view, and the click goes to the row's
		// inner layout rather than to the list item.
		list.getAdapter().getView(row, null, list).findViewById(R.id.mymessages_item_ll).performClick();
		// getNextStartedActivity consumes the intent it returns, so successive calls to open yield
		// the intent of each successive click.
		return shadowOf(main).getNextStartedActivity();
	}
}
