/*
 * Lets the user compose a post from text and up to six images, keeping the draft between visits
 * under two keys saved through HouseInfoService. One key holds a comma-joined list of uploaded
 * image URLs and the other holds the text. showDynamicImages rebuilds the image grid and the text
 * field from those keys. A gallery pick (request 1) or a camera shot (request 2) is downsampled,
 * scaled and JPEG-compressed, then uploaded, and UploadHandlerOSS appends the returned URL and
 * redraws. Sending calls CustService.requestForAddDynamic; on success serviceDataBack clears both
 * keys, posts a refresh event and closes the screen.
 */
package com.torvarex.genredohouse.activity.recommend;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.ImageListAct;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.ImageHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.RefreshEvent;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.ImageUploadHandler;
import com.torvarex.genredohouse.network.ImageUploadHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 发布动态
 */
public class AddDynamicActivity extends Activity implements ServiceDelegate {
	private static final String TAG = "torvarex:AddDynamicActivity";
	private EditText mContent;
	private ProgressDialog mPDialog;
	private CustService mService;
	private HouseInfoService srv;
	private ImageView mBack;
	private Button mSend;
	private LinearLayout mImgLayout;
	private List<LinearLayout> mImgLayoutList = new ArrayList<LinearLayout>();
	private LayoutInflater mInflater;
	private Dialog mDialog;
	private View mDialogView;
	private TextView mTakePhoto, mPhotoBook, mImgCount;
	/**
	 * Upper limit on images; the add tile is shown only while fewer URLs are stored.
	 */
	private static final int DYNAMIC_IMG_COUNT = 6;
	/**
	 * Tiles per grid row; also the divisor for tile width in showDynamicImages.
	 */
	private static final int DYNAMIC_IMG_ONELINE = 4;
	private List<String> mUploadSuccessUrl = new ArrayList<String>();
	private String mUploadContent;

	/** 上传图片UI句柄 */
	private class UploadHandlerOSS extends ImageUploadHandler {
		public UploadHandlerOSS() {
		}

		@Override
		public void onUploadSuccess(String job_id, String image_url) {
			AddDynamicActivity.this.endWait();
			// Appends to the stored comma list, e.g. "a" plus "b" gives "a,b"; the first URL is
			// stored alone with no comma.
			String imgUrl = srv.getFromFile("key_last_dynamic_publish_img_url");
			if (StringHelper.isEmpty(imgUrl)) {
				srv.saveToFile("key_last_dynamic_publish_img_url", image_url);
			} else {
				srv.saveToFile("key_last_dynamic_publish_img_url", imgUrl + ","
						+ image_url);
			}
			// The text is saved before the redraw because showDynamicImages overwrites the text
			// field from the stored key.
			srv.saveToFile("key_last_dynamic_publish_param_text",
					mContent.getText().toString());
			showDynamicImages();
		}

		@Override
		public void onUploadProgress(String job_id, int byteCount,
				int totalSize) {
			// Dismisses the wait dialog at the first progress report, not at completion.
			AddDynamicActivity.this.endWait();
		}

		@Override
		public void onUploadFailure(String job_id, final int err_code,
				final String err_msg) {
			Toast.makeText(AddDynamicActivity.this, "[图片上传失败]:" + err_msg,
					Toast.LENGTH_SHORT).show();
			AddDynamicActivity.this.endWait();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic_publish);

		mInflater = LayoutInflater.from(this);
		mDialogView = mInflater.inflate(R.layout.publish_dynamic_dialog, null);
		mTakePhoto = (TextView) mDialogView.findViewById(R.id.dynamic_take_photo);
		mPhotoBook = (TextView) mDialogView.findViewById(R.id.dynamic_photo_book);
		mContent = (EditText) findViewById(R.id.dynamic_publish_content);
		mImgCount = (TextView) findViewById(R.id.dynamic_publish_img_num);
		mImgLayout = (LinearLayout) findViewById(R.id.dynamic_publish_img);
		mImgCount.setText(String.format(getResources().getString(R.string.img_num), 0, DYNAMIC_IMG_COUNT));

		mBack = (ImageView) findViewById(R.id.dynamic_publish_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});

