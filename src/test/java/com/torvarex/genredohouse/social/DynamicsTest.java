/*
 * Runs the dynamics feed end to end against the stub server with two users, plus an admin account
 * in one test. Posts are made either through the app's add screen or directly through
 * SocialSteps.callAs with a session from TestSupport.session. The tests then check the feed, the
 * detail screen with comments and replies, the own and per-user lists, deletion by the admin, and
 * paging. Started screens are built by hand from the intents caught by Robolectric. Server
 * handlers are swapped through StubServer.register to force a failed page and a page that never
 * arrives.
 */
package com.torvarex.genredohouse.social;

import static com.torvarex.genredohouse.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.HomeSteps;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.TestSupport;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.recommend.AddDynamicActivity;
import com.torvarex.genredohouse.activity.recommend.DynamicDetailActivity;
import com.torvarex.genredohouse.activity.recommend.DynamicFragment;
import com.torvarex.genredohouse.activity.user.MyDynamicsActivity;
import com.torvarex.genredohouse.activity.user.UserDynamicsActivity;
import com.torvarex.genredohouse.base.DataRow;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DynamicsTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshServer();
		TestSupport.newUser("13900000001", "secret1", "阿青");
		TestSupport.newUser("13900000002", "secret2", "小北");
	}

	@Test
	public void aPostWithAPhotoShowsInTheFeedAndMyDynamics() throws Exception {
		TestSupport.login("13900000001", "secret1");
		// openMain returns the controller, so the test can pause and resume the screen later.
		ActivityController<MainContentActivity> screen = SocialSteps.openMain();
		MainContentActivity main = screen.get();
		main.findViewById(R.id.tv_tab_1).performClick();
		main.findViewById(R.id.recommend_camera).performClick();
		AddDynamicActivity add = Robolectric.buildActivity(AddDynamicActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Send with neither text nor photo must only raise a toast, leaving the user_dynamic table
		// empty.
		add.findViewById(R.id.dynamic_publish_send).performClick();
		assertEquals("neither text nor photo", "请填写相关分享内容", ShadowToast.getTextOfLatestToast());
		assertTrue(Store.table("user_dynamic").isEmpty());

		((EditText) add.findViewById(R.id.dynamic_publish_content)).setText("海边的早晨");
		SocialSteps.addPhoto(add);
		add.findViewById(R.id.dynamic_publish_send).performClick();
		waitFor("the post", add::isFinishing);

		// The feed is the list in the DynamicFragment page; pausing and resuming the main screen
		// makes it load again, and the new post must be its only row.
		ListView feed = SocialSteps.list(SocialSteps.page(main.getSupportFragmentManager(), DynamicFragment.class), R.id.listview);
		screen.pause().resume();
		waitFor("the feed", () -> feed.getAdapter().getCount() == 1);
		DataRow row = (DataRow) feed.getAdapter().getItem(0);
		View shown = feed.getAdapter().getView(0, null, feed);
		assertEquals("海边的早晨", ((TextView) shown.findViewById(R.id.dynamic_item_content)).getText().toString());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.dynamic_item_image).getVisibility());
		// The row's img_list names an image held by the stub image host, so the photo was uploaded
		// with the post.
		assertNotNull("the photo is on the image host", Store.image(row.getString("img_list")));
		feed.performItemClick(shown, 0, 0);
		// A tap on the row starts DynamicDetailActivity, which is built from that intent.
		DynamicDetailActivity detail = Robolectric.buildActivity(DynamicDetailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("海边的早晨", ((TextView) detail.findViewById(R.id.dynamic_item_content)).getText().toString());
		assertEquals("阿青", ((TextView) detail.findViewById(R.id.dynamic_item_username)).getText().toString());
		// The signed-in user's own list shows the post as soon as the screen is set up.
		MyDynamicsActivity mine = Robolectric.buildActivity(MyDynamicsActivity.class).setup().get();
		assertEquals(1, ((ListView) mine.findViewById(R.id.listview)).getAdapter().getCount());

		// Published, the draft is gone: the next post starts empty.
		mine.findViewById(R.id.my_recommend_camera).performClick();
		AddDynamicActivity next = Robolectric.buildActivity(AddDynamicActivity.class,
				shadowOf(mine).getNextStartedActivity()).setup().get();
		assertEquals("", ((EditText) next.findViewById(R.id.dynamic_publish_content)).getText().toString());
	}

	@Test
	public void aSecondMainScreenShowsTheFeedOnItsOwnPage() throws Exception {
		// session signs user b in on the server without touching the app, and callAs posts through
		// that session.
		JSONObject b = TestSupport.session("13900000002", "secret2");
		SocialSteps.callAs(b, "10018", new JSONObject().put("type", "1").put("content", "第一条").put("img", ""));
		TestSupport.login("13900000001", "secret1");
		// feedOnNewMain builds a fresh main screen, switches to the given tab and returns its
		// feed, so the second screen must fetch again and show the newer post on top.
		ListView feed = SocialSteps.feedOnNewMain(R.id.tv_tab_1, DynamicFragment.class);
		waitFor("the first feed", () -> "第一条".equals(SocialSteps.top(feed)));

		SocialSteps.callAs(b, "10018", new JSONObject().put("type", "1").put("content", "第二条").put("img", ""));
		ListView feed2 = SocialSteps.feedOnNewMain(R.id.tv_tab_1, DynamicFragment.class);
		waitFor("the second feed", () -> "第二条".equals(SocialSteps.top(feed2)));
	}

	@Test
	public void commentsAndRepliesShowOnTheDynamic() throws Exception {
		JSONObject a = TestSupport.session("13900000001", "secret1");
		// The post is made as user a; its sub_id and owner id form the "data" row the detail
		// screen is opened with.
		String subId = SocialSteps.callAs(a, "10018", new JSONObject().put("type", "1").put("content", "新家")
				.put("img", "")).getJSONArray("result").getJSONObject(0).getString("sub_id");
		DataRow post = new DataRow();
		post.set("sub_id", subId);
		post.set("user_id", a.getString("user_id"));

		TestSupport.login("13900000002", "secret2");
		DynamicDetailActivity detail = openDetail(post);
		// The delete button stays hidden for a viewer who does not own the post.
		assertEquals(View.GONE, detail.findViewById(R.id.dynamic_detail_del).getVisibility());
		comment(detail, "真漂亮", 1);

		TestSupport.login("13900000001", "secret1");
		detail = openDetail(post);
		ListView list = (ListView) detail.findViewById(R.id.listview);
		waitFor("the comments", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		// Tapping a comment aims a reply at its author, so the reply field shows "@" followed by
		// that nickname.
		assertEquals("@小北", ((TextView) detail.findViewById(R.id.dynamic_detail_comment_resp)).getText().toString());
		comment(detail, "谢谢", 2);
		View reply = list.getAdapter().getView(0, null, list);
		// Position 0 holds the reply, which names the replied user before its text.
		assertEquals("回复 小北： 谢谢", ((TextView) reply.findViewById(R.id.dynamic_comment_item_content)).getText().toString());

		// A pull empties the list at once, then the comments come back.
		detail.onRefresh();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.empty_text).getVisibility());
		// The reload must bring back both the comment and the reply.
		waitFor("the reload", () -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void anAdminDeletesADynamicAndAUsersPageListsTheirs() throws Exception {
		JSONObject a = TestSupport.session("13900000001", "secret1");
		SocialSteps.callAs(a, "10018", new JSONObject().put("type", "1").put("content", "第一条").put("img", ""));
		JSONObject second = SocialSteps.callAs(a, "10018", new JSONObject().put("type", "1").put("content", "第二条")
				.put("img", "")).getJSONArray("result").getJSONObject(0);
		SocialSteps.callAs(TestSupport.session("13900000002", "secret2"), "10018",
				new JSONObject().put("type", "1").put("content", "别人的").put("img", ""));
		DataRow post = new DataRow();
		post.set("sub_id", second.getString("sub_id"));
		post.set("user_id", a.getString("user_id"));

		// The admin account deletes another user's post; success shows only as a toast.
		TestSupport.login("admin", "admin123");
		DynamicDetailActivity detail = openDetail(post);
		detail.findViewById(R.id.dynamic_detail_del).performClick();
		waitFor("the delete", () -> "删除成功，请返回刷新分享".equals(ShadowToast.getTextOfLatestToast()));

		Intent open = new Intent().putExtra("user_id", a.getString("user_id"));
		UserDynamicsActivity page = Robolectric.buildActivity(UserDynamicsActivity.class, open).setup().get();
		ListView list = (ListView) page.findViewById(R.id.listview);
		waitFor("the user's dynamics", () -> list.getAdapter().getCount() > 0);
		// The user's page lists only that user's remaining post, neither the deleted one nor the
		// other user's.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("第一条", ((DataRow) list.getAdapter().getItem(0)).getString("content"));
	}

	@Test
	public void aUsersPageLoadsAFailedPageAgainAndClosesItsWaitAtTheEnd() throws Exception {
		JSONObject a = TestSupport.session("13900000001", "secret1");
		// Sixteen posts: one more than the first page of 15, so the second page holds one row.
		for (int i = 0; i < 16; i++)
			SocialSteps.callAs(a, "10018", new JSONObject().put("type", "1").put("content", "第" + i + "条").put("img", ""));
		Intent open = new Intent().putExtra("user_id", a.getString("user_id"));
		UserDynamicsActivity page = Robolectric.buildActivity(UserDynamicsActivity.class, open).setup().get();
		ListView list = (ListView) page.findViewById(R.id.listview);
		waitFor("page 1", () -> list.getAdapter().getCount() == 15);
		// The real handler is saved so the replacements can pass requests on to it.
		StubServer.Func real = StubServer.func("10021");
		boolean[] failed = {false};
		// Fails the first request with a StubServer.Fail and passes every later one to the real
		// handler.
		StubServer.register("10021", req -> {
			if (failed[0]) return real.call(req);
			failed[0] = true;
			throw new StubServer.Fail("服务器忙");
		});
		HomeSteps.scrollToEnd(list, page);
		waitFor("the failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("信息拉取没有成功"));
		// A second scroll must request the same page again and append its one row.
		HomeSteps.scrollToEnd(list, page);
		waitFor("page 2", () -> list.getAdapter().getCount() == 16);

		// Closed while its first page is still loading: the wait dialog goes with it.
		CountDownLatch slow = new CountDownLatch(1);
		// The replacement blocks its calling thread on the latch, so the first page cannot arrive
		// while the screen is alive.
		StubServer.register("10021", req -> {
			slow.await();
			return real.call(req);
		});
		ActivityController<UserDynamicsActivity> again = Robolectric.buildActivity(UserDynamicsActivity.class, open).setup();
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		again.pause().stop().destroy();
		// Destroying the screen must dismiss its wait dialog; the latch is then released so the
		// blocked handler can return.
		assertFalse(wait.isShowing());
		slow.countDown();
	}

	private static DynamicDetailActivity openDetail(DataRow post) {
		Intent open = new Intent().putExtra("data", post);
		// The detail screen reads the post from its "data" extra.
		return Robolectric.buildActivity(DynamicDetailActivity.class, open).setup().get();
	}

	private static void comment(DynamicDetailActivity detail, String text, int shown) {
		ListView list = (ListView) detail.findViewById(R.id.listview);
		((EditText) detail.findViewById(R.id.dynamic_detail_contents)).setText(text);
		detail.findViewById(R.id.dynamic_detail_add_comment).performClick();
		// shown counts every row in the list, comments and replies alike, so the wait ends only
		// when the new one has been added.
		waitFor("the comment", () -> list.getAdapter().getCount() == shown);
	}
}
