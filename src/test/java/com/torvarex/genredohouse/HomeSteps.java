package com.torvarex.genredohouse;

import android.view.View.MeasureSpec;
import android.widget.AbsListView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import stubserver.Store;

/** Test steps for homes: accounts with a home and photos, set up by direct calls on the stand-in. */
public final class HomeSteps {
	private HomeSteps() {}

	/** A user (password "pw") in the given state with a home at lat/lng (cover photo included); returns the user id. */
	public static String userWithHome(String phone, String nick, String state, double lat, double lng, String keyword)
			throws Exception {
		String id = TestSupport.newUser(phone, "pw", nick);
		String sec = TestSupport.session(phone, "pw").getString("sec");
		TestSupport.call("11003", new JSONObject().put("user_id", id).put("sec", sec).put("user_state", state)
				.put("sex", "男").put("family_keyword", "热情好客,爱读书"));
		TestSupport.call("11008", new JSONObject().put("user_id", id).put("sec", sec).put("house_id", "")
				.put("city", "青岛市").put("area", "市南区").put("location", "香港中路|" + nick + "家")
				.put("house_keyword", keyword).put("equipment", "空调,冰箱").put("latitude", "" + lat)
				.put("longitude", "" + lng).put("bzj", "500"));
		photo(id, sec, "0");
		return id;
	}

	/** Stores a photo on the image host and adds it to the user's home in a section; returns the img_id. */
	public static String photo(String userId, String sec, String section) throws Exception {
		String path = "/" + userId + "_" + System.nanoTime() + ".png";
		Store.putImage(path, png(), "image/png");
		JSONObject r = TestSupport.call("20020", new JSONObject().put("user_id", userId).put("sec", sec).put("url", path)
				.put("size", "").put("extra", section));
		return r.getJSONArray("result").getJSONObject(0).getString("img_id");
	}

	/** A small PNG (160x90). */
	public static byte[] png() throws Exception {
		BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 160; x++) for (int y = 0; y < 90; y++) img.setRGB(x, y, 0xFF6600 + y);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Writes the small PNG to a file, as an album or the camera leaves one. */
	public static File pngFile(File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), png());
		return file;
	}

	/** Scrolls the list to its last row and stops there, as a user's fling to the bottom does. */
	public static void scrollToEnd(ListView list, AbsListView.OnScrollListener screen) {
		list.setSelection(list.getCount() - 1);
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