		mSend = (Button) findViewById(R.id.dynamic_publish_send);
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendDynamic();
			}
		});
		
		mService = new CustService(1, this);
		srv = new HouseInfoService(2, this);

		// Restores any saved draft as the screen opens.
		showDynamicImages();
	}

	/**
	 * Each call discards all rows and rebuilds them from the stored keys. Tile width is (screen
	 * width - 80) / 4, e.g. 1080 gives 250. URL i goes into row i / 4, and a new row starts
	 * whenever i % 4 is 0. With 5 URLs, rows hold 4 and 1, and the add tile joins row 5 / 4 = 1.
	 * With 4 URLs, 4 % 4 is 0, so a new row is made for the add tile. With 6 URLs there is no add
	 * tile. With no URLs, a lone add tile goes straight into mImgLayout.
	 */
	private void showDynamicImages() {
		mImgLayout.removeAllViews();
		mImgLayoutList.clear();

		int width = (DeviceHelper.ScreenWidth - 80) / DYNAMIC_IMG_ONELINE;
		String url = srv.getFromFile("key_last_dynamic_publish_img_url");
		String text = srv.getFromFile("key_last_dynamic_publish_param_text");
		if (StringHelper.isNotEmpty(text)) {
			StringHelper.split(text, "|||");
			// Replaces whatever is in the field, which is why every caller saves the field text
			// before calling this method.
			mContent.setText(text);
		}
		if (StringHelper.isEmpty(url)) {
			mImgLayout.addView(newAddImageView(width, width));
			mImgCount.setText(String.format(getResources().getString(R.string.img_num), 0, DYNAMIC_IMG_COUNT));
		} else {
			// Stored URLs are split on commas, so a URL containing a comma would be split into
			// wrong entries.
			String[] item = url.split(",");
			for (int i = 0; i < item.length; i++) {
				if (i % DYNAMIC_IMG_ONELINE == 0) {
					LinearLayout line = new LinearLayout(this);
					line.setOrientation(LinearLayout.HORIZONTAL);
					mImgLayoutList.add(line);
				}
				mImgLayoutList.get(i / DYNAMIC_IMG_ONELINE).addView(
						newImageView(item[i], width, width));
			}
			if (item.length < DYNAMIC_IMG_COUNT) {
				if (item.length % DYNAMIC_IMG_ONELINE == 0) {
					LinearLayout line = new LinearLayout(this);
					line.setOrientation(LinearLayout.HORIZONTAL);
					mImgLayoutList.add(line);
				}
				mImgLayoutList.get(item.length / DYNAMIC_IMG_ONELINE)
						.addView(newAddImageView(width, width));
			}
			for (LinearLayout l : mImgLayoutList) {
				mImgLayout.addView(l);
			}
			mImgCount.setText(String.format(getResources().getString(R.string.img_num), item.length, DYNAMIC_IMG_COUNT));
		}
	}

	/**
	 * Returns null for an empty URL. Otherwise it builds a square tile that loads the image from
	 * the network; a tap opens ImageListAct and a long press offers deletion.
	 */
	private ImageView newImageView(final String url, int width, int height) {
		ImageView addImage;
		if (StringHelper.isEmpty(url)) {
			addImage = null;
		} else {
			addImage = new ImageView(this);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					width, height);
			layout.setMargins(5, 5, 5, 5);// 左、上、右、下
			addImage.setLayoutParams(layout);
			addImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageHttpHelper.getInstance().setNetImg(url, addImage, 0.3f);
			addImage.setOnClickListener(new ImageOnClick(url));
			addImage.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showDelImg(url);
					return true;
				}
			});
		}
		return addImage;
	}

	/**
	 * The placeholder tile; tapping it saves the text and opens the camera/gallery chooser.
	 */
	private ImageView newAddImageView(int width, int height) {
		ImageView addImage = new ImageView(this);
		LinearLayout.LayoutParams layout1 = new LinearLayout.LayoutParams(
				width, height);
		layout1.setMargins(5, 5, 5, 5);// 左、上、右、下
		addImage.setLayoutParams(layout1);
		addImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addImage.setImageResource(R.drawable.body_image);
		addImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View img) {
				showAddDynamicImg();
			}
		});
		return addImage;
	}

	/**
	 * Removes the URL from the stored list. With a comma present, ",url" is tried first, and then
	 * "url,". For "a,b,c", deleting b gives "a,c". Deleting a finds no ",a", so "a," is removed,
	 * giving "b,c". A single entry becomes "". The text is saved and the grid redrawn only when
	 * the list was not already empty.
	 */
	private void showDelImg(final String url) {
		new AlertDialog.Builder(AddDynamicActivity.this)
				.setTitle(getResources().getString(R.string.confirm_del_img))
				.setPositiveButton(
						getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dissDialog();
								String value = srv
										.getFromFile("key_last_dynamic_publish_img_url");
								if (!StringHelper.isEmpty(value)) {
									if (value.contains(",")) {
										if (value.contains("," + url)) {
											value = value.replace("," + url, "");
										} else if (value.contains(url + ",")) {
											value = value.replace(url + ",", "");
										}
									} else {
										value = "";
									}
									srv.saveToFile("key_last_dynamic_publish_img_url", value);
									srv.saveToFile("key_last_dynamic_publish_param_text",
											mContent.getText().toString());
									showDynamicImages();
								}
							}

						})
				.setNegativeButton(
						getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dissDialog();
							}
						}).show();
	}

	/**
	 * Saves the text first, because the upload callback later redraws from the stored key. The
	 * request codes 1 (gallery) and 2 (camera) are matched in onActivityResult.
	 */
	private void showAddDynamicImg() {
		srv.saveToFile("key_last_dynamic_publish_param_text",
				mContent.getText().toString());
		mTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dissDialog();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// "android.media.action.IMAGE_CAPTURE"
				// The camera writes its full-size result to house_temp.jpg in external storage,
				// and onActivityResult reads it back from that path.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "house_temp.jpg")));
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
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();

		// mDialogView is reused by every chooser dialog, and a view can have only one parent, so
		// it is detached from the previous dialog's container before being set again.
		if (mDialogView.getParent() != null) {
			((ViewGroup) mDialogView.getParent()).removeAllViews();
		}
		mDialog.getWindow().setContentView(mDialogView);
	}

	private void dissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A gallery result is used whenever it carries data, whatever the result code. A camera
		// result needs a non-cancelled code and an existing temp file.
		if (requestCode == 1) {// 相册
			if (data != null) {
				Uri uri = data.getData();
				sendImageToServer(uri);
			}
		} else if (requestCode == 2 && resultCode != RESULT_CANCELED) {
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/house_temp.jpg");
			if (temp.exists()) {
				sendImageToServer(Uri.fromFile(temp));
			}
		}
	}

	/**
	 * Posting needs at least images or text. The wait dialog opened here is closed in
	 * serviceDataBack.
	 */
	private void sendDynamic() {
		String imgUrl = srv.getFromFile("key_last_dynamic_publish_img_url");
		mUploadContent = mContent.getText().toString();

		if (StringHelper.isEmpty(imgUrl) && StringHelper.isEmpty(mUploadContent)) {
			Toast.makeText(this, "请填写相关分享内容", Toast.LENGTH_SHORT).show();
		} else {
			String tags = "1";
			beginWait("正在发送...");
			mService.requestForAddDynamic(mUploadContent, imgUrl, tags, "", "");
		}
	}

	/**
	 * Any image wider than 720 px is scaled to 720 wide, keeping its aspect ratio, and compressed
	 * at quality 35; other images use quality 50. For example, 1440x1080 becomes 720x540. A failed
	 * decode closes the wait dialog at once; otherwise it stays open until an UploadHandlerOSS
	 * callback.
	 */
	private void sendImageToServer(Uri uri) {
		if (uri != null) {
			beginWait("正在上传图片");
			Bitmap mp = getBitmap(uri);
			if (mp == null) {
				endWait();
				return;
			}
			int width = mp.getWidth();
			int height = mp.getHeight();
			int quality = 50;
			if (width > 720) {
				height = height * 720 / width;
				width = 720;
				quality = 35;
			}

			mp = ImageHelper.zoomImage(mp, width, height);
			ImageUploadHelper upload = new ImageUploadHelper(new UploadHandlerOSS());
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			mp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			byte[] bytes = stream.toByteArray();
			upload.uploadData(null, bytes);
			
			// The JPEG bytes have already been copied out, so the bitmap is recycled to free its
			// pixel memory right away.
			if (mp != null) {
                mp.recycle();
            }
		}
	}

	/**
	 * Each call creates a new dialog and replaces mPDialog, so endWait dismisses only the dialog
	 * from the most recent call.
	 */
	private void beginWait(String msg) {
		mPDialog = ProgressDialog.show(this, "提示", msg);
	}

	private void endWait() {
		if (mPDialog != null) {
			mPDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImgLayoutList.clear();
		mUploadSuccessUrl.clear();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg,
			int serviceId, int funcType) {
		// Only result 2201 is handled. On success, the published draft is cleared and the refresh
		// event is posted before the screen closes.
		if (funcType == CustService.tDYNAMIC_ADD) {
			// On failure the draft keys are left as they are, so the user can retry without
			// rebuilding the post.
			if (!isSuc) {
				Log.e(TAG, "发送失败 " + msg);
				Toast.makeText(this, "发送失败[" + msg + "]", Toast.LENGTH_SHORT).show();
				endWait();
			} else {
				srv.saveToFile("key_last_dynamic_publish_img_url", "");
				srv.saveToFile("key_last_dynamic_publish_param_text", "");
				EventCenter.share().post(new RefreshEvent(RefreshEvent.REFRESH_DYNAMIC_LIST, true));
				endWait();
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	/**
	 * Two passes: the first fills only outWidth/outHeight, and the second decodes with the
	 * computed sample size. Each pass opens and closes its own stream. Returns null for a null uri
	 * or a missing file.
	 */
	public Bitmap getBitmap(Uri uri) {
		Bitmap mp = null;
		if (uri != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			try {
				options.inJustDecodeBounds = true;
				InputStream in = getContentResolver().openInputStream(uri);
				mp = BitmapFactory.decodeStream(in, null, options);
				in.close();
				options.inSampleSize = calculateInSampleSize(options);
				options.inJustDecodeBounds = false;
				in = getContentResolver().openInputStream(uri);
				mp = BitmapFactory.decodeStream(in, null, options);
				in.close();
			} catch (IOException e) {
				Log.e(TAG, "获取图片异常uri=" + uri);
				e.printStackTrace();
			}
		}
		return mp;
	}

	/**
	 * Both the image and the target are put in portrait form, with the shorter side as width, and
	 * the target is capped at 720x1280. When the image exceeds the target, each side's ratio is
	 * rounded and the smaller ratio is used. For a 3000x4000 image against 720x1280, the height
	 * ratio rounds 3.125 to 3 and the width ratio rounds 4.17 to 4, giving 3. An image within
	 * bounds gives 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options opt) {
		int img_w = opt.outWidth;
		int img_h = opt.outHeight;
		if (img_w > img_h) {
			img_w = opt.outHeight;
			img_h = opt.outWidth;
		}

		int inSampleSize = 1;
		int resWidth = DeviceHelper.ScreenWidth;
		int resHeight = DeviceHelper.ScreenHeight;
		if (resWidth > resHeight) {
			resWidth = DeviceHelper.ScreenHeight;
			resHeight = DeviceHelper.ScreenWidth;
		}
		// If either side is over its cap, both are replaced; for example, a 1080x1920 screen gives
		// a target of 720x1280.
		if (resWidth > 720 || resHeight > 1280) {
			resWidth = 720;
			resHeight = 1280;
		}
		if (img_w > resWidth || img_h > resHeight) {
			int heightRatio = Math.round( (float) img_h / (float) resHeight);
			int widthRatio = Math.round( (float) img_w / (float) resWidth);
			if (heightRatio < widthRatio) {
				inSampleSize = heightRatio;
			} else {
				inSampleSize = widthRatio;
			}
		}
		return inSampleSize;
	}
	
	/**
	 * Opens the full-image viewer with the URL passed as the "img_url" extra; an empty URL does
	 * nothing.
	 */
	class ImageOnClick implements View.OnClickListener{
		String url = "";
		public ImageOnClick(String imgUrl){
			url = imgUrl;
		}
		@Override
		public void onClick(View v) {
			if(!StringHelper.isEmpty(url)){
				Intent intent = new Intent();
				intent.setClass(AddDynamicActivity.this, ImageListAct.class);
				intent.putExtra("img_url", url);
				AddDynamicActivity.this.startActivity(intent);
			}
		}
	}
}
