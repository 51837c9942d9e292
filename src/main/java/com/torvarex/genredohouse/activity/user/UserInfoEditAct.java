/*
 * Lets the current user edit their profile fields and face image, then sends the whole profile to
 * the server. Fields are filled from the "data" extra map, or from the shared local user info when
 * that map is empty. Tapping a field opens a choice dialog, a date picker or the location picker,
 * with the field's view handed over as target. A new face image goes from camera or gallery to
 * ImageCropActivity, then is scaled and uploaded, and its URL is kept in faceUrl. doSave sends all
 * field texts through CustService, and serviceDataBack then either finishes or opens
 * HouseInfoEditAct, whose result 1 also finishes this screen.
 */
package com.torvarex.genredohouse.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.ImageHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.component.DateTimePickDialogUtil;
import com.torvarex.genredohouse.component.ImageCropActivity;
import com.torvarex.genredohouse.component.LocationPickActivity;
import com.torvarex.genredohouse.component.MutiChooseDialogUtil;
import com.torvarex.genredohouse.component.SingleChooseDelegate;
import com.torvarex.genredohouse.component.SingleChooseDialogUtil;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.ImageUploadHandler;
import com.torvarex.genredohouse.network.ImageUploadHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;
import com.torvarex.genredohouse.view.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// 用户信息编辑
public class UserInfoEditAct extends Activity implements OnClickListener,ServiceDelegate {
	/**
	 * Holds the values showInfo displays. When the intent map is empty it is replaced by the
	 * shared LocalHelper userInfoData reference itself, so from then on both names point to one
	 * object.
	 */
	public DataRow dataIn = new DataRow();
	CircleImageView faceImg;
	EditText nameText;
	TextView sexText;
	TextView birthText;
	TextView familyText;
	TextView wishText;
	TextView familyStateText;
	TextView userStateText;
	TextView childText;
	EditText homeTownText;
	
	/**
	 * URL sent as "face_url" on save. It starts as the stored value and changes only in
	 * onUploadSuccess, so a failed upload keeps the previous URL.
	 */
	String faceUrl = "";
	
	private LayoutInflater		mInflater;
	private TextView			mDialogTitle;
	private TextView			mTakePhoto;
	private TextView			mPhotoBook;
	
	private ProgressDialog pd;
	/**
	 * Most recently shown choice or photo-source dialog. The photo buttons dismiss it before
	 * leaving, and onDestroy dismisses it so it does not outlive the activity.
	 */
	private AlertDialog mDialog;
	
