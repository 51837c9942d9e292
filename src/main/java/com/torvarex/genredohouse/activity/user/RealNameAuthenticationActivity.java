/*
 * Shows the user's real-name verification status and lets them collect, preview, delete and submit
 * identity photos. On create it requests the current record from CustService, and serviceDataBack
 * routes the answer to showAuthenticationInfo. Photos come from the camera or gallery through
 * onActivityResult, are shrunk and uploaded, and UploadHandlerOSS appends each returned file name.
 * All photo state is one comma-separated string kept under KLAST_AUTHENTICATION_IMG_URL via
 * saveToFile/getFromFile, which the upload handler, the delete dialog, the grid builder and
 * commitAuthentication all read or rewrite. The grid is rebuilt from that string after every
 * change.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.ImageListAct;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.ImageHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.ImageUploadHandler;
import com.torvarex.genredohouse.network.ImageUploadHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 实名申请
 */
public class RealNameAuthenticationActivity extends Activity implements ServiceDelegate {
	private static final String TAG = "torvarex:RealNameAuthenticationActivity";

	private ImageView mBack;
	private Button mCommit;
	private TextView mImgCount;
	private LinearLayout mImgLayout;
	/**
	 * Rows of the editable grid, cleared and refilled on every rebuild, each holding up to
	 * AUTHENTICATION_IMG_ONELINE tiles.
	 */
	private List<LinearLayout> mImgLayoutList = new ArrayList<LinearLayout>();
	/**
	 * Only the latest progress dialog is referenced, so endWait dismisses just the most recent one
	 * shown by beginWait.
	 */
	private ProgressDialog mPDialog;

	/**
	 * Chooser dialog; a new one is created each time, but all of them reuse the single
	 * mDialogView.
	 */
	private Dialog mDialog;
	private TextView mTakePhoto;
	private TextView mPhotoBook;
	private LayoutInflater mInflater;
	private View mDialogView;

	private CustService mService;
	private TextView mState;
	private TextView mAdvice;
	private TextView mTag;

