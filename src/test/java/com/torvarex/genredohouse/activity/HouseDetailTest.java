/*
 * Drives a home's detail screen, its comments screen and its photo viewer as a user would, and
 * checks both what they show and what reaches the stub server. setUp builds the same starting data
 * for every test: two accounts with homes, extra photos on one home, and a third account without a
 * home that the tests log in as. The tests seed data with direct calls to the server, open screens
 * through Robolectric, and use waitFor whenever a reply arrives off the main thread. failOnce
 * swaps one server handler for a single failing call, to cover the error path and the retry.
 */
package com.torvarex.genredohouse.activity;

import static com.torvarex.genredohouse.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.torvarex.genredohouse.HomeSteps;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.TestSupport;
import com.torvarex.genredohouse.activity.discovery.Topic1Activity;
import com.torvarex.genredohouse.activity.user.ApplySendActivity;
import com.torvarex.genredohouse.activity.user.MyLovesActivity;
import com.torvarex.genredohouse.base.LocalHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 20-23: a home's detail, favourites, comments and replies, the photo viewer and an admin's delete. */
@RunWith(RobolectricTestRunner.class)
public class HouseDetailTest {
	/**
	 * User ids of the logged-in account and the two home owners, plus the id of the seaside home;
	 * setUp fills them again before each test.
	 */
	private String me, sea, hill, seaHouse;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshServer();
		// Sea's home is placed slightly north-east of hill's (36.07, 120.39 against 36.06,
		// 120.37), which is why hill later appears as sea's one nearby home.
		sea = HomeSteps.userWithHome("13700000001", "阿海", "旅行做客", 36.0700, 120.3900, "靠近海边");
		hill = HomeSteps.userWithHome("13700000002", "阿山", "交换居住", 36.0600, 120.3700, "安静舒适");
		// Photo uploads need sea's current session key, so it is read from a fresh login row.
		String seaSec = TestSupport.session("13700000001", "pw").getString("sec");
		HomeSteps.photo(sea, seaSec, "1");
		HomeSteps.photo(sea, seaSec, "2");
		// The first row returned for sea's user_id carries the house id that the photo viewer and
		// the notifications are later checked against.
		seaHouse = call("10003", new JSONObject().put("user_id", sea)).getJSONObject(0).getString("house_id");
		me = TestSupport.newUser("13700000003", "pw", "阿青");
	}

	/**
	 * The loves list is expected to show two entries: sea, favourited on screen, first, then hill,
	 * favourited directly before login.
	 */
	@Test
	public void theDetailShowsTheHomeAndItCanBeFavourited() throws Exception {
		// A favourite made elsewhere comes with the login.
		call("10010", new JSONObject().put("user_id", me).put("sec", TestSupport.session("13700000003", "pw").getString("sec"))
				.put("target_user_id", hill).put("is_add", "1"));
		TestSupport.login("13700000003", "pw");
		// The favourite made by direct call only reaches the app through the login, so this waits
		// for the local list to contain hill before going on.
		waitFor("favourites", () -> LocalHelper.share().alreadyConcern(hill));
		// A home that can't be loaded (a user with none): a tap on add-friend does nothing.
		String none = TestSupport.newUser("13700000004", "pw", "阿北");
		// An account with no home makes the detail load fail; the toast prefix reads as "details
		// failed to load".
		Activity noHome = Robolectric.buildActivity(HouseDetailActivity.class,
				new Intent().putExtra("data", new HashMap<>(Map.of("user_id", none)))).setup().get();
		waitFor("the failed detail", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("详情加载没有成功"));
		// Earlier starts are cleared so that a null next activity shows the add-friend tap itself
		// started nothing.
		shadowOf(noHome).clearNextStartedActivities();
		noHome.findViewById(R.id.house_detail_apply_friend).performClick();
		assertNull(shadowOf(noHome).getNextStartedActivity());
		Activity detail = openSeaFromTopicList();
		// Title, city, deposit and culture all come from the home made in setUp, so these strings
		// follow from that data.
		assertEquals("阿海的家", text(detail, R.id.detail_title_text));
		assertEquals("青岛市 - 市南区", text(detail, R.id.detail_tag_city));
		assertEquals("500元", text(detail, R.id.detail_tag_bzj));
		assertEquals("靠近海边", text(detail, R.id.detail_tag_culture));
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.detail_family_keyword_layout)).getChildCount());
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.detail_house_equipment_layout)).getChildCount());
		ViewGroup nearby = (ViewGroup) detail.findViewById(R.id.house_detail_nearby_layout);
		// Only hill's home counts as nearby; sea's own home is not listed.
		assertEquals(1, nearby.getChildCount());
		assertEquals("阿山", text(nearby, R.id.detail_nearby_item_name));
		// The map is centred on sea's home, so its latitude is 36.07.
		assertEquals(36.07, ((MapView) detail.findViewById(R.id.house_detail_map)).getMap().getMapStatus().target.latitude, 1e-9);
		// Three photos are expected: two uploaded in setUp plus the one the home starts with.
		waitFor("photos", () -> ((ViewGroup) detail.findViewById(R.id.detail_ll_1)).getChildCount() == 3);
		detail.findViewById(R.id.detail_houseimg).performClick();
		assertEquals(seaHouse, shadowOf(detail).getNextStartedActivity().getStringExtra("house_id"));

		detail.findViewById(R.id.house_detail_apply_beguest).performClick();
		assertEquals(ApplySendActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		detail.findViewById(R.id.house_detail_apply_friend).performClick();
		assertEquals("阿海", shadowOf(detail).getNextStartedActivity().getStringExtra("friend_name"));

		detail.findViewById(R.id.detail_concern_layout).performClick();
		// The first tap adds the favourite and the counter goes from 0 to 1; the second tap below
		// removes it and the counter goes back to 0.
		waitFor("favourited", () -> "该房子已添加至您的收藏列表".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", text(detail, R.id.detail_concern_count));
		Activity loves = Robolectric.buildActivity(MyLovesActivity.class).setup().get();
		ListView list = (ListView) loves.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("阿海", text(list.getAdapter().getView(0, null, list), R.id.recommend_username));
		assertEquals("阿山", text(list.getAdapter().getView(1, null, list), R.id.recommend_username));

		detail.findViewById(R.id.detail_concern_layout).performClick();
		waitFor("unfavourited", () -> "该房子已从您的收藏列表移除".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", text(detail, R.id.detail_concern_count));
		// After the removal, only the favourite on hill made before login is left on the server.
		assertEquals(1, call("10009", new JSONObject().put("user_id", me).put("sec", LocalHelper.share().user.getData().sec)).length());
	}

	@Test
	public void commentsPageAndTakeACommentAndAReply() throws Exception {
		// Fifteen comments by hill on sea's home; they are later listed newest first, so "第14条"
		// leads.
		String hillSec = TestSupport.session("13700000002", "pw").getString("sec");
		for (int i = 0; i < 15; i++) {
			call("11020", new JSONObject().put("user_id", hill).put("sec", hillSec).put("target_user_id", sea).put("content", "第" + i + "条"));
		}
		TestSupport.login("13700000003", "pw");
		Activity detail = openSeaFromTopicList();
		// The detail screen's comment button shows the total count in brackets once the count has
		// loaded.
		waitFor("comment count", () -> "评论(15)".equals(text(detail, R.id.house_detail_comment)));
		detail.findViewById(R.id.house_detail_comment).performClick();
		Activity comments = Robolectric.buildActivity(HouseDetailCommentActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		ListView list = (ListView) comments.findViewById(R.id.listview);
		waitFor("comments", () -> list.getAdapter().getCount() == 15);
		assertEquals("第14条", text(list.getAdapter().getView(0, null, list), R.id.house_detail_comment_item_content));

		((EditText) comments.findViewById(R.id.house_detail_comment_contents)).setText("很喜欢你家");
		comments.findViewById(R.id.house_detail_comment_add_comment).performClick();
		// A new comment goes to the top of the list, so the test waits for row 0 to hold its text.
		waitFor("my comment", () -> list.getAdapter().getCount() > 0 && "很喜欢你家".equals(content(list, 0)));
		// Tapping row 1 (hill's newest comment, now below the new one) turns the next post into a
		// reply, marked "@阿山".
		list.performItemClick(null, 1, 1);
		assertEquals("@阿山", text(comments, R.id.house_detail_comment_resp));
		((EditText) comments.findViewById(R.id.house_detail_comment_contents)).setText("谢谢");
		comments.findViewById(R.id.house_detail_comment_add_comment).performClick();
		waitFor("my reply", () -> list.getAdapter().getCount() > 0 && "回复 阿山： 谢谢".equals(content(list, 0)));
		// Must be set before the scroll, so that the first page-2 request fails and the second one
		// succeeds.
		failOnce("10004"); // page 2 fails once, then comes on the next scroll
		HomeSteps.scrollToEnd(list, (AbsListView.OnScrollListener) comments);
		waitFor("the failed page", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("房屋评论列表加载失败"));
		HomeSteps.scrollToEnd(list, (AbsListView.OnScrollListener) comments);
		// 17 = the 15 seeded comments plus the comment and the reply; the first page stops at 15
		// and page 2 brings the other 2.
		waitFor("page 2", () -> list.getAdapter().getCount() == 17);

		// The owner is told of both, and finds them among the comments on the home.
		JSONArray told = call("11028", new JSONObject().put("user_id", sea).put("sec", TestSupport.session("13700000001", "pw").getString("sec")));
		// The owner gets one notification for each of the 17 comments, newest first, so row 0 is
		// the reply.
		assertEquals(17, told.length());
		assertEquals("阿青在您的家回复了阿山：谢谢", told.getJSONObject(0).getString("msg_content"));
		assertEquals(seaHouse, told.getJSONObject(0).getString("msg_target_id"));
		Activity mine = Robolectric.buildActivity(HouseDetailCommentActivity.class,
				new Intent().putExtra("user_id", sea).putExtra("MyComments", true)).setup().get();
		ListView mineList = (ListView) mine.findViewById(R.id.listview);
		// In the owner's own view the first page again holds 15 of the 17, and the box for posting
		// comments is hidden.
		waitFor("my home's comments", () -> mineList.getAdapter().getCount() == 15);
		assertEquals("回复 阿山： 谢谢", content(mineList, 0));
		assertEquals(View.GONE, mine.findViewById(R.id.house_detail_comment_brl).getVisibility());
	}

	@Test
	public void thePhotoViewerPagesAndAnAdminDeletes() throws Exception {
		Intent photos = new Intent().putExtra("house_id", seaHouse);
		TestSupport.login("13700000003", "pw");
		Activity viewer = openViewerAtPhoto2(photos);
		// For an ordinary user the delete button is hidden; only the admin login below shows it.
		assertEquals(View.GONE, viewer.findViewById(R.id.img_view_del).getVisibility());

		TestSupport.login("admin", "admin123");
		Activity admin = openViewerAtPhoto2(photos);
		admin.findViewById(R.id.img_view_del).performClick();
		waitFor("deleted", () -> "删除图片成功".equals(ShadowToast.getTextOfLatestToast()));
		// Deleting photo 2 of 3 (title "1") leaves two; the pager then stays on index 1, which is
		// now the former third photo, so it reads "2/2".
		assertEquals("2/2", text(admin, R.id.pageNumText));
		assertEquals(2, ((ViewPager) admin.findViewById(R.id.activity_img_pager)).getAdapter().getCount());
		JSONArray left = call("10005", new JSONObject().put("house_id", seaHouse));
		assertEquals(2, left.length());
		assertEquals("0", left.getJSONObject(0).getString("img_title"));
		assertEquals("2", left.getJSONObject(1).getString("img_title"));
	}

	/**
	 * Opens the viewer on the home's three photos and moves to the second one, which is the photo
	 * the admin test deletes.
	 */
	private static Activity openViewerAtPhoto2(Intent photos) {
		Activity viewer = Robolectric.buildActivity(ImageListAct.class, photos).setup().get();
		waitFor("photos", () -> "1/3".equals(text(viewer, R.id.pageNumText)));
		((ViewPager) viewer.findViewById(R.id.activity_img_pager)).setCurrentItem(1);
		assertEquals("2/3", text(viewer, R.id.pageNumText));
		return viewer;
	}

	/** The stand-in answers func once with a failure, then as before. */
	private static void failOnce(String func) {
		// The current handler is kept so the failing one can put it back.
		StubServer.Func real = StubServer.func(func);
		StubServer.register(func, req -> {
			// It is re-registered before the throw, because the throw ends the handler; without
			// this step every later call would fail too.
			StubServer.register(func, real);
			throw new StubServer.Fail("网络不通");
		});
	}

	private static String content(ListView list, int i) {
		return text(list.getAdapter().getView(i, null, list), R.id.house_detail_comment_item_content);
	}

	/** The travelling hosts' list (which fetches the homes), then a tap on the seaside home. */
	private Activity openSeaFromTopicList() {
		// The topic list fetches homes from the server; the test waits for exactly one row and
		// taps it to open sea's home.
		Topic1Activity topic = Robolectric.buildActivity(Topic1Activity.class).setup().get();
		ListView list = (ListView) topic.findViewById(R.id.listview);
		waitFor("homes", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		Activity detail = Robolectric.buildActivity(HouseDetailActivity.class, shadowOf(topic).getNextStartedActivity()).setup().get();
		// The greeting only appears once the detail reply has been applied, so it marks the point
		// where the screen is filled.
		waitFor("detail", () -> text(detail, R.id.detail_tag_name).startsWith("Hi，我是 阿海"));
		return detail;
	}

	private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

	/**
	 * Returns just the "result" array of a direct call, which is where every seeding and checking
	 * call here reads its rows.
	 */
	private static JSONArray call(String func, JSONObject data) throws Exception {
		return TestSupport.call(func, data).getJSONArray("result");
	}
}
