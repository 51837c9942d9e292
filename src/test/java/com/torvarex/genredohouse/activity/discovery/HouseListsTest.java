/*
 * Checks that homes created on a fresh stub server appear in the recommended list, the topic
 * lists, the keyword search and the map. setUp seeds seventeen hosts with homes and logs in a
 * separate guest. Each test builds activities with Robolectric and uses waitFor until the
 * asynchronous loads fill their ListViews. It reads rows by drawing them through the adapter with
 * name, and drives paging with HomeSteps.scrollToEnd. Opening a home is checked through the
 * started Intent by userOf, which compares its user id with sea or hill.
 */
package com.torvarex.genredohouse.activity.discovery;

import static com.torvarex.genredohouse.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.torvarex.genredohouse.HomeSteps;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.TestSupport;
import com.torvarex.genredohouse.activity.HouseDetailActivity;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.recommend.CopyOfRecommendFragment;
import com.torvarex.genredohouse.activity.recommend.RecommendSearchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 16-19: the recommended list, the topic lists, the map and the search find homes saved with a cover photo. */
@RunWith(RobolectricTestRunner.class)
public class HouseListsTest {
	/**
	 * User ids returned by HomeSteps.userWithHome for the two hosts whose homes the tests open;
	 * userOf results are compared against them.
	 */
	private String sea, hill;

	@Before
	public void setUp() throws Exception {
		// The counts asserted later (15 on a page, 17 in all, 16 travelling) assume the only homes
		// are the ones made here.
		TestSupport.freshServer();
		// 16 travelling hosts (one by the sea, near this device), one swapping host; all with a cover.
		for (int i = 0; i < 15; i++) HomeSteps.userWithHome("1390000" + (1000 + i), "房东" + i, "旅行做客", 39.9, 116.4, "可以做饭");
		// The only host of the swapping type, so the swapping topic list must hold just this one.
		hill = HomeSteps.userWithHome("13900002001", "阿山", "交换居住", 36.0600, 120.3700, "安静舒适");
		// Made after hill, and the recommended list is expected to show it first, then hill; the
		// refresh step later expects the newest home on top the same way.
		sea = HomeSteps.userWithHome("13900002002", "阿海", "旅行做客", 36.0700, 120.3900, "靠近海边");
		// The guest owns no home and is the logged-in user for every screen the tests open.
		TestSupport.newUser("13900003000", "pw", "阿青");
		TestSupport.login("13900003000", "pw");
	}

