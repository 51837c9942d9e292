/*
 * Shows the signed-in user's profile and house details from the data cached in LocalHelper, and
 * asks the services to refresh that cache when parts are missing or after an edit. showLocalData
 * is the one drawing routine. It runs in viewDidLoad and again after each successful user, house
 * or image-list reply, and it rewrites every field from LocalHelper each time. CustService (id 1)
 * loads user and house info and HouseInfoService (id 2) loads the image list. serviceDataBack
 * branches on those ids. needLoadImg keeps the redraw path from requesting the image list more
 * than once.
 */
package com.torvarex.genredohouse.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.BaseActivity;
import com.torvarex.genredohouse.activity.ImageListAct;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;
import com.torvarex.genredohouse.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ServiceDelegate so both services report to serviceDataBack, and OnClickListener so a
 * single onClick serves every tappable view bound in viewDidLoad.
 */
public class HouseInfoViewAct extends BaseActivity implements View.OnClickListener,ServiceDelegate{
	/**
	 * Built with service id 1; its replies reach serviceDataBack with serviceId 1.
	 */
	public CustService custService;
	/**
	 * Built with service id 2 and used only for the house image list.
	 */
	public HouseInfoService houseService;
	
	/*********************************************************
	*   用户头像
	*********************************************************/
	CircleImageView faceImg;
	
	/*********************************************************
	*   用户昵称
	*********************************************************/
	TextView nickNameText;
	
	/*********************************************************
	*   用户性别
	*********************************************************/
	ImageView sexImg;
	
	/*********************************************************
	*   用户状态
	*********************************************************/
	TextView stateText;
	
	/*********************************************************
	*   用户个人信息视图
	*********************************************************/
	LinearLayout noticeLayout;
	
	/*********************************************************
	*   用户个人信息
	*********************************************************/
	TextView noticeText;
	
	
	/*********************************************************
	*   房屋图片
	*********************************************************/
	ImageView houseImg;
	
	/*********************************************************
	*   房屋图片视图
	*********************************************************/
	LinearLayout imgLayout;
	
	/*********************************************************
	*   城市
	*********************************************************/
	TextView cityText;
	
	/*********************************************************
	*   房屋类型
	*********************************************************/
	TextView typeText;
	
	/*********************************************************
	*   居住
	*********************************************************/
	TextView livingText;
	
	/*********************************************************
	*   房屋配套
	*********************************************************/
	TextView makeupText;
	
	/*********************************************************
	*   房屋关键字
	*********************************************************/
	TextView keywordText;
	
	/*********************************************************
	*   房屋设备
	*********************************************************/
	TextView equipmentText;
	
	/*********************************************************
	*   房屋邀请条件
	*********************************************************/
	TextView inviteText;
	
	/*********************************************************
	*   房屋地址
	*********************************************************/
	TextView addrText;
	
	/*********************************************************
	*   房屋其它信息
	*********************************************************/
	TextView moreText;
	
	/*********************************************************
	*   用户id
	*********************************************************/
	String user_id;
	
	/*********************************************************
	*   房屋id
	*********************************************************/
	String house_id;
	
	/*******************************************************
	 * 是否需要加载新图集
	******************************************************/
	boolean needLoadImg = true;
	
