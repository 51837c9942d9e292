package com.torvarex.genredohouse.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.dataManage.EnumData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CityChooseActTest {

	@Test
	public void pickingACityReturnsItToTheCaller() {
		DeviceHelper.init(RuntimeEnvironment.getApplication());
		// The option lists as the server's 20009 reply stores them; every list filled, so no reload starts.
		DataRow reply = new DataRow();
		for (String key : new String[]{EnumData.kHOUSE_STYLE, EnumData.kHOUSE_KEYWORD, EnumData.kHOUSE_MAKEUP,
				EnumData.kEQUIPMENT, EnumData.kFAMILY_KEYWORD, EnumData.kFAMILY_STATE}) {
			reply.set(key, "x");
		}
		reply.set(EnumData.kCITY_WANT, "青岛市,大理市");
		LocalHelper.share().enumData.updateEnumInfo(reply);

		CityChooseAct act = Robolectric.buildActivity(CityChooseAct.class).setup().get();
		ListView list = (ListView) act.findViewById(R.id.city_choose_list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals("大理市", shadowOf(act).getResultIntent().getStringExtra("city"));
		assertTrue(act.isFinishing());
	}
}