	LinearLayout wantLayout;
	TextView wantAddrText;
	/**
	 * Coordinates of the wanted address, kept as strings. They are never displayed, only carried
	 * from dataIn or the location picker into the save request.
	 */
	String lat_want,lng_want;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_user_edit);
		// Keeps the keyboard hidden on entry, and resizes the window when the keyboard appears so
		// lower fields stay reachable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mInflater = LayoutInflater.from(this);
		
		dataIn.putAll((HashMap<String, String>) this.getIntent().getSerializableExtra("data"));
		// An empty map means the caller passed no profile, so the shared user info is shown
		// instead.
		if (dataIn.size() < 1) {
			dataIn = LocalHelper.share().userInfoData;
		}
		
		ImageView backBtn = (ImageView) this.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UserInfoEditAct.this.finish();
				// The slide-out animation pair used here is also used in onBackPressed and after a
				// successful save.
				UserInfoEditAct.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		Button saveBtn = (Button) this.findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doSave();
			}
		});
		Button modifyPwdBtn = (Button) this.findViewById(R.id.modify_pwd_btn);
		modifyPwdBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent itt = new Intent(UserInfoEditAct.this,ModifyPwdActivity.class);
				UserInfoEditAct.this.startActivity(itt);
				UserInfoEditAct.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
		
		nameText = (EditText) this.findViewById(R.id.name_text);
		sexText = (TextView) this.findViewById(R.id.sex_text);
		sexText.setOnClickListener(this);
		birthText = (TextView) this.findViewById(R.id.user_edit_birth_text);
		birthText.setOnClickListener(this);
		familyText = (TextView) this.findViewById(R.id.family_text);
		familyText.setOnClickListener(this);
		wishText = (TextView) this.findViewById(R.id.wish_text);
		wishText.setOnClickListener(this);
		userStateText = (TextView) this.findViewById(R.id.user_edit_user_state_text);
		userStateText.setOnClickListener(this);
		familyStateText = (TextView) this.findViewById(R.id.user_edit_family_state_text);
		familyStateText.setOnClickListener(this);
		childText = (TextView) this.findViewById(R.id.user_edit_user_child_text);
		childText.setOnClickListener(this);
		homeTownText = (EditText) this.findViewById(R.id.user_edit_hometown_text);
		faceImg= (CircleImageView) this.findViewById(R.id.face_image);
		faceImg.setOnClickListener(this);
		
		wantLayout = (LinearLayout)this.findViewById(R.id.user_edit_addr_want_layout);
		wantAddrText = (TextView) this.findViewById(R.id.user_edit_addr_want_text);
		wantAddrText.setOnClickListener(this);
		
		// Must run after every view above is looked up, because it writes into each of them.
		showInfo();
	}
	
	@Override
	public void onClick(View view) {
		// Hides the keyboard before any picker opens. nameText's token serves all fields because
		// they share one window.
		InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0);

		switch (view.getId()) {
		case R.id.face_image://头像
			chooseFaceImg();
			break;
		case R.id.sex_text://性别
			chooseSex();
			break;
		case R.id.user_edit_birth_text://出生日期
			chooseBirth();
			break;	
		case R.id.user_edit_user_state_text://我的状态
			chooseUserState();
			break;
		case R.id.user_edit_addr_want_text://想住的位置
			chooseLocation();
			break;
		case R.id.user_edit_user_child_text://小孩情况
			chooseChildDesc();
			break;

		case R.id.user_edit_family_state_text://家庭情况
			chooseFamilyState();
			break;	
		case R.id.family_text:	//关键字家庭标签
			chooseFamily();
			break;
		case R.id.wish_text://想去的城市
			chooseWish();
			break;
		default:
			break;
		}
	}
	
	//选择性别
	private void chooseSex() {
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().sex_arr);
		// The field's current text is passed as the preselected option, and sexText is given to
		// the dialog as its target view.
		SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(this, this.sexText.getText().toString(), arr, "请选择性别");
		mDialog = singleDia.showDialog(sexText);
	}
	
	//选择出生年月日
	private void chooseBirth() {
		DateTimePickDialogUtil picker = new DateTimePickDialogUtil(this,this.birthText.getText().toString());
		picker.dateTimePicKDialog(this.birthText);
	}
	
	//选择我的状态
	private void chooseUserState() {
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().user_state_arr);
		List<String> desc = Arrays.asList(LocalHelper.share().enumData.getData().user_state_desc_arr);
		// Descriptions are shown beside the options. The delegate shows the wanted-location row
		// only for states that isStateTraffic accepts, which matches the checks in showInfo and
		// doSave.
		SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(this, this.userStateText.getText().toString(),arr,desc ,"请选择您的关注",new SingleChooseDelegate() {

			@Override
			public void onClickOption(String option) {
				if(LocalHelper.share().enumData.getData().isStateTraffic(option))
				{
					wantLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					wantLayout.setVisibility(View.GONE);
				}
			}
		});
		mDialog = singleDia.showDialog(this.userStateText);
	}
	
	//选择想住的位置
	private void chooseLocation() {
		Intent itt = new Intent();
		itt.setClass(this, LocationPickActivity.class);
		// Request 2000 is handled in onActivityResult, where result code 1 carries "addr", "lat"
		// and "lng".
		this.startActivityForResult(itt, 2000);
	}
	
	//家庭情况
	private void chooseFamilyState() {
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().family_state_arr);
		SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(this, this.familyStateText.getText().toString(),arr, "请选择您的家庭状态");
		mDialog = singleDia.showDialog(familyStateText);
	}
	
	//个人标签
	private void chooseFamily() {
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().family_keyword_arr);
		// The current comma-separated text is split into the preselected entries, so "a,b" starts
		// with a and b ticked.
		List<String> choosedArr = Arrays.asList(StringHelper.split(this.familyText.getText().toString(),","));
		MutiChooseDialogUtil dia = new MutiChooseDialogUtil(this, choosedArr, arr,"请选择个人标签",8);
		mDialog = dia.showDialog(familyText);
	}
	
	//选择想去的城市
	private void chooseWish() {
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().city_arr);
		List<String> choosedArr = Arrays.asList(StringHelper.split(this.wishText.getText().toString(),","));
		MutiChooseDialogUtil dia = new MutiChooseDialogUtil(this, choosedArr, arr, "请选择你想去...",8);
		mDialog = dia.showDialog(wishText);
	}
	
	//选择小孩年龄
	private void chooseChildDesc() {
		List<String> arr = Arrays.asList(LocalHelper.share().enumData.getData().child_desc_arr);
		SingleChooseDialogUtil singleDia = new SingleChooseDialogUtil(this, this.childText.getText().toString(),arr, "请选择小孩年龄");
		mDialog = singleDia.showDialog(childText);
	}
	
	
	//=========显示数据信息
	public void showInfo()
	{
		// Each field is read from dataIn by the same key doSave later sends, so a key renamed here
		// must also be renamed there.
		nameText.setText(dataIn.getString("nick_name"));
		sexText.setText(dataIn.getString("sex"));
		birthText.setText(dataIn.getString("birth"));
		familyText.setText(dataIn.getString("family_keyword"));
		wishText.setText(dataIn.getString("wish_home"));
		faceUrl = dataIn.getString("face_url");
		userStateText.setText(dataIn.getString("user_state"));
		familyStateText.setText(dataIn.getString("family_state"));
		childText.setText(dataIn.getString("child_desc"));
		homeTownText.setText(dataIn.getString("home_town"));
		lat_want = dataIn.getString("lat_want");
		lng_want = dataIn.getString("lng_want");
		wantAddrText.setText(dataIn.getString("addr_want"));
		
		// Sets the wanted-location row from the loaded state, so it matches before the user
		// changes anything.
		if(LocalHelper.share().enumData.getData().isStateTraffic(this.userStateText.getText().toString()))
		{
			this.wantLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			wantLayout.setVisibility(View.GONE);
		}
		
		ImageHttpHelper.getInstance().setFaceImg(dataIn.getString("face_url"), faceImg);

	}
	
	//保存信息
	public void doSave() {
		// Checks run in order: the wanted address, which is required only for traffic states, then
		// the state, then the nickname. Only the first failing check shows a toast, and nothing is
		// sent. For example, with both state and nickname empty, only the state toast appears.
		if(LocalHelper.share().enumData.getData().isStateTraffic(this.userStateText.getText().toString()) && StringHelper.isEmpty(this.wantAddrText.getText().toString()))
		{
			Toast.makeText(this, "请选择【想住的位置】",Toast.LENGTH_SHORT).show();
		}
		else if(StringHelper.isEmpty(this.userStateText.getText().toString()))
		{
			Toast.makeText(this, "请选择【关注】",Toast.LENGTH_SHORT).show();
		}
		else if(StringHelper.isEmpty(this.nameText.getText().toString()))
		{
			Toast.makeText(this, "请填写【昵称】",Toast.LENGTH_SHORT).show();
		}
		else{
			DataRow params = new DataRow();
			// Credentials from the local user data go with every update.
			params.set("user_id", LocalHelper.share().user.getData().user_id);
			params.set("sec", LocalHelper.share().user.getData().sec);
			params.set("nick_name", nameText.getText().toString());
			params.set("face_url", faceUrl);
			params.set("sex", this.sexText.getText().toString());
			params.set("birth", this.birthText.getText().toString());
			params.set("family_keyword", this.familyText.getText().toString());
			params.set("wish_home", this.wishText.getText().toString());
			params.set("user_state", this.userStateText.getText().toString());
			params.set("family_state", this.familyStateText.getText().toString());
			params.set("child_desc", this.childText.getText().toString());
			params.set("home_town", this.homeTownText.getText().toString());
			
			//想住的位置
			params.set("addr_want", this.wantAddrText.getText().toString());
			params.set("lng_want", lng_want);
			params.set("lat_want", lat_want);
			
			// Service id 1 is the value serviceDataBack tests. The wait dialog opened here is
			// closed there.
			CustService srv = new CustService(1,this);
			beginWait("保存中...");
			srv.requestForUpdateUserInfo(params);
		}
	}
	
	
	public void chooseFaceImg(){
		// The custom layout becomes the window content only after show(), so the dialog's own
		// setup during show does not replace it.
		View dialogView = mInflater.inflate(R.layout.publish_dynamic_dialog, null);
		mDialogTitle = (TextView)dialogView.findViewById(R.id.dynamic_dialog_title);
		mDialogTitle.setText(this.getResources().getString(R.string.choose_face));
		mTakePhoto = (TextView)dialogView.findViewById(R.id.dynamic_take_photo);
		mPhotoBook = (TextView)dialogView.findViewById(R.id.dynamic_photo_book);
		
		mTakePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// 指定调用相机拍照后照片的储存路径
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "face_temp.jpg")));
				startActivityForResult(intent, 2);
			}
		});
		mPhotoBook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
			    // The gallery result comes back under request 1, and its Uri goes straight to
			    // cropping.
			    UserInfoEditAct.this.startActivityForResult(Intent.createChooser(intent, "选择图片"),1);
			}
		});
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.getWindow().setContentView(dialogView);
	}
	
	//照片操作结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// HouseInfoEditAct has returned. Its result 1 is passed on so the caller sees both steps
		// completed.
		case 1000://详细信息转过来
			if(resultCode==1){
				this.setResult(1);
				this.finish();
			}
			break;
		case 1:// 调用Gallery返回的
	        if(data!=null)
			{
	        	startPhotoZoom(data.getData());
			}
	        break;
	    case 2:// 调用相机拍照
	    	// A cancelled capture returns early and skips super.onActivityResult. Otherwise the
	    	// photo is taken from the file named in EXTRA_OUTPUT, not from the returned intent.
	    	if (resultCode == RESULT_CANCELED) {
              return;
            }	
	        File temp = new File(Environment.getExternalStorageDirectory()+ "/face_temp.jpg");
	        if(temp!=null&&temp.exists())
	        {
	        	startPhotoZoom(Uri.fromFile(temp));
	        }
	       
	        break;
	    case 3: //裁剪图片结果
	        if(data!=null)
	        {
	        	sendPhotoToServer(data);
	        }
			break;
	    // Crops started by startPhotoZoom return here, and this case, like case 3, hands the
	    // result to the upload.
	    case 999: //转过来的裁剪
	    	if(data!=null)
	    	{
	    		sendPhotoToServer(data);
	    	}
			break;
		case 2000:
			if(resultCode==1) //选择想住的位置
			{
				this.wantAddrText.setText(data.getStringExtra("addr"));
				// The doubles become strings by concatenation, so 31.2 gives "31.2" and a missing
				// extra gives "0.0".
				this.lat_want = data.getDoubleExtra("lat", 0)+"";
				this.lng_want = data.getDoubleExtra("lng", 0)+"";
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Asks ImageCropActivity for a 1:1 crop through as_X and as_Y. The result returns under
	 * request 999 with the cropped file path in "path".
	 */
	public void startPhotoZoom(Uri uri){
		Intent itt1 = new Intent(this,ImageCropActivity.class);
		itt1.putExtra("uri",uri);
		itt1.putExtra("as_X", 1);
		itt1.putExtra("as_Y", 1);
		startActivityForResult(itt1,999);
	}
	
	
	/**
	 * Decodes the cropped file, scales it to 150x150 and compresses it to JPEG at quality 60, then
	 * uploads the bytes. Without extras nothing happens and no wait dialog is shown.
	 */
	private void sendPhotoToServer(Intent picdata) {
		Bundle extras = picdata.getExtras();
		String imgPath = "";
		if (extras != null) {
			imgPath = extras.getString("path");
			try{
				Bitmap photo = BitmapFactory.decodeFile(imgPath);
				photo = ImageHelper.zoomImage(photo, 150, 150);
				File imgFile = new File(imgPath);
				// deleteOnExit only schedules removal for when the VM exits; the file stays on
				// disk until then.
				imgFile.deleteOnExit();
				
				// This wait dialog is closed by UploadHandlerOSS on success or failure.
				beginWait("上传中...");
				ImageUploadHelper helper = new ImageUploadHelper(new UploadHandlerOSS());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				photo.compress(Bitmap.CompressFormat.JPEG, 60, baos);  
				byte[] datas = baos.toByteArray();
				helper.uploadData(null,datas);
				// The pixels are no longer needed once the JPEG bytes are in datas, so the bitmap
				// is recycled.
				photo.recycle();
			}
			catch(Exception e)
			{
				Log.e("上传照片",e.getMessage());
				Toast.makeText(this, "[上传失败]请重新上传", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * An inner class so the callbacks can reach faceImg, faceUrl and endWait.
	 */
	private class UploadHandlerOSS extends ImageUploadHandler{
		@Override
		public void onUploadSuccess(String job_id, String url) {
			// Shows the uploaded image and stores its URL. The profile still keeps the old URL on
			// the server until the user saves.
			endWait();
    		ImageHttpHelper.getInstance().setFaceImg(url, faceImg);
			faceUrl = url;
		}

		@Override
		public void onUploadFailure(String job_id, int err_code, String err_info) {
			Toast.makeText(UserInfoEditAct.this, "[上传失败]:"+err_info, Toast.LENGTH_SHORT).show();
			endWait();
		}

		@Override
		public void onUploadProgress(String job_id, int byteCount, int totalSize) {
			
		}
	};
	
	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg,
			int serviceId, int funcType) {
		// Only service 1 is handled, and its wait dialog is closed for every function type before
		// the result is checked.
		if(serviceId==1)
		{
			endWait();
			// 更新用户信息的返回
			if(funcType==CustService.tUSER_INFO_UPDATE)
			{
				if(isSuc){
					Toast.makeText(this, "保存成功!",Toast.LENGTH_SHORT).show();
					DataRow houseInfo = LocalHelper.share().userHouseData;
					// If house data has a non-empty house_id and house_img, this screen finishes
					// with result 1. Otherwise HouseInfoEditAct opens under request 1000, with the
					// existing house data when there is any.
					if(houseInfo!=null && !StringHelper.isEmpty(houseInfo.getString("house_id")) 
						&& !StringHelper.isEmpty(houseInfo.getString("house_img"))){
						//房源信息已完整，直接返回上一页
						this.setResult(1);
						this.finish();
						overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					}
					else{
						Intent itt = new Intent(this,HouseInfoEditAct.class);
						Bundle bundle = new Bundle();
						if(houseInfo != null){
							bundle.putSerializable("data", houseInfo);
						}
						itt.putExtras(bundle);
						this.startActivityForResult(itt,1000);	
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
				else{
					Toast.makeText(this, "保存没有成功["+msg+"]",Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	public void beginWait(String msg){
		// Each call replaces pd, so endWait dismisses only the most recent dialog.
		pd = ProgressDialog.show(this, "提示", msg);
	}
	
	public void endWait(){
		if(pd!=null){
			pd.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes any dialog still open, so it is not left attached to a destroyed window.
		if(mDialog!=null){
			mDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the activity, and this adds the same slide-out animation
		// the back button uses.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
