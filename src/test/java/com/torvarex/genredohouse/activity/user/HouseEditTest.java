/*
 * Drives the home edit screen end to end under Robolectric against the stub server. setUp signs a
 * user in, waits for the option lists and the located city, then builds HouseInfoEditAct with the
 * stored home as its "data" extra. Each chooser opens on a click and is answered by tapping an
 * item in the latest AlertDialog. Robolectric launches nothing itself, so the screens the edit
 * screen starts are built by hand and their results fed back through receiveResult. After a save,
 * the stored row is read back from the server and HouseInfoViewAct is checked; a second test feeds
 * bad deposits that must keep the screen open and store nothing.
 */
package com.torvarex.genredohouse.activity.user;

import static com.torvarex.genredohouse.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.TestSupport;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.component.LocationPickActivity;
import com.torvarex.genredohouse.view.CityChooseAct;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 15: edit my home with its choosers and pickers, save it, view it; a deposit the code refuses. */
@RunWith(RobolectricTestRunner.class)
public class HouseEditTest {
	/**
	 * The id newUser returned; it selects the stored home when the test reads it back from the
	 * server.
	 */
	private String userId;
	private HouseInfoEditAct edit;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshServer();
		userId = TestSupport.newUser("13800000001", "pw1", "阿青");
		TestSupport.login("13800000001", "pw1");
		// The screen is built only after the option lists have entries, since the chooser taps
		// below pick items by position from them.
		waitFor("option lists", () -> LocalHelper.share().enumData.getData().house_style_arr.length > 0);
		edit = Robolectric.buildActivity(HouseInfoEditAct.class, new Intent().putExtra("data", LocalHelper.share().userHouseData))
				.setup().get();
		// Setup ends only when the city field shows the located city; the picker step later
		// expects this same city back.
		waitFor("located", () -> "青岛市".equals(text(R.id.city)));
	}

	@Test
	public void editSaveAndViewMyHome() throws Exception {
		choose(R.id.style, 1);
		edit.findViewById(R.id.keyword).performClick();
		ListView options = list(R.id.comp_mult_choose_listview);
		// Items 3 and 0 are both marked; comp_mult_ok then closes the dialog and the keyword field
		// must show the two option texts joined by a comma.
		options.performItemClick(null, 3, 3);
		options.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comp_mult_ok).performClick();
		// choose taps item i of the single-choice list, so item 2 of the deposit chooser must put
		// "500" into bzj_text, as asserted below.
		choose(R.id.living_room, 2);
		choose(R.id.bzj_btn, 2);
		assertEquals("中式古典", text(R.id.style));
		assertEquals("交通便利,靠近海边", text(R.id.keyword));
		assertEquals("500", text(R.id.bzj_text));

		edit.findViewById(R.id.city).performClick();
		// The city screen is built separately, item 1 is tapped, and its result intent is handed
		// back as the answer to the intent the edit screen started.
		Activity city = Robolectric.buildActivity(CityChooseAct.class).setup().get();
		ListView cities = (ListView) city.findViewById(R.id.city_choose_list);
		cities.performItemClick(null, 1, 1);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(city).getResultIntent());
		assertEquals("上海市", text(R.id.city));

		// The location picker: search a place, tap it, OK takes the map centre and its address.
		edit.findViewById(R.id.btn_loc).performClick();
		// The picker is built from the very intent the edit screen started, so its extras reach
		// it, and that same intent is passed back with the picker's result code and data.
		Intent pickIntent = shadowOf(edit).getNextStartedActivity();
		assertEquals(LocationPickActivity.class.getName(), pickIntent.getComponent().getClassName());
		LocationPickActivity pick = Robolectric.buildActivity(LocationPickActivity.class, pickIntent).setup().get();
		((EditText) pick.findViewById(R.id.loc_picker_search)).setText("五四广场");
		pick.findViewById(R.id.loc_picker_search_btn).performClick();
		ListView places = (ListView) pick.findViewById(R.id.loc_picker_list);
		waitFor("places", () -> places.getAdapter().getCount() > 0);
		places.performItemClick(null, 0, 0);
		pick.findViewById(R.id.loc_picker_ok).performClick();
		// The picker's result is read only after it has finished following the OK click.
		waitFor("address", pick::isFinishing);
		shadowOf(edit).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		// Picking the place moves the city back from the earlier choice to the located one, and
		// the address head comes from the picked place.
		assertEquals("青岛市", text(R.id.city));
		assertEquals("东海西路", text(R.id.addr_text_head));
		((EditText) edit.findViewById(R.id.addr_text)).setText("3号楼");

		// Save must finish the screen with result code 1 and start the photo editor for the first
		// save.
		edit.findViewById(R.id.save_btn).performClick();
		waitFor("saved", edit::isFinishing);
		assertEquals(1, shadowOf(edit).getResultCode());
		// A first save opens the photo editor, which now knows the new home.
		Intent photos = shadowOf(edit).getNextStartedActivity();
		assertEquals(HouseImageEditAct.class.getName(), photos.getComponent().getClassName());
		// Built from that intent, the photo editor must stay open, since it finds the saved home.
		assertFalse(Robolectric.buildActivity(HouseImageEditAct.class, photos).setup().get().isFinishing());
		// The stored row holds the location as the address head and the typed detail joined by
		// "|", the picked place's latitude, and the deposit as a number.
		JSONObject home = TestSupport.call("10003", new JSONObject().put("user_id", userId)).getJSONArray("result").getJSONObject(0);
		assertEquals("中式古典", home.getString("house_style"));
		assertEquals("东海西路|3号楼", home.getString("location"));
		assertEquals(36.0668, home.getDouble("latitude"), 1e-6);
		assertEquals(500, home.getInt("bzj"));

		Activity view = Robolectric.buildActivity(HouseInfoViewAct.class).setup().get();
		// The view screen joins city and area with " - ".
		assertEquals("青岛市 - 市南区", ((TextView) view.findViewById(R.id.set_city)).getText().toString());
		assertEquals("中式古典", ((TextView) view.findViewById(R.id.set_house_style)).getText().toString());
	}

	@Test
	public void aDepositMustBeAWholeNumberFrom0To10000() throws Exception {
		// Three cases: a fraction, a value above the top of the range, and an empty field; each
		// press of save must raise its own toast text.
		for (String[] c : new String[][] {{"1.5", "保证金额格式不正确!"}, {"20000", "保证金额[0~10000]"}, {"", "保证金额不可为空!"}}) {
			((EditText) edit.findViewById(R.id.bzj_text)).setText(c[0]);
			edit.findViewById(R.id.save_btn).performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		// Refused saves neither finish the screen nor create a home, so the server answers the
		// read with err_no "-1".
		assertFalse(edit.isFinishing());
		assertEquals("-1", TestSupport.call("10003", new JSONObject().put("user_id", userId)).getString("err_no"));
	}

	@Test
	public void placeSearchListsTheFirstMatchesInTheirOrder() {
		// The result list keeps the order in which results arrive, so the expected place must come
		// first.
		LocationPickActivity pick = Robolectric.buildActivity(LocationPickActivity.class).setup().get();
		((EditText) pick.findViewById(R.id.loc_picker_search)).setText("北京");
		pick.findViewById(R.id.loc_picker_search_btn).performClick();
		ListView places = (ListView) pick.findViewById(R.id.loc_picker_list);
		waitFor("places", () -> places.getAdapter().getCount() > 0);
		assertEquals("天安门广场", ((PoiInfo) places.getAdapter().getItem(0)).name);
	}

	private String text(int id) {
		return ((TextView) edit.findViewById(id)).getText().toString();
	}

	private ListView list(int id) {
		// Reads the list from the most recent dialog and fails first if that dialog is not
		// showing, so a click that opened nothing cannot pass silently.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return (ListView) dialog.findViewById(id);
	}

	/** Opens a single-choice chooser and taps option i. */
	private void choose(int field, int i) {
		edit.findViewById(field).performClick();
		list(R.id.comp_single_choose_listview).performItemClick(null, i, i);
	}
}
