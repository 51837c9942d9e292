package com.torvarex.genredohouse.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.TestSupport;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.base.DataRow;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Steps the social tests share: sessions for direct calls, the main screen and its nested pages, a photo. */
final class SocialSteps {
	private SocialSteps() {}

	/** A direct call as that session's user; returns the reply. */
	static JSONObject callAs(JSONObject session, String func, JSONObject data) throws Exception {
		return TestSupport.call(func, data.put("user_id", session.getString("user_id")).put("sec", session.getString("sec")));
	}

	/** The main tabs as the app opens them after login. */
	static ActivityController<MainContentActivity> openMain() {
		return Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup();
	}

	/** Taps the views one after another, letting each open its page before the next is looked up. */
	static void tap(Activity screen, int... ids) {
		for (int id : ids) {
			screen.findViewById(id).performClick();
			ShadowLooper.idleMainLooper();
		}
	}

	/** The page of that class among the screen's fragments and their nested ones, or null. */
	static <T extends Fragment> T page(FragmentManager fm, Class<T> type) {
		if (fm == null || fm.getFragments() == null) return null;
		for (Fragment f : fm.getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
			T inner = f == null ? null : page(f.getChildFragmentManager(), type);
			if (inner != null) return inner;
		}
		return null;
	}

	static ListView list(Fragment page, int id) {
		return (ListView) page.getView().findViewById(id);
	}

	/** The list of that tab's page on a new main screen. */
	static ListView feedOnNewMain(int tab, Class<? extends Fragment> type) {
		MainContentActivity main = openMain().get();
		tap(main, tab);
		return list(page(main.getSupportFragmentManager(), type), R.id.listview);
	}

	/** The text of a feed's newest row, or null while it is empty. */
	static String top(ListView feed) {
		return feed.getAdapter().getCount() == 0 ? null : ((DataRow) feed.getAdapter().getItem(0)).getString("content");
	}

	/** On a publish screen with no photo yet: the add tile, "album", a picked JPEG; waits for the upload. */
	static void addPhoto(Activity publish) throws Exception {
		((LinearLayout) publish.findViewById(R.id.dynamic_publish_img)).getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dynamic_photo_book).performClick();
		File f = File.createTempFile("pick", ".jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
		Intent pick = shadowOf(publish).getNextStartedActivityForResult().intent;
		shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		TextView count = (TextView) publish.findViewById(R.id.dynamic_publish_img_num);
		TestSupport.waitFor("the upload", () -> count.getText().toString().contains("1 /"));
	}
}