	/**
	 * Tiles per row; also the divisor for tile width, e.g. a 1080 px screen gives (1080 - 80) / 4
	 * = 250 px squares.
	 */
	private final static int AUTHENTICATION_IMG_ONELINE = 4;
	/**
	 * Required photo count: the add tile is offered only while fewer are saved, and commit refuses
	 * anything shorter.
	 */
	private final static int AUTHENTICATION_IMG_COUNT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_realname_authentication);

		mInflater = LayoutInflater.from(this);
		// Inflated once with no parent so the same view can be attached to each new chooser
		// window.
		mDialogView = mInflater.inflate(R.layout.publish_dynamic_dialog, null);
		mTakePhoto = (TextView) mDialogView.findViewById(R.id.dynamic_take_photo);
		mPhotoBook = (TextView) mDialogView.findViewById(R.id.dynamic_photo_book);

		mImgCount = (TextView) findViewById(R.id.realname_authentication_img_num);
		mImgLayout = (LinearLayout) findViewById(R.id.realname_authentication_img);
		mState = (TextView) findViewById(R.id.realname_authentication_state);
		mAdvice = (TextView) findViewById(R.id.realname_authentication_advice);
		mTag = (TextView) findViewById(R.id.realname_authentication_advice_tag);
		// The counter starts at "0 of AUTHENTICATION_IMG_COUNT" until server or saved data
		// arrives.
		mImgCount.setText(String.format(getResources().getString(R.string.img_num), 0, AUTHENTICATION_IMG_COUNT));

		mBack = (ImageView) findViewById(R.id.realname_authentication_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		mCommit = (Button) findViewById(R.id.realname_authentication_commit);
		mCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commitAuthentication();
			}
		});

		// This activity is the delegate, so results come back through serviceDataBack.
		mService = new CustService(1, this);
		// The wait dialog is dismissed in serviceDataBack when the tGET_AUTHENTICATION result
		// arrives.
		beginWait("正在获取实名认证信息...");
		mService.requestForGetAuthentication();
	}

	/**
	 * Uses only the first row, so an empty list makes get(0) throw. State "1" is pending, "2"
	 * approved, "99" rejected, and anything else is not yet submitted.
	 */
	private void showAuthenticationInfo(List<DataRow> data) {
		final String img_url = data.get(0).getString("img_url");

		String state = data.get(0).getString("state");
		if("1".equals(state)){
			mState.setText("认证中");
			mState.setTextColor(getResources().getColor(R.color.color_txt3));
		}else if("2".equals(state)){
			mState.setText("已认证");
			mState.setTextColor(getResources().getColor(R.color.color_green));
		}else if("99".equals(state)){
			mState.setText("认证不通过");
			mState.setTextColor(getResources().getColor(R.color.color_dot1));
		}else{
			mState.setText("还没有认证");
			mState.setTextColor(getResources().getColor(R.color.color_dot1));
		}

		// With no server URLs the locally saved list is shown as an editable grid. Otherwise the
		// server list overwrites the saved one and is shown read-only, and the remark handling
		// below runs only in that case.
		if(StringHelper.isEmpty(img_url)){
			showAuthenticatonImages();
			return;
		}else{
			mService.saveToFile(CustService.KLAST_AUTHENTICATION_IMG_URL, img_url);
		}

		mImgLayout.removeAllViews();
		int img_width = (DeviceHelper.ScreenWidth - 80) / AUTHENTICATION_IMG_ONELINE;
		LinearLayout l = new LinearLayout(RealNameAuthenticationActivity.this);
		l.setOrientation(LinearLayout.HORIZONTAL);
		// Reads back the value just saved, so the displayed URLs match the server's list.
		String[] urls = mService.getFromFile(CustService.KLAST_AUTHENTICATION_IMG_URL).split(",");
		// Every URL goes into one horizontal row with no wrapping at four, and no add tile is
		// appended.
		for(int i=0; i<urls.length; i++){
			// Long-press delete is enabled only for a rejected application, so rejected photos can
			// be replaced.
			if("99".equals(state)){
				l.addView(newImageView(urls[i], img_width, img_width, true));
			}else{
				l.addView(newImageView(urls[i], img_width, img_width, false));
			}
		}
		mImgLayout.addView(l);
		mImgCount.setText(String.format(getResources().getString(R.string.img_num),
				urls.length, AUTHENTICATION_IMG_COUNT));

		// The server remark is shown as advice. INVISIBLE hides the label but keeps its space in
		// the layout.
		String bz = data.get(0).getString("bz");
		if(StringHelper.isEmpty(bz)){
			mTag.setVisibility(View.INVISIBLE);
			mAdvice.setVisibility(View.INVISIBLE);
		}else{
			mTag.setVisibility(View.VISIBLE);
			mAdvice.setVisibility(View.VISIBLE);
			mAdvice.setText(bz);
		}
	}

	/**
	 * The tile for index i goes into row i / 4, and a new row is started whenever i is a multiple
	 * of 4. For example, with one saved photo, row 0 holds that photo and then the add tile, since
	 * 1 < 2 and 1 / 4 = 0.
	 */
	private void showAuthenticatonImages() {
		mImgLayout.removeAllViews();
		mImgLayoutList.clear();
		int img_width = (DeviceHelper.ScreenWidth - 80) / AUTHENTICATION_IMG_ONELINE;
		String url = mService.getFromFile(CustService.KLAST_AUTHENTICATION_IMG_URL);
		// With nothing saved, only the add tile is shown.
		if(StringHelper.isEmpty(url)){
			mImgLayout.addView(newAddImageView(img_width, img_width));
			mImgCount.setText(String.format(getResources().getString(R.string.img_num),
					0, AUTHENTICATION_IMG_COUNT));
			return;
		}
		String[] item = url.split(",");
		for(int i=0; i<item.length; i++){
			if(i%AUTHENTICATION_IMG_ONELINE == 0){
				LinearLayout l = new LinearLayout(RealNameAuthenticationActivity.this);
				l.setOrientation(LinearLayout.HORIZONTAL);
				mImgLayoutList.add(l);
			}
			mImgLayoutList.get(i/AUTHENTICATION_IMG_ONELINE).addView(newImageView(item[i], img_width, img_width, true));
		}

		if(item.length < AUTHENTICATION_IMG_COUNT){
			// The add tile needs a fresh row only when the existing rows are exactly full.
			if(item.length%AUTHENTICATION_IMG_ONELINE == 0){
				LinearLayout l = new LinearLayout(RealNameAuthenticationActivity.this);
				l.setOrientation(LinearLayout.HORIZONTAL);
				mImgLayoutList.add(l);
			}
			mImgLayoutList.get(item.length/AUTHENTICATION_IMG_ONELINE).addView(newAddImageView(img_width, img_width));
		}
		for(LinearLayout l : mImgLayoutList){
			mImgLayout.addView(l);
		}
		mImgCount.setText(String.format(getResources().getString(R.string.img_num),
				item.length, AUTHENTICATION_IMG_COUNT));
	}

	/**
	 * Returns null for an empty URL. A tap opens the whole saved list, captured when the tile is
	 * built, not just this URL.
	 */
	private ImageView newImageView(final String url, int w, int h, boolean longclick) {
		if(StringHelper.isEmpty(url)) return null;

		ImageView img = new ImageView(RealNameAuthenticationActivity.this);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(w, h);
		layout.setMargins(5, 5, 5, 5);
		img.setLayoutParams(layout);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageHttpHelper.getInstance().setNetImg(url, img, 0.3f);
		img.setOnClickListener(new ImageOnClick(mService.getFromFile(CustService.KLAST_AUTHENTICATION_IMG_URL)));
		if(longclick){
			img.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showDelImg(url);
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}
		return img;
	}

	/**
	 * Placeholder tile whose tap opens the camera/gallery chooser.
	 */
	private ImageView newAddImageView(int w, int h) {
		ImageView img = new ImageView(RealNameAuthenticationActivity.this);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(w, h);
		layout.setMargins(5, 5, 5, 5);
		img.setLayoutParams(layout);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setImageResource(R.drawable.body_image);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAuthenticatioinImg();
			}
		});
		return img;
	}

	/**
	 * Removes one URL from the saved string: ",url" first, covering any non-first entry, then
	 * "url,", covering the first entry. For example, deleting b from "a,b" gives "a", and deleting
	 * a gives "b". A single entry is cleared to an empty string, then the grid is rebuilt.
	 */
	private void showDelImg(final String url){
		new AlertDialog.Builder(RealNameAuthenticationActivity.this)
				.setTitle(getResources().getString(R.string.confirm_del_img))
				.setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dissDialog();
								String value = mService.getFromFile(CustService.KLAST_AUTHENTICATION_IMG_URL);
								if(!StringHelper.isEmpty(value)){
									if(value.contains(",")){
										if(value.contains("," + url)){
											value = value.replace("," + url, "");
										}else if(value.contains(url + ",")){
											value = value.replace(url + ",", "");
										}
									}else{
										value = "";
									}
									mService.saveToFile(CustService.KLAST_AUTHENTICATION_IMG_URL, value);
									showAuthenticatonImages();
								}
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								dissDialog();
							}
						}).show();
	}

	/**
	 * Listeners are rebound on every open. The camera writes to house_temp.jpg on external storage
	 * under request code 2, and the gallery pick uses request code 1, matching onActivityResult.
	 */
	private void showAddAuthenticatioinImg(){
		mTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dissDialog();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory(), "house_temp.jpg")));
				intent.putExtra("orientation", 0);
				startActivityForResult(intent, 2);
			}
		});
		mPhotoBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dissDialog();
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 1);
			}
		});

		mDialog = new AlertDialog.Builder(RealNameAuthenticationActivity.this).create();
		mDialog.show();
		// The shared view may still belong to an earlier dialog window, and attaching a view that
		// already has a parent throws, so it is detached first.
		if(mDialogView.getParent() != null){
			((ViewGroup)mDialogView.getParent()).removeAllViews();
		}
		// The custom content is set after show(), once the dialog window exists.
		mDialog.getWindow().setContentView(mDialogView);
	}

	private void dissDialog(){
		if(mDialog != null)
			mDialog.dismiss();
	}

	/**
	 * Needs at least AUTHENTICATION_IMG_COUNT entries and sends the full comma-separated list in
	 * one request.
	 */
	private void commitAuthentication() {
		String url = mService.getFromFile(CustService.KLAST_AUTHENTICATION_IMG_URL);
		if(StringHelper.isEmpty(url)
				|| url.split(",").length < AUTHENTICATION_IMG_COUNT){
			Toast.makeText(this, "请上传身份证正反面照片", Toast.LENGTH_SHORT).show();
			return;
		}
		beginWait("正在提交身份验证...");
		mService.requestForAuthentication(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For a gallery pick only the presence of result data is checked. For the camera, any
		// non-cancelled result uploads the temp file if it exists.
		if (requestCode == 1) {
			if (data != null) {
				Uri uri = data.getData();
				sendImageToServer(uri);
			}
		} else if (requestCode == 2) {
			if (resultCode != RESULT_CANCELED) {
				File temp = new File(Environment.getExternalStorageDirectory() + "/house_temp.jpg");
				if (temp.exists()) {
					sendImageToServer(Uri.fromFile(temp));
				}
			}
		}
	}

	/**
	 * Decodes a downsampled bitmap, scales wide images to 720 px keeping the aspect ratio, and
	 * uploads JPEG bytes. For example, 1440x1080 becomes 720x540 (720*1080/1440) at quality 35,
	 * while narrower images keep their size at quality 50. The wait dialog stays until an upload
	 * callback runs.
	 */
	private void sendImageToServer(Uri uri) {
		if (uri != null) {
			beginWait("正在上传图片");
			Bitmap mp = getBitmap(uri);
			if (mp == null) {
				endWait();
				return;
			}
			int w = mp.getWidth();
			int h = mp.getHeight();
			int comp = 50;
			if (w > 720) {
				// Multiplies before dividing so integer division does not lose the ratio.
				h = 720 * h / w;
				w = 720;
				comp = 35;
			}
			mp = ImageHelper.zoomImage(mp, w, h);
			ImageUploadHelper upload = new ImageUploadHelper(new UploadHandlerOSS());
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			mp.compress(Bitmap.CompressFormat.JPEG, comp, stream);
			byte[] bytes = stream.toByteArray();
			upload.uploadData(null, bytes);
			// The JPEG bytes are already copied into the array, so the bitmap can be recycled.
			if(mp != null)
				mp.recycle();
		}
	}

	private void beginWait(String msg) {
		mPDialog = ProgressDialog.show(RealNameAuthenticationActivity.this, "提示", msg);
	}

	private void endWait() {
		if (mPDialog != null) {
			mPDialog.dismiss();
		}
	}

	/**
	 * Decodes in two passes: the first reads only the dimensions (the bitmap stays null), the
	 * second decodes with the computed sample size. Returns null for a null URI or on IOException.
	 */
	public Bitmap getBitmap(Uri uri) {
		Bitmap bitmap = null;
		if (uri != null) {
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			try {
				// 加载进来先取得图片原始图的宽高信息
				bfo.inJustDecodeBounds = true;
				InputStream in = getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(in, null, bfo);
				in.close();
				// 取得取样的倍率,重新加载
				bfo.inSampleSize = calculateInSampleSize(bfo);
				bfo.inJustDecodeBounds = false;
				in = getContentResolver().openInputStream(uri);
				bitmap = BitmapFactory.decodeStream(in, null, bfo);
				in.close();
			} catch (IOException fe) {
				Log.e(TAG, "获取图片异常uri=" + uri);
				fe.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Compares both image and screen in portrait order, caps the target at 720x1280 when the
	 * screen is larger, and takes the smaller of the rounded ratios. For example, a 4000x3000
	 * photo on a 1080x1920 screen gives round(4000/1280)=3 and round(3000/720)=4, so the sample
	 * size is 3.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options) {
		// 获取原始图的宽高
		int pWidth = options.outWidth;
		int pHeight = options.outHeight;
		// 统一按竖图比较,宽取较小边
		if(pWidth > pHeight){
			pWidth = options.outHeight;
			pHeight = options.outWidth;
		}

		int inSampleSize = 1;// 默认倍率为1
		int dWidth = DeviceHelper.ScreenWidth;// 获取屏幕的宽度;
		int dHeight = DeviceHelper.ScreenHeight;
		if(dWidth>dHeight){
			dWidth = DeviceHelper.ScreenHeight;// 获取屏幕的宽度;
			dHeight = DeviceHelper.ScreenWidth;
		}
		// 超过屏幕一定的尺寸则缩放
		if (dWidth > 720 || dHeight > 1280) {
			dWidth = 720;
			dHeight = 1280;
		}
		if(pWidth > dWidth || pHeight > dHeight){
			int heightRatio = Math.round((float)pHeight / (float)dHeight);
			int widthRatio = Math.round((float)pWidth / (float)dWidth);
			// 选择缩放比例
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * Both request types end the wait. A successful submit closes the screen, a successful fetch
	 * renders the first row, and other funcType values are ignored.
	 */
	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg, int serviceId, int funcType) {
		if(funcType == CustService.tREAL_AUTHENTICATION){
			endWait();
			if(isSuc){
				Toast.makeText(this, "申请发送成功，我们会尽快审核", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}else{
				Toast.makeText(this, "申请发送失败"+msg, Toast.LENGTH_SHORT).show();
			}
		}else if(funcType == CustService.tGET_AUTHENTICATION){
			endWait();
			if(isSuc){
				List<DataRow> data = reData.getData();
				showAuthenticationInfo(data);
			}else{
				Toast.makeText(this, "获取实名认证信息失败"+msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * On success appends the returned file name to the saved list, with no leading comma for the
	 * first entry, and rebuilds the grid.
	 */
	private class UploadHandlerOSS extends ImageUploadHandler {
		public void onUploadSuccess(String jobId, String fileName) {
			endWait();
			String value = mService.getFromFile(CustService.KLAST_AUTHENTICATION_IMG_URL);
			if(StringHelper.isEmpty(value)){
				mService.saveToFile(CustService.KLAST_AUTHENTICATION_IMG_URL, fileName);
			}else{
				mService.saveToFile(CustService.KLAST_AUTHENTICATION_IMG_URL, value + "," + fileName);
			}
			showAuthenticatonImages();
		}

		/**
		 * The first progress report already dismisses the wait dialog.
		 */
		public void onUploadProgress(String jobId, int progress, int total) {
			endWait();
		}

		public void onUploadFailure(String jobId, int state, String errorMsg) {
			Toast.makeText(RealNameAuthenticationActivity.this, "[图片上传失败]:" + errorMsg, Toast.LENGTH_SHORT).show();
			endWait();
		}
	}

	/**
	 * Opens ImageListAct with the captured comma-separated list as "img_url", and does nothing
	 * when that list is empty.
	 */
	class ImageOnClick implements View.OnClickListener {
		String url = "";

		public ImageOnClick(String imgUrl) {
			url = imgUrl;
		}

		@Override
		public void onClick(View v) {
			if (!StringHelper.isEmpty(url)) {
				Intent intent = new Intent();
				intent.setClass(RealNameAuthenticationActivity.this, ImageListAct.class);
				intent.putExtra("img_url", url);
				startActivity(intent);
			}
		}
	}
}
