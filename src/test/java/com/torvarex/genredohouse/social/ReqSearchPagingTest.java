/*
 * Posts 40 requirements alternating between two contents, opens the requirement feed and searches
 * one keyword. It then triggers paging by selecting the last loaded row and reporting an idle
 * scroll state. After paging, the list must hold exactly the 20 matching rows and nothing from the
 * other half.
 */
package com.torvarex.genredohouse.social;

import static com.torvarex.genredohouse.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.TestSupport;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.recommend.ReqFragment;
import com.torvarex.genredohouse.base.DataRow;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReqSearchPagingTest {
	@Test
	public void pagingASearchAppendsOnlyMatchingRows() throws Exception {
		TestSupport.freshServer();
		TestSupport.newUser("13600000001", "secret1", "阿青");
		JSONObject a = TestSupport.session("13600000001", "secret1");
		// Even i gives 海景房 and odd i gives 山景房 (海景房0, 山景房1, …), so 20 rows match the search.
		for (int i = 0; i < 40; i++) {
			SocialSteps.callAs(a, "10027", new JSONObject().put("type", "1").put("img", "")
					.put("content", (i % 2 == 0 ? "海景房" : "山景房") + i));
		}
		TestSupport.login("13600000001", "secret1");
		MainContentActivity main = SocialSteps.openMain().get();
		main.findViewById(R.id.tv_tab_0).performClick();
		ReqFragment reqs = SocialSteps.page(main.getSupportFragmentManager(), ReqFragment.class);
		ListView list = SocialSteps.list(reqs, R.id.listview);
		// The feed's first page shows 15 of the 40 rows.
		waitFor("the feed", () -> list.getAdapter().getCount() == 15);

		((EditText) reqs.getView().findViewById(R.id.req_search_keyword)).setText("海景");
		reqs.getView().findViewById(R.id.req_search_search).performClick();
		// Row 14 is the last of a 15-row page, which puts the list at its end for the paging
		// check.
		list.setSelection(14);
		// The 100 ms idle lets the search reply land before the scroll event asks for the next
		// page.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// No real scrolling happens under Robolectric, so the idle scroll state is reported to the
		// fragment directly.
		reqs.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

		// Twenty is every 海景房 row, so the appended page holds the remaining matches and no 山景房
		// rows.
		assertEquals(20, list.getAdapter().getCount());
		for (int i = 0; i < 20; i++) {
			assertTrue(((DataRow) list.getAdapter().getItem(i)).getString("content").startsWith("海景房"));
		}
	}
}
