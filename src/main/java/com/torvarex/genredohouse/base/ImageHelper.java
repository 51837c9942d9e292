package com.torvarex.genredohouse.base;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class ImageHelper {

	/** Scales both sides by scale; 0 or less and 1 leave the image as it is. */
	public static Bitmap zoomImage(Bitmap bm, float scale) {
		if (bm == null || scale <= 0 || scale == 1)
			return bm;
		int w = Math.max(1, Math.round(bm.getWidth() * scale));
		int h = Math.max(1, Math.round(bm.getHeight() * scale));
		return Bitmap.createScaledBitmap(bm, w, h, true);
	}

	public static Bitmap zoomImage(Bitmap bm, int width, int height) {
		if (bm == null || width < 1 || height < 1)
			return bm;
		return Bitmap.createScaledBitmap(bm, width, height, true);
	}

	/** A writable temp folder: the app's external cache, or its internal cache when there is none. */
	public static String getImgTempPath() {
		File dir = DeviceHelper.appContext.getExternalCacheDir();
		if (dir == null)
			dir = DeviceHelper.appContext.getCacheDir();
		dir = new File(dir, "img_temp");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Writes the bitmap as a JPEG into the folder path; returns the file's path, null on failure. */
	public static String bitmap2File(String path, Bitmap bm) {
		File dir = new File(path);
		dir.mkdirs();
		File file = new File(dir, DateHelper.formatDateTimeLong(new Date()) + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.e("IMG_FILE", "bitmap2File-" + e.getMessage());
			return null;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
		}
	}
}
