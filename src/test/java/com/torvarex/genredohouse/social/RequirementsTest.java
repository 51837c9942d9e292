/*
 * Covers requirements end to end: posting from the add screen with a photo and finding it by
 * search, commenting and replying on the detail screen, and a second main screen loading the feed
 * on its own. It also checks that a row and a sent requirement use the typed from-place rather
 * than the located city. setUp gives each test a fresh server with two users; other content is
 * created by direct calls. Screens are built with Robolectric, often from intents the app started.
 * The helpers fill, send, openDetail and comment wrap the form steps. located writes a city to the
 * local user location so 青岛市 can be told apart from the typed 杭州市.
 */
package com.torvarex.genredohouse.social;

import static com.torvarex.genredohouse.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.TestSupport;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.recommend.AddDynamicActivity;
import com.torvarex.genredohouse.activity.recommend.AddRequirementActivity;
import com.torvarex.genredohouse.activity.recommend.ReqDetailActivity;
import com.torvarex.genredohouse.activity.recommend.ReqFragment;
import com.torvarex.genredohouse.activity.recommend.ReqItemAdapter;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.activity.user.MyDynamicsActivity;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.dataManage.UserData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class RequirementsTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshServer();
		TestSupport.newUser("13700000001", "secret1", "阿青");
		TestSupport.newUser("13700000002", "secret2", "小北");
	}

	@Test
	public void aRequirementIsPostedShownAndFoundBySearch() throws Exception {
		// 小北 posts one requirement, so the feed starts at a count of 1 and the one posted below
		// brings it to 2.
		SocialSteps.callAs(TestSupport.session("13700000002", "secret2"), "10027", new JSONObject().put("type", "2")
				.put("content", "出租一间朝南卧室").put("from_place", "北京市").put("to_place", "东城区").put("img", ""));
		TestSupport.login("13700000001", "secret1");
		ActivityController<MainContentActivity> screen = SocialSteps.openMain();
		MainContentActivity main = screen.get();
		main.findViewById(R.id.tv_tab_0).performClick();
		ReqFragment reqs = SocialSteps.page(main.getSupportFragmentManager(), ReqFragment.class);
		ListView feed = SocialSteps.list(reqs, R.id.listview);
		waitFor("the feed", () -> feed.getAdapter().getCount() == 1);

		main.findViewById(R.id.recommend_camera).performClick();
		AddRequirementActivity add = Robolectric.buildActivity(AddRequirementActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		fill(add, "想找三亚海边的房间");
		SocialSteps.addPhoto(add);
		// A long press on the photo asks to delete it and opens no viewer.
		View photo = ((LinearLayout) ((LinearLayout) add.findViewById(R.id.dynamic_publish_img)).getChildAt(0)).getChildAt(0);
		// Earlier started intents are cleared so the null check below sees only what the long
		// press started.
		shadowOf(add).clearNextStartedActivities();
		// The press goes down at time 0 and up at time 1000, with a one-second idle between, so it
		// is held long enough to count as a long press.
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(add).getNextStartedActivity());
		// The delete prompt is dismissed without deleting, so the photo is still attached when the
		// requirement is sent.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		send(add);
		// Published, the draft is gone: a dynamic opened next starts empty.
		MyDynamicsActivity mine = Robolectric.buildActivity(MyDynamicsActivity.class).setup().get();
		mine.findViewById(R.id.my_recommend_camera).performClick();
		AddDynamicActivity next = Robolectric.buildActivity(AddDynamicActivity.class,
				shadowOf(mine).getNextStartedActivity()).setup().get();
		assertEquals("", ((EditText) next.findViewById(R.id.dynamic_publish_content)).getText().toString());
		// Pausing and resuming the main screen makes the feed load again, which brings in the
		// requirement just sent.
		screen.pause().resume();
		waitFor("the new requirement", () -> feed.getAdapter().getCount() == 2);

		((EditText) reqs.getView().findViewById(R.id.req_search_keyword)).setText("三亚");
		reqs.getView().findViewById(R.id.req_search_search).performClick();
		assertEquals(1, feed.getAdapter().getCount());
		View row = feed.getAdapter().getView(0, null, feed);
		assertEquals("想找三亚海边的房间", ((TextView) row.findViewById(R.id.dynamic_item_content)).getText().toString());
		// The image view is visible because the requirement was sent with the photo uploaded by
		// addPhoto.
		assertEquals(View.VISIBLE, row.findViewById(R.id.dynamic_item_image).getVisibility());
	}

	@Test
	public void commentsAndRepliesShowOnTheRequirement() throws Exception {
		JSONObject a = TestSupport.session("13700000001", "secret1");
		// The detail screen receives this row as its "data" extra, carrying only the sub_id and
		// the owner's user_id.
		DataRow req = new DataRow();
		req.set("sub_id", SocialSteps.callAs(a, "10027", new JSONObject().put("type", "1").put("content", "求住")
				.put("img", "")).getJSONArray("result").getJSONObject(0).getString("sub_id"));
		req.set("user_id", a.getString("user_id"));

		TestSupport.login("13700000002", "secret2");
		// 小北 comments first, so the owner's list shows one comment.
		comment(openDetail(req), "我家有空房", 1);
		TestSupport.login("13700000001", "secret1");
		ReqDetailActivity detail = openDetail(req);
		ListView list = (ListView) detail.findViewById(R.id.listview);
		waitFor("the comments", () -> list.getAdapter().getCount() == 1);
		// Clicking the first comment before sending makes the next comment a reply to 小北, shown
		// with the "回复 小北：" prefix.
		list.performItemClick(null, 0, 0);
		comment(detail, "太好了", 2);
		View reply = list.getAdapter().getView(0, null, list);
		assertEquals("回复 小北： 太好了", ((TextView) reply.findViewById(R.id.dynamic_comment_item_content)).getText().toString());

		// A pull empties the list at once, then the comments come back.
		detail.onRefresh();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.empty_text).getVisibility());
		waitFor("the reload", () -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void aSecondMainScreenShowsTheFeedOnItsOwnPage() throws Exception {
		JSONObject b = TestSupport.session("13700000002", "secret2");
		SocialSteps.callAs(b, "10027", new JSONObject().put("type", "1").put("content", "求住一").put("img", ""));
		TestSupport.login("13700000001", "secret1");
		// Each call builds a separate MainContentActivity, so the second feed must load 求住二 itself
		// rather than reuse the first screen's rows.
		ListView feed = SocialSteps.feedOnNewMain(R.id.tv_tab_0, ReqFragment.class);
		waitFor("the first feed", () -> "求住一".equals(SocialSteps.top(feed)));

		SocialSteps.callAs(b, "10027", new JSONObject().put("type", "1").put("content", "求住二").put("img", ""));
		ListView feed2 = SocialSteps.feedOnNewMain(R.id.tv_tab_0, ReqFragment.class);
		waitFor("the second feed", () -> "求住二".equals(SocialSteps.top(feed2)));
	}

	@Test
	public void aRowShowsItsOwnFromPlaceNotTheViewersCity() {
		// The viewer's located city is set to 青岛市 so it differs from the row's own from_place.
		located("青岛市");
		DataRow row = new DataRow();
		row.set("type", "1");
		row.set("from_place", "杭州市");
		row.set("to_place", "三亚市");
		List<DataRow> rows = new ArrayList<DataRow>();
		rows.add(row);
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// The adapter is used directly in a plain activity, so only the row binding is under test.
		View shown = new ReqItemAdapter(act, rows).getView(0, null, new ListView(act));
		assertEquals("杭州市", ((TextView) shown.findViewById(R.id.dynamic_item_from_place)).getText().toString());
	}

	@Test
	public void theTypedFromPlaceIsSent() {
		TestSupport.login("13700000001", "secret1");
		located("青岛市");
		AddRequirementActivity add = Robolectric.buildActivity(AddRequirementActivity.class).setup().get();
		fill(add, "求住三亚");
		send(add);
		// The first stored requirement must carry the typed 杭州市, not the located 青岛市.
		assertEquals("杭州市", Store.table("user_req").get(0).str("from_place"));
	}

	private static void located(String city) {
		DataRow fix = new DataRow();
		// Only the located-city key is set on the row before it is passed to the local user's
		// location update.
		fix.set(UserData.KLOCATE_CITY, city);
		LocalHelper.share().user.updateUserLocation(fix);
	}

	/** Type 找房间, from 杭州市 to 三亚市, the text. */
	private static void fill(AddRequirementActivity add, String text) {
		add.findViewById(R.id.dynamic_publish_type).performClick();
		((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comp_single_choose_listview))
				.performItemClick(null, 0, 0);
		((EditText) add.findViewById(R.id.dynamic_publish_from)).setText("杭州市");
		((EditText) add.findViewById(R.id.dynamic_publish_to)).setText("三亚市");
		((EditText) add.findViewById(R.id.dynamic_publish_content)).setText(text);
	}

	private static void send(AddRequirementActivity add) {
		add.findViewById(R.id.dynamic_publish_send).performClick();
		// The add screen finishes itself after the send completes, so waiting on isFinishing waits
		// for the server reply.
		waitFor("the requirement", add::isFinishing);
	}

	private static ReqDetailActivity openDetail(DataRow req) {
		return Robolectric.buildActivity(ReqDetailActivity.class, new Intent().putExtra("data", req)).setup().get();
	}

	/**
	 * shown is the expected total count after the comment, not an increment; for example, it is 2
	 * after a reply added to one existing comment.
	 */
	private static void comment(ReqDetailActivity detail, String text, int shown) {
		ListView list = (ListView) detail.findViewById(R.id.listview);
		((EditText) detail.findViewById(R.id.dynamic_detail_contents)).setText(text);
		detail.findViewById(R.id.dynamic_detail_add_comment).performClick();
		waitFor("the comment", () -> list.getAdapter().getCount() == shown);
	}
}