	@Test
	public void theRecommendedListRefreshesAndPages() throws Exception {
		MainContentActivity main = Robolectric.buildActivity(MainContentActivity.class).setup().get();
		// The recommended ListView sits inside the main screen's swipe_refresh layout.
		ListView list = (ListView) main.findViewById(R.id.swipe_refresh).findViewById(R.id.listview);
		// Seventeen homes exist but the first page holds 15.
		waitFor("recommended homes", () -> list.getAdapter().getCount() == 15);
		assertEquals("阿海", name(list, 0));
		assertEquals("阿山", name(list, 1));
		// The refresh listener is the recommended page fragment, found among the child fragments
		// of the main screen's fragments; getFragments may return null, hence the check.
		CopyOfRecommendFragment page = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f.getChildFragmentManager().getFragments() != null) {
				for (Fragment c : f.getChildFragmentManager().getFragments()) if (c instanceof CopyOfRecommendFragment) page = (CopyOfRecommendFragment) c;
			}
		}
		// Scrolling to the end loads the last two homes: 15 + 2 = 17.
		HomeSteps.scrollToEnd(list, page);
		assertEquals(17, list.getAdapter().getCount());

		// A home added on the server after the list loaded, so only a reload can show it.
		HomeSteps.userWithHome("13900002003", "阿林", "随便逛逛", 36.08, 120.40, "景观好");
		// onRefresh reloads from the first page, so the new host goes on top and the count drops
		// back to 15 of the 18 homes.
		page.onRefresh();
		waitFor("refreshed", () -> "阿林".equals(name(list, 0)));
		assertEquals(15, list.getAdapter().getCount());

		// A second main screen lists the homes on its own page, refreshed when it opens.
		HomeSteps.userWithHome("13900002004", "阿木", "随便逛逛", 36.09, 120.41, "景观好");
		// A separate main screen must load its own page rather than reuse the first screen's rows;
		// the newest home added just before must head its list.
		MainContentActivity again = Robolectric.buildActivity(MainContentActivity.class).setup().get();
		ListView list2 = (ListView) again.findViewById(R.id.swipe_refresh).findViewById(R.id.listview);
		waitFor("the second screen", () -> "阿木".equals(name(list2, 0)));
	}

	@Test
	public void topicsSearchAndTheMapFindAHome() throws Exception {
		// The travelling topic holds the 15 seeded hosts plus the seaside host, 16 in all.
		Topic1Activity travel = Robolectric.buildActivity(Topic1Activity.class).setup().get();
		ListView list = (ListView) travel.findViewById(R.id.listview);
		waitFor("travelling hosts", () -> list.getAdapter().getCount() == 15);
		// The second page brings in the 16th home.
		HomeSteps.scrollToEnd(list, travel);
		assertEquals(16, list.getAdapter().getCount());
		// The filter panel is opened before the keyword is typed and the search pressed.
		travel.findViewById(R.id.discovery_topic1_screen).performClick();
		((EditText) travel.findViewById(R.id.discovery_topic1_search_keyword)).setText("海边");
		// The keyword only matches the seaside host's description, and the single result is
		// asserted straight after the click, with no waiting.
		travel.findViewById(R.id.discovery_topic1_search).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("阿海", name(list, 0));
		// This topic screen only has to open without finishing itself.
		assertFalse(Robolectric.buildActivity(Topic5Activity.class).setup().get().isFinishing());

		// The keyword matches only hill's description; the result count is asserted without
		// waiting.
		Activity search = Robolectric.buildActivity(RecommendSearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.recommend_search_keyword)).setText("安静");
		search.findViewById(R.id.recommend_search_search).performClick();
		ListView found = (ListView) search.findViewById(R.id.recommend_search_listview);
		assertEquals(1, found.getAdapter().getCount());
		// A click on position 0 with no view must start the home detail for that row.
		found.performItemClick(null, 0, 0);
		assertEquals(hill, userOf(shadowOf(search).getNextStartedActivity()));

		// The map centres on this device; a tap on the seaside home's marker pops it up, a tap on that opens it.
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		// Width is 0 until the map is laid out, and the pixel maths below divides by the bounds on
		// that size.
		waitFor("map laid out", () -> mapView.getWidth() > 0);
		MapStatus st = mapView.getMap().getMapStatus();
		// Longitude maps linearly onto x from the southwest edge; with bounds 120.30 to 120.50 on
		// a 1000-pixel width, 120.39 gives x = 1000 × 0.09 / 0.2 = 450.
		float x = (float) (mapView.getWidth() * (120.3900 - st.bound.southwest.longitude) / (st.bound.northeast.longitude - st.bound.southwest.longitude));
		// Screen y grows downward, so it is measured from the northeast (top) latitude down to the
		// seaside home's 36.07.
		float y = (float) (mapView.getHeight() * (st.bound.northeast.latitude - 36.0700) / (st.bound.northeast.latitude - st.bound.southwest.latitude));
		// A down and an up at the same point make the tap on the marker.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		TextView title = (TextView) mapView.findViewById(R.id.marker_title);
		assertEquals("阿海", title.getText().toString());
		// Climbs from the title to the direct child of the map view, the popup view whose click
		// opens the home.
		View popup = title;
		while (popup.getParent() != mapView) popup = (View) popup.getParent();
		popup.performClick();
		assertEquals(sea, userOf(shadowOf(map).getNextStartedActivity()));
	}

	@Test
	public void theOtherTopicsListTheirOwnHomes() throws Exception {
		// The swapping topic holds only hill, the one host of that type.
		ListView swap = (ListView) Robolectric.buildActivity(Topic2Activity.class).setup().get().findViewById(R.id.listview);
		waitFor("swapping hosts", () -> swap.getAdapter().getCount() > 0);
		assertEquals(1, swap.getAdapter().getCount());
		assertEquals("阿山", name(swap, 0));
		ListView stroll = (ListView) Robolectric.buildActivity(Topic3Activity.class).setup().get().findViewById(R.id.listview);
		// Neither seaside nor hill is of the stroll type, so neither may appear.
		assertFalse(names(stroll).contains("阿海") || names(stroll).contains("阿山"));
		ListView nearby = (ListView) Robolectric.buildActivity(Topic4Activity.class).setup().get().findViewById(R.id.listview);
		// At least two, because both hosts near the device must be listed and others may be too.
		waitFor("homes nearby", () -> nearby.getAdapter().getCount() >= 2);
		assertTrue(names(nearby).contains("阿海") && names(nearby).contains("阿山"));
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(name(list, i));
		return names;
	}

	private static String name(ListView list, int i) {
		// Draws row i fresh (no recycled view) and reads its username, so rows not on screen can
		// be read as well.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.recommend_username)).getText().toString();
	}

	private static String userOf(Intent detail) {
		assertEquals(HouseDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail Intent carries the home as a HashMap under "data"; its "user_id" is turned
		// into a String to compare with the ids from setUp.
		return String.valueOf(((HashMap<?, ?>) detail.getSerializableExtra("data")).get("user_id"));
	}
}
