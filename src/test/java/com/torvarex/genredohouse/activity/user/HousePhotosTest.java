/*
 * Exercises the photo editor for a home, section by section: adding a photo from the album or the
 * camera, cropping and uploading it, viewing it, deleting it, and replacing the cover. setUp
 * creates a home directly on the server; open() then signs in and builds HouseImageEditAct. Every
 * started screen, whether the picker, camera, crop screen or viewer, is caught as an intent, built
 * by hand where needed, and answered through receiveResult. Results are checked both on the
 * screen's per-section counters and in the server rows read by images() and cover(). One test also
 * checks that the view screen reloads its thumbnails when the editor returns result code 1.
 */
package com.torvarex.genredohouse.activity.user;

import static com.torvarex.genredohouse.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvarex.genredohouse.HomeSteps;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.TestSupport;
import com.torvarex.genredohouse.activity.ImageListAct;
import com.torvarex.genredohouse.component.ImageCropActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 14: my home's photos by section: add by album or camera (crop, upload), view, delete, change the cover. */
@RunWith(RobolectricTestRunner.class)
public class HousePhotosTest {
	/**
	 * The user id, the session value sec, and the home id created in setUp; sec signs
	 * HomeSteps.photo calls and houseId selects the image rows.
	 */
	private String userId, sec, houseId;
	private HouseImageEditAct edit;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshServer();
		userId = TestSupport.newUser("13800000002", "pw", "阿海");
		sec = TestSupport.session("13800000002", "pw").getString("sec");
		// Creates a home for the user directly on the server with a city and a zero deposit; its
		// first result row holds the house_id that images() later queries.
		houseId = TestSupport.call("11008", new JSONObject().put("user_id", userId).put("sec", sec).put("house_id", "")
				.put("city", "青岛市").put("bzj", "0")).getJSONArray("result").getJSONObject(0).getString("house_id");
	}

	private void open() {
		// Login comes first so the screen built next loads this user's home; the wait ends once
		// the cover section has its cells.
		TestSupport.login("13800000002", "pw");
		edit = Robolectric.buildActivity(HouseImageEditAct.class).setup().get();
		waitFor("photos loaded", () -> ((ViewGroup) edit.findViewById(R.id.house_img_edit_cover)).getChildCount() > 0);
	}

	@Test
	public void addByAlbumAndCameraViewAndDelete() throws Exception {
		open();
		// num formats R.string.img_num with a count and a section maximum, so the cover starts at
		// 0 of 1, and the living room below allows 6.
		assertEquals(num(0, 1), count(R.id.house_img_edit_cover_num));
		// The cover from the album, cropped 16:9.
		tile(R.id.house_img_edit_cover).performClick();
		// The source dialog offers album and camera; the album choice must start an ACTION_PICK
		// intent.
		dialog().findViewById(R.id.dynamic_photo_book).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Writes a real PNG for the crop screen to read; its file uri is returned as the picked
		// item.
		File picked = HomeSteps.pngFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album/a.png"));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		cropAndUpload(16);
		// The upload completes asynchronously, so the counter is polled before the server is
		// checked: one image row, and the home's cover url equals that row's img_url.
		waitFor("cover", () -> num(1, 1).equals(count(R.id.house_img_edit_cover_num)));
		assertEquals(1, images().length());
		assertEquals(images().getJSONObject(0).getString("img_url"), cover());

		// A living-room photo from the camera, cropped freely.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// The provider registered above answers with the file uri of whatever path it is asked
		// about, which the camera step below needs.
		tile(R.id.house_img_edit_livingroom).performClick();
		dialog().findViewById(R.id.dynamic_take_photo).performClick();
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo file is written at the expected path before the result returns, and the result
		// carries no data, so the screen must read the file itself.
		HomeSteps.pngFile(new File(Environment.getExternalStorageDirectory(), "house_temp.jpg"));
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		// The crop intent for a living-room photo must carry as_X 999, unlike the cover's 16.
		cropAndUpload(999);
		waitFor("living room", () -> num(1, 6).equals(count(R.id.house_img_edit_livingroom_num)));

		// Viewing it, then deleting it.
		section(R.id.house_img_edit_livingroom).getChildAt(0).performClick();
		Intent view = shadowOf(edit).getNextStartedActivity();
		assertEquals(ImageListAct.class.getName(), view.getComponent().getClassName());
		Activity viewer = Robolectric.buildActivity(ImageListAct.class, view).setup().get();
		assertEquals("1/1", ((TextView) viewer.findViewById(R.id.pageNumText)).getText().toString());
		deleteFirstLivingRoomPhoto();
		// After the living-room photo is deleted the cover row remains, so one image is still
		// stored.
		assertEquals(1, images().length());
	}

	@Test
	public void deletingAPhotoReturnsAChange() throws Exception {
		// HomeSteps.photo stores a photo on the server in the section given by its last argument;
		// "1" shows in the living-room counter.
		HomeSteps.photo(userId, sec, "1");
		open();
		assertEquals(num(1, 6), count(R.id.house_img_edit_livingroom_num));
		deleteFirstLivingRoomPhoto();
		// A deletion alone makes the back button end the screen with result code 1.
		edit.findViewById(R.id.back_btn).performClick();
		assertEquals(1, shadowOf(edit).getResultCode());
	}

	@Test
	public void changingTheCoverReplacesIt() throws Exception {
		HomeSteps.photo(userId, sec, "0");
		open();
		String old = cover();
		while (shadowOf(edit).getNextStartedActivity() != null); // the screens opened so far
		// Every intent started so far has been drained above, so peekNextStartedActivity sees only
		// what this long press starts.
		longPress(section(R.id.house_img_edit_cover).getChildAt(0));
		assertNull("a long press opens no viewer", shadowOf(edit).peekNextStartedActivity());
		// The first click is on the dialog the long press opened; dialog() then returns the newer
		// dialog that click showed, and its album button starts the pick.
		dialog().findViewById(R.id.dynamic_photo_book).performClick();
		dialog().findViewById(R.id.dynamic_photo_book).performClick();
		File picked = HomeSteps.pngFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album/b.png"));
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		cropAndUpload(16);
		// The cover is replaced, not added: the url changes, the server still holds one image, and
		// the counter stays at 1 of 1.
		waitFor("new cover", () -> !old.equals(cover()));
		assertEquals(1, images().length());
		assertEquals(num(1, 1), count(R.id.house_img_edit_cover_num));
		// Back after a change also ends with result code 1.
		edit.onBackPressed();
		assertEquals(1, shadowOf(edit).getResultCode());
	}

	@Test
	public void myHomeShowsThePhotosAfterEditingThem() throws Exception {
		HomeSteps.photo(userId, sec, "1");
		TestSupport.login("13800000002", "pw");
		Activity view = Robolectric.buildActivity(HouseInfoViewAct.class).setup().get();
		ViewGroup strip = (ViewGroup) view.findViewById(R.id.img_list);
		// The strip is loaded from the server; a second photo is then stored without the screen
		// knowing.
		waitFor("thumbnails", () -> strip.getChildCount() == 1);
		HomeSteps.photo(userId, sec, "2");
		view.findViewById(R.id.btn_img).performClick();
		// Feeding result code 1 to the view screen for the editor it started must make it reload,
		// so the strip grows to two.
		shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivity(), 1, null);
		waitFor("the edited photos", () -> strip.getChildCount() == 2);
	}

	/** A finger held on the view past the long-press time, then lifted. */
	private static void longPress(View v) {
		// Both events share down time t. The looper is idled for the long-press timeout plus 200
		// ms, so the pending long-press callback runs before the up event, and no viewer opens.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		ShadowLooper.idleMainLooper();
	}

	private void deleteFirstLivingRoomPhoto() {
		// The long click opens a dialog whose dynamic_take_photo entry is the delete choice; the
		// confirm dialog's positive button then removes the photo.
		section(R.id.house_img_edit_livingroom).getChildAt(0).performLongClick();
		dialog().findViewById(R.id.dynamic_take_photo).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("deleted", () -> num(0, 6).equals(count(R.id.house_img_edit_livingroom_num)));
	}

	/** The crop screen HouseImageEditAct opened (with its ratio), confirmed; its result goes back for the upload. */
	private void cropAndUpload(int ratioX) {
		// Checks the aspect value the edit screen asked for, confirms the crop, requires a
		// non-empty "path" in the result, and returns that result so the edit screen uploads the
		// cropped file.
		Intent crop = shadowOf(edit).getNextStartedActivity();
		assertEquals(ratioX, crop.getIntExtra("as_X", 0));
		Activity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop).setup().get();
		cropper.findViewById(R.id.confirmBtn).performClick();
		assertFalse(shadowOf(cropper).getResultIntent().getStringExtra("path").isEmpty());
		shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
	}

	/** The device's media scanner, asked for a content uri of a camera's output file: it answers the file's uri. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * The method and extras are ignored; arg is taken as a file path, and its file uri is
		 * returned under EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		/**
		 * onCreate reports success so the provider can be set up; the remaining methods return
		 * empty values.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

	/** A section's first row of cells. */
	private ViewGroup section(int id) { return (ViewGroup) ((ViewGroup) edit.findViewById(id)).getChildAt(0); }

	/** The add tile: the last cell of a section's last row. */
	private android.view.View tile(int id) {
		ViewGroup s = (ViewGroup) edit.findViewById(id);
		// Cells are laid out in rows; the add tile is the last cell of the last row.
		ViewGroup row = (ViewGroup) s.getChildAt(s.getChildCount() - 1);
		return row.getChildAt(row.getChildCount() - 1);
	}

	private String num(int n, int max) { return edit.getString(R.string.img_num, n, max); }

	private String count(int id) { return ((TextView) edit.findViewById(id)).getText().toString(); }

	private JSONArray images() { return rows("10005", "house_id", houseId); }

	/**
	 * The cover is the house_img of the first result row returned when function 10003 is called
	 * with the user's id.
	 */
	private String cover() { return rows("10003", "user_id", userId).optJSONObject(0).optString("house_img"); }

	private static JSONArray rows(String func, String key, String value) {
		// Checked exceptions become an AssertionError, so images() and cover() declare nothing and
		// can be used inside waitFor conditions.
		try {
			return TestSupport.call(func, new JSONObject().put(key, value)).getJSONArray("result");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