	/**
	 * Creates both services, binds every view and click target, then draws whatever is cached; a
	 * network reload starts only when the cached user or house row, or its id, is missing.
	 */
	@Override
	protected void viewDidLoad(Bundle savedInstanceState) {
		custService = new CustService(1,this);
		houseService = new HouseInfoService(2,this);
		setContentView(R.layout.activity_my_house_info);
		houseImg = (ImageView)this.findViewById(R.id.setting_house_img);
		houseImg.setOnClickListener(HouseInfoViewAct.this);
		nickNameText = (TextView)this.findViewById(R.id.text_nick_name);
		sexImg = (ImageView)this.findViewById(R.id.sex_img);
		stateText = (TextView)this.findViewById(R.id.state_text);
		faceImg = (CircleImageView)this.findViewById(R.id.activity_main_item_face);
		noticeLayout = (LinearLayout)this.findViewById(R.id.setting_house_edit);
		noticeText = (TextView)this.findViewById(R.id.text_setting_notice);
		
		imgLayout = (LinearLayout)this.findViewById(R.id.img_list);
		imgLayout.setOnClickListener(HouseInfoViewAct.this);
		
		cityText = (TextView)this.findViewById(R.id.set_city);
		typeText = (TextView)this.findViewById(R.id.set_house_style);
		livingText = (TextView)this.findViewById(R.id.set_living);
		makeupText = (TextView)this.findViewById(R.id.set_makeup);
		keywordText = (TextView)this.findViewById(R.id.set_keyword);
		equipmentText = (TextView)this.findViewById(R.id.set_equip);
		inviteText = (TextView)this.findViewById(R.id.set_invite);
		addrText = (TextView)this.findViewById(R.id.set_addr);
		moreText = (TextView)this.findViewById(R.id.set_more);
		
		// The cover image spans the screen width at 16:9 with integer division, e.g. a width of
		// 1080 gives 1080*9/16 = 607 pixels of height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(	DeviceHelper.ScreenWidth, (DeviceHelper.ScreenWidth*9/16));
        houseImg.setLayoutParams(params);
        
		LinearLayout btnImg = (LinearLayout)this.findViewById(R.id.btn_img);
		LinearLayout btnHouse = (LinearLayout)this.findViewById(R.id.btn_house);

		btnImg.setOnClickListener(HouseInfoViewAct.this);
		btnHouse.setOnClickListener(HouseInfoViewAct.this);
		
		ImageView backBtn = (ImageView)this.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(HouseInfoViewAct.this);
		
		// Drawing from cache first fills the screen before any reply comes back.
		showLocalData();
		
		// Any one of four gaps (no user row, empty user_id, no house row, empty house_id) reloads
		// both user and house info.
		if(LocalHelper.share().userInfoData==null ||
				StringHelper.isEmpty(LocalHelper.share().userInfoData.getString("user_id")) ||
				LocalHelper.share().userHouseData==null ||
				StringHelper.isEmpty(LocalHelper.share().userHouseData.getString("house_id"))
				){
			this.reloadUserInfo();
		}
	}
	/**
	 * Missing rows leave the defaults (不详 or empty) in place, so this can run again after every
	 * service reply and simply overwrite what is shown.
	 */
	public void showLocalData(){
		DataRow userInfoData = LocalHelper.share().userInfoData;
		
		DataRow houseInfoData = LocalHelper.share().userHouseData;
		List imgListData = LocalHelper.share().userHouseImgList;
		
		// A missing list is treated as empty, which routes it to the image-list request branch
		// below.
		if(imgListData==null){
			imgListData = new ArrayList();
		}
		
		String nick_name 	="不详";
		String face_url 	= "";			
		String sex 			= "";			
			
		if(userInfoData != null){
			// user_id and house_id are kept in fields as a side effect of drawing.
			user_id 	= userInfoData.getString("user_id");
			nick_name 	= userInfoData.getString("nick_name");
			face_url 	= userInfoData.getString("face_url");			
			sex 		= userInfoData.getString("sex");
		}
		
		ImageHttpHelper.getInstance().setFaceImg(face_url, faceImg);
		nickNameText.setText(nick_name);
		
		
		
		
		// Any sex value containing 男 shows the boy icon; anything else, including the empty
		// default when no user row is cached, shows the girl icon.
		if(sex.indexOf("男")>-1){
			sexImg.setImageResource(R.drawable.body_boy);
		}else{
			sexImg.setImageResource(R.drawable.body_girl);
		}
		
		String owner_state 		="状态：不详";
		String house_img 		= "";
		String house_style 		= "不详";
		String house_keyword 	= "不详";
		String house_makeup 	= "不详";
		String invite_keyword 	= "不详";
		String living_room 		= "不详";
		String living_count 	= "不详";
		String equip			= "不详";
		String city 			= "不详";
		String area 			= "";
		String location 		= "不详";
		String other_desc 		= "";
		
		
		if(houseInfoData != null){
			house_id  		= houseInfoData.getString("house_id");
			
			owner_state 	= "状态："+houseInfoData.getString("owner_state");
			house_img 		= houseInfoData.getString("house_img");
			house_style		= houseInfoData.getString("house_style");
			house_keyword	= houseInfoData.getString("house_keyword");
			house_makeup	= houseInfoData.getString("house_makeup");
			invite_keyword	= houseInfoData.getString("invite_keyword");
			living_room 	= houseInfoData.getString("living_room");
			living_count 	= houseInfoData.getString("living_count");
			equip 			= houseInfoData.getString("equipment");
			city 			= houseInfoData.getString("city");
			area 			= houseInfoData.getString("area");
			location 		= houseInfoData.getString("location");
			other_desc 		= houseInfoData.getString("other_desc");
		}
		
		stateText.setText(owner_state);
		ImageHttpHelper.getInstance().setNetImg(house_img, this.houseImg);		
		
		// With no house row this reads "不详 - " because area defaults to empty.
		cityText.setText(city+" - "+area);
		typeText.setText(house_style);
		// Room and occupant counts are joined into one label, e.g. 2 and 4 give 2居/容纳4人.
		livingText.setText(living_room+"居/容纳"+living_count+"人");
		makeupText.setText(house_makeup);
		equipmentText.setText(equip);
		keywordText.setText(house_keyword);
		inviteText.setText(invite_keyword);
		addrText.setText(location);
		moreText.setText(other_desc);
		
		// The strip is emptied and rebuilt from the current list on each call, so repeated calls
		// do not append duplicates and an edited list replaces the old thumbnails.
		imgLayout.removeAllViews();
		if(imgListData!=null && imgListData.size()>0){
			// Each thumbnail is a square one sixth of the screen wide, e.g. 1080 / 6 = 180 pixels,
			// and the loop stops after six images even if the list is longer.
			int imgWidth = DeviceHelper.ScreenWidth/6;
			
			for (int i =0;i<imgListData.size() && i <6;i++) {
				DataRow imgData = (DataRow)imgListData.get(i);		
				ImageView tempImg = new ImageView(this);
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
						imgWidth, imgWidth);
				layout.setMargins(10, 0, 0, 0);
				tempImg.setLayoutParams(layout);
				tempImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				ImageHttpHelper.getInstance().setNetImg(imgData.getString("img_url"), tempImg);	
				imgLayout.addView(tempImg);
			}
			
		}else if(imgListData!=null && imgListData.size()<1 && houseInfoData!=null && needLoadImg){
			if(houseInfoData!=null && StringHelper.isNotEmpty(houseInfoData.getString("house_id"))){
				houseService.requestForImageList(houseInfoData.getString("house_id"));
				needLoadImg = false;
			}
		}
	}
	
	/**
	 * Does nothing unless logged in. Both CustService requests go out together and are answered
	 * separately in serviceDataBack.
	 */
	public void reloadUserInfo(){
		if(LocalHelper.share().isLogined()){
			custService.requestForUserInfo();
			custService.requestForHouseInfo();
			
			// This reads the cache as it stands before the house reply arrives. If no house_id is
			// known yet, showLocalData requests the image list once the house-info reply has
			// redrawn the screen with a house_id in the cache.
			DataRow houseInfoData = LocalHelper.share().userHouseData;
			if(houseInfoData!=null && StringHelper.isNotEmpty(houseInfoData.getString("house_id"))){
				houseService.requestForImageList(houseInfoData.getString("house_id"));
				needLoadImg = false;
			}
		}
	}
	
	@Override
	protected void viewDidFinish() {
		
	}
	
	@Override
	protected void handleEvent(BaseEvent event) {
		
	}
	/**
	 * serviceId picks the sender (1 = custService, 2 = houseService, as set in viewDidLoad) and
	 * funcType picks the request. Only a failed user-info request shows its message; house-info
	 * and image-list failures are silent.
	 */
	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg,
			int serviceId, int funcType) {
		if(serviceId==1){
			if(funcType==CustService.tGET_USERINFO){
				
				if(isSuc){
					showLocalData();
				}else{
					showMsg(msg);
				}
			}else if(funcType==CustService.tGET_HOUSEINFO){
				if(isSuc){
					showLocalData();
				}
			}
		}else if(serviceId == 2){
			if(funcType==HouseInfoService.tGET_HOUSE_IMG){
				if(isSuc){
					// The image list is the only reply stored here before the redraw. The user and
					// house replies are followed only by showLocalData, which reads LocalHelper
					// again.
					LocalHelper.share().userHouseImgList = reData.getData();
					showLocalData();
				}
			}
		}
	}
	
	/**
	 * Passes the cached house row to the editor under the key data, using request code 2;
	 * onActivityResult reloads house info when the editor returns 1.
	 */
	public void goEditHouse(){
		if(!LocalHelper.share().isLogined()){
			showMsg("请先登录");
		}else{
			
			DataRow houseInfoData = LocalHelper.share().userHouseData;
			Intent itt = new Intent(HouseInfoViewAct.this,HouseInfoEditAct.class);
			
			Bundle bundle = new Bundle();			
			bundle.putSerializable("data", houseInfoData);
			itt.putExtras(bundle);
			
			this.startActivityForResult(itt, 2);
			this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	/**
	 * Opens the image editor with request code 4 and no extras; a result of 1 reloads the image
	 * list in onActivityResult.
	 */
	public void goEditImage(){
		if(LocalHelper.share().isLogined()){
			Intent itt = new Intent(HouseInfoViewAct.this,HouseImageEditAct.class);
			this.startActivityForResult(itt, 4);
			this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}else{
			showMsg("请先登录");
		}
	}
	
	@Override
	public void onClick(View view) {
		// Dispatches on the view id because one listener serves the edit buttons, the back button,
		// the cover image and the thumbnail strip.
		int tag = view.getId();
		
		if (tag == R.id.btn_img) {
			this.goEditImage();
		}else if (tag == R.id.btn_house) {
			this.goEditHouse();
		}else if (tag == R.id.back_btn) {
			finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);				
		}else if(tag == R.id.setting_house_img || tag == R.id.img_list ){
			DataRow houseInfoData = LocalHelper.share().userHouseData;
			if(houseInfoData != null){
				Intent intent = new Intent();
	            intent.setClass(HouseInfoViewAct.this,  ImageListAct.class);  
	            intent.putExtra("house_id",houseInfoData.getString("house_id"));
	            startActivity(intent);
			}
		}
	}
	
	/**
	 * Request codes match goEditHouse (2) and goEditImage (4); any result code other than 1 leaves
	 * the screen unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case 2:
				if(resultCode==1){
					//house edit
					custService.requestForHouseInfo();
				}
				break;
				
			case 4:
				if(resultCode==1){
					//image list edit
					DataRow houseInfoData = LocalHelper.share().userHouseData;
					if(houseInfoData!=null && StringHelper.isNotEmpty(houseInfoData.getString("house_id"))){
						houseService.requestForImageList(houseInfoData.getString("house_id"));
						// Cleared here too, so the redraw after this reply cannot start a second
						// image request.
						needLoadImg = false;
					}
				}
				break;
		}
	}
	
	/**
	 * Plays the same slide-out animation as the back button.
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	}
}
