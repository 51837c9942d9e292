/*
 * Lets the user crop an image given by a content Uri and returns the cropped result as a file
 * path. onCreate decodes the image at a reduced size and loads it into the CropImageView with
 * either a fixed aspect ratio from the intent (16:9 by default) or a free ratio when both extras
 * are 999. It also wires the back, rotate and confirm buttons. Confirm saves the crop to
 * ImageHelper's temp path and finishes with result code 1 and a "path" extra. Decoding uses a
 * bounds-only pass followed by a sampled pass sized against the screen, capped at 720x1280.
 */
package com.torvarex.genredohouse.component;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.edmodo.cropper.CropImageView;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.ImageHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片剪切界面
 * 
 * 使用说明：
 * 		Intent itt = new Intent(this, ImageCropActivity.class);
		itt.putExtra("uri", uri);
		itt.putExtra("as_X", 999);	//设置999表示不限制剪切比例
		itt.putExtra("as_Y", 999);	//设置999表示不限制剪切比例
		startActivityForResult(itt, requestCode);			
 * @ClassName: ImageCropActivity
 */
public class ImageCropActivity extends Activity {

	private static final String TAG = "torvarex:ImageCropActivity";
	
	CropImageView cropper;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comp_image_cropper);
        
        Intent itt = getIntent();
        if (itt != null) {
        	Uri uri = itt.getParcelableExtra("uri");
        	int as_x = itt.getIntExtra("as_X", 16);
        	int as_y = itt.getIntExtra("as_Y", 9);
        	cropper = (CropImageView)findViewById(R.id.cropImageView);

            // uri must be present and readable; bm is null otherwise and the screen closes.
            Bitmap bm = getBitmap(uri);
            if (bm == null) {
                finish();
                return;
            }
            cropper.setImageBitmap(bm);
            // 999 for both means free cropping; the starting frame takes the bitmap's own width
            // and height as its ratio.
            if (as_x == 999 && as_y == 999) {
                cropper.setAspectRatio(bm.getWidth(), bm.getHeight());         	
                cropper.setFixedAspectRatio(false);
            } else {
                cropper.setAspectRatio(as_x, as_y);
            	cropper.setFixedAspectRatio(true);
            }
            // 触摸时显示辅助线
            cropper.setGuidelines(1);
            
			ImageView backBtn = (ImageView)findViewById(R.id.back_btn);
			backBtn.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					finish();
				}
			});
            
            Button rotateBtn = (Button)findViewById(R.id.rotateBtn);
            rotateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 // Each tap turns the image a further 90 degrees.
					 cropper.rotateImage(90);
				}
			});
            
            Button confBtn = (Button)findViewById(R.id.confirmBtn);
            confBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bitmap bitmap = cropper.getCroppedImage();
					// The caller receives only the saved file's path, not the bitmap itself.
					String path = ImageHelper.bitmap2File(ImageHelper.getImgTempPath(), bitmap);
					Intent itt = new Intent();
					itt.putExtra("path", path);
					// Result code 1 marks a finished crop; leaving through the back button sets no
					// result, so the caller gets the default cancelled code.
					setResult(1, itt);
					finish();
				}
			});
        }
    }
	
	/**
	 * 获取适合界面显示比例的Bitmap
	 * 
	 * @return
	 */
	public Bitmap getBitmap(Bitmap bitmap) {
		// 得到屏幕宽高
		int w = DeviceHelper.ScreenWidth;
		int h = DeviceHelper.ScreenHeight;

		// Scaling by the smaller ratio fits the whole image on screen with its proportions kept;
		// for example, 2000x1000 on a 1080x1920 screen gives ws 0.54, hs 1.92, scale 0.54 and
		// output 1080x540. Images smaller than the screen are scaled up.
		float ws = ((float) w) / bitmap.getWidth();
		float hs = ((float) h) / bitmap.getHeight();

		float scale = ws;
		if (hs < scale) {
			scale = hs;
		}
		Matrix mtx = new Matrix();
		mtx.setScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
	}
	
	/**
	 * 根据Uri获取文件对象
	 * @param uri
	 * @return
	 */
	public Bitmap getBitmap(Uri uri) {
		if (uri == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = null;
		try {
			// 只读取图片尺寸
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass returns no pixels, only outWidth and
            // outHeight for the sample calculation.
            InputStream in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            // The first stream has been read and closed, so the Uri is opened again for the real
            // decode.
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            
		} catch (IOException e) {
			// An open or close failure is logged and whatever bitmap was decoded so far is
			// returned, null if the full decode had not happened; onCreate closes the screen on
			// null.
			Log.e(TAG, "获取图片异常uri="+uri);
			e.printStackTrace();
		}
		return bitmap;
	}
	
    private int calculateInSampleSize(
            BitmapFactory.Options options) {
        
        int tw = options.outWidth;
        int th = options.outHeight;
        // Both the image and the screen are turned to portrait (short side first), so a landscape
        // photo is compared against the screen in the same orientation.
        if (tw > th) {
        	tw = options.outHeight;
        	th = options.outWidth;
        }
        
        int reqWidth = 1;
        int reqHeight = 1;
        
        reqWidth = DeviceHelper.ScreenWidth;
        reqHeight = DeviceHelper.ScreenHeight;
        if (reqWidth > reqHeight) {
        	reqWidth = DeviceHelper.ScreenHeight;
        	reqHeight = DeviceHelper.ScreenWidth;
        }
        
        // 限制大小
        if (reqWidth > 720 || reqHeight > 1280) {
        	reqWidth = 720;
        	reqHeight = 1280;
        }

        // Calculate ratios of height and width to requested height and width
        int inSampleSize = 1;
        // Example: a 4000x3000 photo becomes 3000x4000; against 720x1280 the ratios are 4000/1280
        // = 3.125, rounded to 3, and 3000/720 ≈ 4.17, rounded to 4, and the smaller, 3, is used.
        // BitmapFactory may round this down to a power of two.
        if (tw > reqWidth || th> reqHeight) {
        	float th_tr = ((float)th) / reqHeight;
        	float tw_tr = ((float)tw) / reqWidth;
            final int heightRatio = Math.round(th_tr);
            final int widthRatio = Math.round(tw_tr);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
	
}
