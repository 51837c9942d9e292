/*
 * Lets the user compose a requirement post (a type, from and to places, text, and up to six
 * images) and send it. The draft is kept through srv.saveToFile/getFromFile under two keys: a
 * comma-separated list of uploaded image URLs, and the four text fields joined with "|||".
 * showDynamicImages rebuilds the image grid and the fields from those keys. An image picked from
 * the gallery or taken with the camera comes back through onActivityResult, is scaled down,
 * JPEG-compressed and uploaded; UploadHandlerOSS then appends the returned URL and redraws. On
 * send the input is checked and mService.requestForAddReq is called; on success serviceDataBack
 * clears the draft, posts a refresh event and closes the screen.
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.component.SingleChooseDelegate;
import com.torvarex.genredohouse.component.SingleChooseDialogUtil;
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
import java.util.Arrays;
import java.util.List;

public class AddRequirementActivity extends Activity implements ServiceDelegate {

	private final static String TAG = "torvarex:AddRequirementActivity";
	/**
	 * Maximum number of images per post; the add tile is no longer shown once the stored URL list
	 * reaches this count.
	 */
	private final static int DYNAMIC_IMG_COUNT = 6;
	/**
	 * Number of tiles per grid row; it also divides the usable screen width to size each square
	 * tile.
	 */
	private final static int DYNAMIC_IMG_ONELINE = 4;

	/**
	 * Holds whichever dialog was shown last, the type chooser or the photo-source dialog, so
	 * dissDialog closes that one.
	 */
	private Dialog mDialog;
	private LayoutInflater mInflater;
	/**
	 * Inflated once and reused every time the photo-source dialog opens, which is why
	 * showAddDynamicImg first detaches it from its previous parent.
	 */
	private View mDialogView;

	private TextView mTakePhoto;
	private TextView mPhotoBook;
	private EditText mContent;
	private EditText fromText;
	private EditText toText;
	private TextView toTagText;
	private TextView typeText;
	private TextView mImgCount;
	private ImageView mBack;
	private Button mSend;
	private LinearLayout mImgLayout;
	private LinearLayout placeLayout;
	private ProgressDialog mPDialog;

	private CustService mService;
	private HouseInfoService srv;
	private String mUploadContent;
	private List<String> mUploadSuccessUrl = new ArrayList<String>();
	/**
	 * Row layouts of the image grid, rebuilt on every redraw; image i goes into row i /
	 * DYNAMIC_IMG_ONELINE.
	 */
	private List<LinearLayout> mImgLayoutList = new ArrayList<LinearLayout>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_requirement_publish);

		mInflater = LayoutInflater.from(this);
		mDialogView = mInflater.inflate(R.layout.publish_dynamic_dialog, null);
		// The two photo-source options are looked up in the dialog view, not in the activity
		// layout.
		mTakePhoto = (TextView) mDialogView.findViewById(R.id.dynamic_take_photo);
		mPhotoBook = (TextView) mDialogView.findViewById(R.id.dynamic_photo_book);
		mContent = (EditText) this.findViewById(R.id.dynamic_publish_content);
		mImgCount = (TextView) this.findViewById(R.id.dynamic_publish_img_num);
		mImgLayout = (LinearLayout) this.findViewById(R.id.dynamic_publish_img);

		fromText = (EditText) this.findViewById(R.id.dynamic_publish_from);
		toText = (EditText) this.findViewById(R.id.dynamic_publish_to);
		toTagText = (TextView) this.findViewById(R.id.dynamic_publish_to_tag);

		typeText = (TextView) this.findViewById(R.id.dynamic_publish_type);
		typeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseType();
			}
		});
		placeLayout = (LinearLayout) this.findViewById(R.id.dynamic_publish_place);

		// Shows 0 of DYNAMIC_IMG_COUNT until showDynamicImages replaces it with the restored
		// count.
		mImgCount.setText(String.format(this.getResources()
						.getString(R.string.img_num), 0,DYNAMIC_IMG_COUNT));

		// button
		mBack = (ImageView) this.findViewById(R.id.dynamic_publish_back);
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			}
		});

		mSend = (Button) this.findViewById(R.id.dynamic_publish_send);
		mSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendDynamic();
			}
		});

		// request data
		mService = new CustService(1, this);
		// Both services report to serviceDataBack, which filters by funcType. srv is also used as
		// the local draft store.
		srv = new HouseInfoService(2, this);

		// show
		showDynamicImages();
	}

	private void chooseType() {
		// The options come from requirement_type_arr. sendDynamic maps these same entries, by
		// position, to the type codes it sends.
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().requirement_type_arr);
		SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(this,typeText.getText().toString(), arr, null, "请选择类别", new SingleChooseDelegate() {
			@Override
			public void onClickOption(String option) {
				// Index 1 is the type that sendDynamic sends as "2", for which from/to are not
				// both required. For that type the destination label becomes a location label.
				if(LocalHelper.share().enumData.getData().requirement_type_arr[1].equals(option)) {
					toTagText.setText("所在地");
				} else {
					toTagText.setText("目的地");					
				}
			}
		});
		mDialog = singleDia.showDialog(typeText);
	}
	
	/**
	 * Restores the typed fields and draws the image grid from the draft store. Callers save the
	 * current field text first, because the restore here overwrites the fields.
	 */
	private void showDynamicImages() {
		mImgLayout.removeAllViews();
		mImgLayoutList.clear();
		// Tile side length in pixels, e.g. ScreenWidth 1080 gives (1080 - 80) / 4 = 250.
		int width = (DeviceHelper.ScreenWidth - 80) / DYNAMIC_IMG_ONELINE;
		String url = srv.getFromFile("key_last_dynamic_publish_img_url");
		String params = srv.getFromFile("key_last_dynamic_publish_param_text");
		if(StringHelper.isNotEmpty(params)) {
			String[] strs = StringHelper.split(params,"|||");
			// Fields are restored only when the split yields exactly four pieces; otherwise they
			// keep their current text.
			if(strs.length==4) {
				typeText.setText(strs[0]);
				fromText.setText(strs[1]);
				toText.setText(strs[2]);
				mContent.setText(strs[3]);
			}
		}
		if (!StringHelper.isEmpty(url)) {
			String[] item = url.split(",");
			for (int i = 0; i < item.length; i++) {
				// Starts a new row every four images, e.g. five images give row 0 with images 0 to
				// 3 and row 1 with image 4.
				if (i % DYNAMIC_IMG_ONELINE == 0) {
					LinearLayout l = new LinearLayout(this);
					l.setOrientation(LinearLayout.HORIZONTAL);
					mImgLayoutList.add(l);
				}
				mImgLayoutList.get(i / DYNAMIC_IMG_ONELINE).addView(newImageView(item[i], width,width));
			}
			// The add tile appears only below six images. With 4 images, 4 % 4 == 0, so a new row
			// 1 is created for it. With 5 it joins row 1 beside the fifth image. With 6 it is left
			// out.
			if (item.length < DYNAMIC_IMG_COUNT) {
				if (item.length % DYNAMIC_IMG_ONELINE == 0) {
					LinearLayout l = new LinearLayout(this);
					l.setOrientation(LinearLayout.HORIZONTAL);
					mImgLayoutList.add(l);
				}
				mImgLayoutList.get(item.length / DYNAMIC_IMG_ONELINE).addView(newAddImageView(width, width));
			}
			for (LinearLayout l : mImgLayoutList) {
				mImgLayout.addView(l);
			}
			mImgCount.setText(String.format(this.getResources().getString(R.string.img_num), item.length, DYNAMIC_IMG_COUNT));
		} else {
			// With no stored images, the add tile goes straight into mImgLayout without a row
			// wrapper.
			mImgLayout.addView(newAddImageView(width, width));
			mImgCount.setText(String.format(this.getResources().getString(R.string.img_num), 0, DYNAMIC_IMG_COUNT));
		}
	}

	/**
	 * Builds a square tile with 5 px margins that loads the URL. Tapping opens the image viewer; a
	 * long press asks to delete it. Returns null for an empty URL.
	 */
	private ImageView newImageView(final String url, int width, int height) {
		ImageView img = null;
		if (StringHelper.isEmpty(url)) {

		} else {
			img = new ImageView(this);
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width, height);
			layout.setMargins(5, 5, 5, 5);
			img.setLayoutParams(layout);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageHttpHelper.getInstance().setNetImg(url, img, 0.3F);
			img.setOnClickListener(new ImageOnClick(url));
			img.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showDelImg(url);
					// Returning true consumes the long press, so the click listener does not also
					// run when the finger lifts.
					return true;
				}
			});
		}
		return img;
	}
	/**
	 * The placeholder tile; tapping it opens the camera/gallery chooser.
	 */
	private ImageView newAddImageView(int width, int height) {
		ImageView img = new ImageView(this);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width, height);
		layout.setMargins(5, 5, 5, 5);
		img.setLayoutParams(layout);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setImageResource(R.drawable.body_image);
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDynamicImg();
			}
		});
		return img;
	}
	/**
	 * On confirm, removes url from the stored comma list. ",url" is tried before "url,". For
	 * example, "a,b,c" minus b gives "a,c", and minus a gives "b,c". A list with no comma is
	 * cleared whatever url is. replace removes every matching occurrence.
	 */
	private void showDelImg(final String url) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.confirm_del_img))
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						dissDialog();
						String value = srv.getFromFile("key_last_dynamic_publish_img_url");
						if(!StringHelper.isEmpty(value)) {
							if(value.contains(",")) {								
								if(value.contains(","+url)) {
									value = value.replace("," + url, "");
								} else if(value.contains(url+",")) {
									value = value.replace(url+",", "");
								}
							} else {
								value = "";
							}
							srv.saveToFile("key_last_dynamic_publish_img_url",value);
							// Saves the current field text before redrawing, because
							// showDynamicImages restores the fields from this key.
							srv.saveToFile("key_last_dynamic_publish_param_text",typeText.getText().toString()+"|||"+fromText.getText().toString()+"|||"+toText.getText().toString()+"|||"+mContent.getText().toString());
							showDynamicImages();
						}
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dissDialog();
					}
				}).show();
	}

	private void showAddDynamicImg() {
		// Saves the fields now, so the draft survives the trip to the camera or gallery activity
		// and the redraw after upload.
		srv.saveToFile("key_last_dynamic_publish_param_text",typeText.getText().toString()+"|||"+fromText.getText().toString()+"|||"+toText.getText().toString()+"|||"+mContent.getText().toString());

		mTakePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dissDialog();
				// 激活相机
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to a fixed file in external storage; onActivityResult reads
				// the same path for request code 2.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "house_temp.jpg")));
				intent.putExtra("orientation", 0);
				// 开启一个带有返回值的Activity
				startActivityForResult(intent, 2);
			}
		});
		mPhotoBook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dissDialog();
				// 激活系统图库，选择一张图片
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				// 设置数据类型
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// 开启一个带有返回值的Activity
				startActivityForResult(intent, 1);
			}
		});

		// A new AlertDialog is created each time. Its content is replaced with mDialogView only
		// after show(), once its window exists.
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		// detach the reused dialog view from its previous parent
		if (mDialogView.getParent() != null) {
			((ViewGroup) mDialogView.getParent()).removeAllViews();
		}

		mDialog.getWindow().setContentView(mDialogView);
	}

	/**
	 * Closes only the dialog most recently stored in mDialog.
	 */
	private void dissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 is the gallery, which returns the picked image URI in data. Request 2 is the
		// camera, whose result is read from the fixed temp file.
		if (requestCode == 1) {
			if (data != null) {
				Uri uri = data.getData();
				sendImageToServer(uri);
			}
		} else if (requestCode == 2) {
			if (resultCode != RESULT_CANCELED) {
				File temp = new File(Environment.getExternalStorageDirectory()+ "/house_temp.jpg");
				// The upload starts only if the capture file is present.
				if (temp.exists()) {
					sendImageToServer(Uri.fromFile(temp));
				}
			}
		}
	}

	/**
	 * Requires images or text, then a type. From and to are required unless the type code is "2".
	 * The progress dialog stays up until serviceDataBack ends it.
	 */
	private void sendDynamic() {
		String url = srv.getFromFile("key_last_dynamic_publish_img_url");
		mUploadContent = mContent.getText().toString();
		if (StringHelper.isEmpty(url) && StringHelper.isEmpty(mUploadContent)) {
			Toast.makeText(this,"请填写相关动态内容", Toast.LENGTH_SHORT).show();
			return;
		} else {
			String typeDesc = typeText.getText().toString();
			String fromString = fromText.getText().toString();
			String toString = toText.getText().toString();
			if(StringHelper.isEmpty(typeDesc)) {
				Toast.makeText(this, "请选择【类别】", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Matches the displayed type text against the enum array by position: 0 gives "1", 1
			// gives "2", 2 gives "3". Text matching none of them keeps "1".
			String type = "1";
			String[] types = LocalHelper.share().enumData.getData().requirement_type_arr;
			if(typeDesc.equals(types[0])) {
				type = "1";
			} else if(typeDesc.equals(types[1])) {
				type = "2";
			} else if(typeDesc.equals(types[2])) {
				type = "3";
			}
			if(!"2".equals(type) && (StringHelper.isEmpty(fromString) || StringHelper.isEmpty(toString))) {
				Toast.makeText(this,"请填写【出发地】和【目的地】",Toast.LENGTH_SHORT).show();
				return;				
			} else {
				beginWait("正在发送动态...");
				mService.requestForAddReq(mUploadContent,url,type,fromString,toString);
			}
		}
	}

	/**
	 * Images wider than 720 px are scaled to width 720 with the aspect ratio kept, and compressed
	 * at quality 35 instead of 50. For example, 1440x1080 gives 1080*720/1440 = 540, so 720x540 at
	 * quality 35. Multiplying before dividing keeps integer precision.
	 */
	private void sendImageToServer(Uri uri) {
		if (uri != null) {
			beginWait("正在上传图片");
			Bitmap mp = getBitmap(uri);
			if (mp == null) {
				endWait();
				return;
			}
			int quality = 50;
			int width = mp.getWidth();
			int height = mp.getHeight();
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
			// The result arrives asynchronously in UploadHandlerOSS, which ends the wait dialog.
			upload.uploadData(null, bytes);

			if (mp != null) {
				// Recycling is done only after the JPEG bytes have been copied out of the stream.
				mp.recycle();
			}
		}
	}

	/**
	 * Each call creates a new progress dialog and replaces the field, so endWait can dismiss only
	 * the latest one.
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
	public void serviceDataBack(RetData reData, boolean isSuc, String msg,int serviceId, int funcType) {
		// Only results of the add-requirement call are handled; other function types are ignored.
		if (funcType == CustService.tREQUEMENT_ADD) {
			if (isSuc) {
				// The published draft is cleared, and other screens are told to refresh before this one
				// closes.
				srv.saveToFile("key_last_dynamic_publish_img_url", "");
				srv.saveToFile("key_last_dynamic_publish_param_text", "");
				// The refresh event lets other screens reload their requirement lists before this
				// one closes.
				EventCenter.share().post(new RefreshEvent(RefreshEvent.REFRESH_REQUIREMENT_LIST,true));
				endWait();
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
			} else {
				Log.e(TAG, "发送需求失败 " + msg);
				Toast.makeText(this, "发送失败[" + msg + "]", Toast.LENGTH_SHORT).show();
				endWait();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left,
				R.anim.out_to_right);
	}

	/**
	 * Receives the callbacks for the uploads started in sendImageToServer.
	 */
	private class UploadHandlerOSS extends ImageUploadHandler {
		@Override
		public void onUploadSuccess(String job_id,String url) {
			endWait();
			// Appends the new URL to the comma list, or starts the list if it is empty, then saves
			// the fields and redraws the grid.
			String value = srv.getFromFile("key_last_dynamic_publish_img_url");
			if(StringHelper.isEmpty(value)) {				
				srv.saveToFile("key_last_dynamic_publish_img_url", url);
			} else {
				srv.saveToFile("key_last_dynamic_publish_img_url", value+","+url);
			}
			srv.saveToFile("key_last_dynamic_publish_param_text",typeText.getText().toString()+"|||"+fromText.getText().toString()+"|||"+toText.getText().toString()+"|||"+mContent.getText().toString());			showDynamicImages();
		}

		@Override
		public void onUploadProgress(String job_id, int byteCount,int totalSize) {
			// The wait dialog closes at the first progress report, not at completion.
			endWait();
		}

		@Override
		public void onUploadFailure(String job_id, int err_code,String err_info) {
			Toast.makeText(AddRequirementActivity.this,"[图片上传失败]:" + err_info, Toast.LENGTH_SHORT).show();
			endWait();
		}
	}
    /**
     * Decodes in two passes, bounds first and then pixels with a sample size. Returns null if uri
     * is null or an IOException occurs; sendImageToServer stops in that case.
     */
    public Bitmap getBitmap(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            try {
                // First pass reads only the dimensions; no bitmap is returned, so the stream is
                // closed and opened a second time for the real decode.
                options.inJustDecodeBounds = true;
                InputStream in = getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                // The sample size is computed from the outWidth/outHeight filled in by the
                // bounds-only pass.
                options.inSampleSize = calculateInSampleSize(options);
                options.inJustDecodeBounds = false;
                in = getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "获取图片异常uri="+uri);
                e.printStackTrace();
            }
        }
        return bitmap;
    } 
    /**
     * Picks the decode step as the smaller of the rounded short-side and long-side ratios. For
     * example, a 3024x4032 photo on a 1080x1920 screen (capped to 720x1280) gives round(4032/1280)
     * = 3 and round(3024/720) = 4, so 3. A rounded ratio can be 0; BitmapFactory treats values
     * below 1 as 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {  
        final int width = options.outWidth;  
        final int height = options.outHeight;  
        // compare the short side with the short side and the long side with the long side
        int w = width>height?height:width;
        int h = width>height?width:height;
        int inSampleSize = 1;  
        int standardW = DeviceHelper.ScreenWidth>DeviceHelper.ScreenHeight?DeviceHelper.ScreenHeight:DeviceHelper.ScreenWidth;
        int standardH = DeviceHelper.ScreenWidth>DeviceHelper.ScreenHeight?DeviceHelper.ScreenWidth:DeviceHelper.ScreenHeight;
        // Larger screens are capped to a 720x1280 target, so decoded images stay near that size.
        if (standardW > 720 || standardH > 1280) {
        	standardW = 720;
        	standardH = 1280;
        }
        if (w > standardW || h > standardH) {  
            final int heightRatio = Math.round((float) h / (float) standardH);  
            final int widthRatio = Math.round((float) w / (float) standardW);  
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;  
        }   
        return inSampleSize; 
    }  
    
	/**
	 * Opens ImageListAct with the single tapped URL passed as "img_url"; an empty URL does
	 * nothing.
	 */
	class ImageOnClick implements OnClickListener {
		String url = "";

		public ImageOnClick(String imageUrl) {
			url = imageUrl;
		}

		@Override
		public void onClick(View v) {
			if (!StringHelper.isEmpty(url)) {
				Intent intent = new Intent();
				intent.setClass(AddRequirementActivity.this, ImageListAct.class);
				intent.putExtra("img_url",url);
				AddRequirementActivity.this.startActivity(intent);
			}
		}
	}
}
