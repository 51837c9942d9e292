/*
 * Shows one host's house as a detail screen and lets the visitor bookmark it, comment, contact the
 * host, apply to stay or jump to nearby houses. viewDidLoad copies the intent's "data" map, takes
 * user_id from it, binds the views, wires the click handlers and calls loadData. Replies arrive in
 * serviceDataBack, routed by serviceId (1 for HouseInfoService, 2 for CustService) and funcType.
 * The detail reply fills detailData and house_id, calls showDetail and requests the image list,
 * whose reply calls showDetail again. beginWait and endWait bracket requests with the dialog held
 * in pd.
 */
package com.torvarex.genredohouse.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.user.ApplySendActivity;
import com.torvarex.genredohouse.activity.user.ApplyToFriendActivity;
import com.torvarex.genredohouse.activity.user.LoginActivity;
import com.torvarex.genredohouse.activity.user.UserDynamicsActivity;
import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.LogHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.RefreshEvent;
import com.torvarex.genredohouse.im.IMHelper;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;
import com.torvarex.genredohouse.view.LineBreakLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the ServiceDelegate for both services it creates, so every network reply for this screen
 * comes back through serviceDataBack.
 */
public class HouseDetailActivity extends BaseActivity  implements ServiceDelegate{
	private static final String TAG = "torvarex:HouseDetailActivity";
	private TextView mDetailCity;
	private TextView mDetailArea;
	private TextView mDetailName;
	private ImageView mDetailSex;
	private TextView mDetailState;
	private TextView mDetailWish;
	private TextView mDetailTagCity;
	private TextView mDetailStyle;
	private TextView mDetaillLivingroom;
	private TextView mDetailMakeup;
	private TextView mDetailCulture;
	private TextView mDetailFamily;
	private TextView mDetailAddress;
	private TextView mDetailDynamicBtn;
	private TextView mDetailHometown;
	private TextView mDetailChildDesc;
	private TextView mDetailUserValidate;
	private TextView mDetailHouseValidate;
	private TextView mDetailPerform;
	private TextView mDetailPrice;
	private TextView mDetailBzj;
	private TextView mDetailAddDes;
	private MapView mapView;
	private LinearLayout mConcern;//收藏
	private ImageView mDetailConcernImg;
	private TextView mDetailConcernCount;
	private ImageView mBack;
	private ImageView mShare;
	private ImageView mDetailImg;
	private ImageView mDetailImg1;
	private ImageView mDetailImg2;
	private ImageView mDetailFace;
	private Button mComment;
	private Button mApplyFriend;
	private Button mApplyGuest;//申请去住
	private LinearLayout imgLayout;
	private LineBreakLayout familyKeywordLayout;
	private LineBreakLayout equipmentLayout;
	private TextView mTitle;
	private LinearLayout nearbyLayout;//附近的房子
	private ProgressDialog pd;
	/**
	 * Copy of the map passed in the launching intent; only its user_id entry is read here.
	 */
	DataRow dataIn = new DataRow();
	/**
	 * Null until a detail reply succeeds with at least one row; the friend-apply handlers and
	 * showDetail test it before use.
	 */
	DataRow detailData;
	HouseInfoService service;
	CustService custService;
	/**
	 * Empty until the detail reply sets it, which keeps the image viewer, the image request and
	 * the concern toggle inert before that.
	 */
	String house_id;
	/**
	 * The host's id, used as the key for the detail request, concern calls, chat, comments and the
	 * self-application check.
	 */
	String user_id;
	/**
	 * Set only when the host is already an IM friend, and passed as the chat name.
	 */
	String user_name;
	/**
	 * Raw list of image rows, replaced as a whole by each image-list reply and read by showDetail.
	 */
	List imgList = new ArrayList();
	/**
	 * Pending concern action: -1 none yet, 0 cancel, 1 add; read when the confirming reply
	 * arrives, since the reply itself does not say which it was.
	 */
	private int is_add = -1;
	/**
	 * Starts from the detail reply's "concern" value and is adjusted locally by each confirmed add
	 * or cancel.
	 */
	private int concernCount = 0;
	
	@Override
	protected void viewDidLoad(Bundle savedInstanceState) {
		setContentView(R.layout.activity_house_detail);
		// The ids 1 and 2 are the serviceId values serviceDataBack uses to tell the two services'
		// replies apart.
		service = new HouseInfoService(1,this);
		custService = new CustService(2,this);
		// The extra is cast to HashMap and copied into dataIn; OnClickOtherHouse builds such an
		// extra with house_id and user_id when it reopens this screen.
		dataIn.putAll((HashMap) getIntent().getSerializableExtra("data"));
		
		user_id = dataIn.getString("user_id");
		mTitle = (TextView) findViewById(R.id.detail_title_text);
		mBack = (ImageView) findViewById(R.id.detail_back);
		mShare = (ImageView) findViewById(R.id.detail_share);
		mConcern = (LinearLayout) findViewById(R.id.detail_concern_layout);
		mDetailImg = (ImageView) findViewById(R.id.detail_houseimg);
		mDetailFace = (ImageView) findViewById(R.id.detail_face);
		mDetailImg1 = (ImageView) findViewById(R.id.detail_tag_img1);
		mDetailImg2 = (ImageView) findViewById(R.id.detail_tag_img2);

		mDetailConcernImg = (ImageView) findViewById(R.id.detail_concern_img);
		mDetailConcernCount = (TextView) findViewById(R.id.detail_concern_count);
		mDetailCity = (TextView) findViewById(R.id.detail_city);
		mDetailArea = (TextView) findViewById(R.id.detail_area);
		mDetailName = (TextView) findViewById(R.id.detail_tag_name);
		mDetailSex = (ImageView) findViewById(R.id.detail_tag_sex);
		mDetailState = (TextView) findViewById(R.id.detail_tag_state);
		mDetailWish = (TextView) findViewById(R.id.detail_tag_wish);
		mDetailTagCity = (TextView) findViewById(R.id.detail_tag_city);
		mDetailStyle = (TextView) findViewById(R.id.detail_tag_style);
		mDetaillLivingroom = (TextView) findViewById(R.id.detail_tag_livingroom);
		mDetailMakeup = (TextView) findViewById(R.id.detail_tag_makeup);
		mDetailCulture = (TextView) findViewById(R.id.detail_tag_culture);
		mDetailFamily = (TextView) findViewById(R.id.detail_tag_family_state);
		mDetailAddress = (TextView) findViewById(R.id.detail_tag_address);
		mDetailAddDes = (TextView) findViewById(R.id.detail_tag_adddescription);
		mDetailHometown = (TextView) findViewById(R.id.detail_tag_home_town);
		mDetailChildDesc = (TextView) findViewById(R.id.detail_tag_child_desc);
		mDetailUserValidate = (TextView) findViewById(R.id.detail_tag_user_validate);
		mDetailHouseValidate = (TextView) findViewById(R.id.detail_tag_house_validate);
		mDetailPerform = (TextView) findViewById(R.id.detail_tag_perform);
		mDetailPrice = (TextView) findViewById(R.id.detail_tag_price);
		mDetailBzj = (TextView) findViewById(R.id.detail_tag_bzj);
		mDetailDynamicBtn = (TextView) findViewById(R.id.detail_tag_dynamic_btn);
		mComment = (Button) findViewById(R.id.house_detail_comment);
		mApplyFriend = (Button) findViewById(R.id.house_detail_apply_friend);
		mApplyGuest = (Button) findViewById(R.id.house_detail_apply_beguest);
		imgLayout = (LinearLayout) findViewById(R.id.detail_ll_1);
		familyKeywordLayout = (LineBreakLayout) findViewById(R.id.detail_family_keyword_layout);
		equipmentLayout = (LineBreakLayout) findViewById(R.id.detail_house_equipment_layout);
		nearbyLayout = (LinearLayout) findViewById(R.id.house_detail_nearby_layout);
		mapView = (MapView) findViewById(R.id.house_detail_map);
		// Hides the map's scale and zoom controls, leaving the map as a static location preview.
		mapView.showScaleControl(false);
		mapView.showZoomControls(false);
		mDetailImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goImageAct();
			}
		});
		// 图片与地图按 16:9 铺满屏幕宽度
		android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DeviceHelper.ScreenWidth, DeviceHelper.ScreenWidth * 9 / 16);
		// One params instance is shared by the three images and the map, so all four get the same
		// size; with a width of 1080 the integer height is 1080 * 9 / 16 = 607.
		mDetailImg.setLayoutParams(params);
		mDetailImg1.setLayoutParams(params);
		mDetailImg2.setLayoutParams(params);
		mapView.setLayoutParams(params);

		mShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sharing is not implemented; a tap only shows a "coming soon" toast.
				Toast.makeText(HouseDetailActivity.this, "即将开放...", Toast.LENGTH_SHORT).show();
			}
		});
		mConcern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logged-out users are sent to login; logged-in users can toggle only once
				// house_id is known. The local record alreadyConcern(user_id) picks cancel (0) or
				// add (1), and is_add keeps that choice for the reply handler.
				if (LocalHelper.share().isLogined()) {
					if (!StringHelper.isEmpty(house_id)) {
						if (LocalHelper.share().alreadyConcern(user_id)) {
							is_add = 0;
							doConcern(user_id, "0");
						} else {
							is_add = 1;
							doConcern(user_id, "1");
						}
					}
				} else {
					Toast.makeText(HouseDetailActivity.this, "请先登陆", Toast.LENGTH_SHORT)
							.show();
					Intent itt = new Intent(HouseDetailActivity.this,
							LoginActivity.class);
					startActivity(itt);
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				}
			}
		});
		mDetailDynamicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent itt = new Intent(HouseDetailActivity.this,UserDynamicsActivity.class);
				itt.putExtra("user_id", user_id);
				startActivity(itt);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		mComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records the comment-screen open through LogHelper before launching it.
				LogHelper.share().addCommOpen();
				Intent intent = new Intent(HouseDetailActivity.this,HouseDetailCommentActivity.class);
				intent.putExtra("user_id", user_id);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		// The friend lookup runs once at load, so the button keeps the role chosen here until the
		// screen is reopened.
		DataRow friend = IMHelper.share().getFriendInfo(user_id);
		if(friend == null){//如果已经是朋友了，那么就不显示“添加好友的操作”
			mApplyFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!LocalHelper.share().isLogined()) {
						Toast.makeText(HouseDetailActivity.this, "请先登陆", Toast.LENGTH_SHORT).show();
						Intent itt = new Intent(HouseDetailActivity.this, LoginActivity.class);
						startActivity(itt);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					} else if (detailData != null) {// 详情未到或加载失败时不响应
						Intent intent = new Intent(HouseDetailActivity.this,ApplyToFriendActivity.class);
						// The friend id, name and face are taken from the detail reply rather than
						// from the intent.
						intent.putExtra("friend_id", detailData.getString("user_id"));
						intent.putExtra("friend_name", detailData.getString("user_name"));
						intent.putExtra("friend_face", detailData.getString("user_face"));
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
		}else{
			user_name = friend.getString("friend_name");
			// For an existing friend the button becomes "contact" and opens a chat with the host's
			// id instead of a friend request.
			mApplyFriend.setText("联系TA");
			mApplyFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!LocalHelper.share().isLogined()) {
						Toast.makeText(HouseDetailActivity.this, "请先登陆", Toast.LENGTH_SHORT).show();
						Intent itt = new Intent(HouseDetailActivity.this, LoginActivity.class);
						startActivity(itt);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					} else {
						IMHelper.share().goChattingWith(HouseDetailActivity.this, user_id, user_name);
					}
				}
			});

		}
		mApplyGuest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!LocalHelper.share().isLogined()) {
					Toast.makeText(HouseDetailActivity.this, "请先登陆", Toast.LENGTH_SHORT).show();
					Intent itt = new Intent(HouseDetailActivity.this,LoginActivity.class);
					startActivity(itt);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					// Compares the host id with the logged-in user's id so a user cannot apply to
					// stay at their own house.
					if(user_id.equals(LocalHelper.share().user.getData().user_id)){
						Toast.makeText(HouseDetailActivity.this, "不可以向自己发出申请", Toast.LENGTH_SHORT).show();
					}else{
						Intent intent = new Intent(HouseDetailActivity.this,ApplySendActivity.class);
						intent.putExtra("target_id", user_id);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			}
		});
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes first and then sets the reverse slide, matching onBackPressed.
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		// loadData opens the wait dialog that the detail reply later closes; the house click is
		// logged once per screen load.
		loadData();
		LogHelper.share().addClickHouse();
	}

	@Override
	protected void viewDidFinish() {
		//清除图片
		ImageHttpHelper.getInstance().recycle(mDetailImg);
		ImageHttpHelper.getInstance().recycle(mDetailFace);
		ImageHttpHelper.getInstance().recycle(mDetailImg1);
		ImageHttpHelper.getInstance().recycle(mDetailImg2);
		// Each nearby row is an inflated LinearLayout; only its first direct child whose class is
		// exactly ImageView is recycled, then the inner loop stops, so subclasses of ImageView are
		// skipped.
		for (int i = 0; i <nearbyLayout.getChildCount();i++){
			LinearLayout subNear = (LinearLayout) nearbyLayout.getChildAt(i);
			for(int j = 0; j < subNear.getChildCount() ;j++){
				View sub = subNear.getChildAt(j);
				if(sub.getClass() == ImageView.class){
					ImageHttpHelper.getInstance().recycle((ImageView) sub);
					break;
				}
			}
		}
		// Every child of imgLayout is an ImageView created by showDetail, which is what makes this
		// cast hold.
		for(int i = 0; i < imgLayout.getChildCount(); i++){
			View view = imgLayout.getChildAt(i);
			if(view != null){
				ImageHttpHelper.getInstance().recycle((ImageView) view);
			}
		}
	}

	/**
	 * No bus events are handled by this screen.
	 */
	@Override
	protected void handleEvent(BaseEvent event) {

	}

	private void goImageAct(){
		// Opens the image list only when house_id has been filled by the detail reply; earlier
		// taps do nothing.
		if(!StringHelper.isEmpty(house_id)){
			Intent intent =new Intent();
			intent.setClass(HouseDetailActivity.this,ImageListAct.class);
			intent.putExtra("house_id", house_id);
			startActivity(intent);
		}
	}
	
	public void loadData(){
		// The dialog is dismissed by endWait in the detail-reply branch on both success and
		// failure.
		beginWait("正在拉取房屋信息...");
		service.requestForHouseDetail(user_id);
	}
	
	/**
	 * Called after the detail reply and again after the image-list reply. The keyword layouts are
	 * cleared before refilling, while the nearby list, the map and the thumbnails are built only
	 * while their layout is empty, so the second call does not add duplicates.
	 */
	public void showDetail() {

		if(detailData != null){
			String houseImgUrl = detailData.getString("house_img");
			ImageHttpHelper.getInstance().setNetImg(houseImgUrl, mDetailImg);
			String faceUrl = detailData.getString("user_face");
			ImageHttpHelper.getInstance().setFaceImg(faceUrl, mDetailFace, 1);
			// body_like_off marks a house already in the local concern record and body_like_on one
			// that is not, the same pairing the concern reply uses.
			if(StringHelper.isNotEmpty(user_id) && LocalHelper.share().alreadyConcern(user_id)){
				mDetailConcernImg.setImageResource(R.drawable.body_like_off);
			}else{
				mDetailConcernImg.setImageResource(R.drawable.body_like_on);
			}
			mDetailConcernCount.setText(String.valueOf(detailData.getInt("concern")));
			mDetailCity.setText(detailData.getString("city"));
			mDetailArea.setText(detailData.getString("area"));
			
			String age = "";
			// The age suffix is added only for a positive age, for example 28 gives "，28岁";
			// otherwise the greeting has no age.
			int ageInt = DateHelper.getAgeFromBirth(detailData.getString("user_birth"));
			if(ageInt>0){
				age = "，"+ageInt+"岁";
			}
			mDetailName.setText("Hi，我是 "+detailData.getString("user_name") + age);
			mTitle.setText(detailData.getString("user_name") + "的家");
			// Only an exact "男" gives the boy icon; any other value, empty included, shows the
			// girl icon.
			if("男".equals(detailData.getString("user_sex"))){
				mDetailSex.setImageResource(R.drawable.body_boy);
			}else{
				mDetailSex.setImageResource(R.drawable.body_girl);
			}
			String stateDesc = detailData.getString("owner_state");
			// For a travel-type state the wanted address is appended, shortened by dropping
			// everything through "省" (when it is not the first character) and then the city name;
			// for example "广东省深圳市南山区" with city "深圳市" becomes "南山区".
			if(LocalHelper.share().enumData.getData().isStateTraffic(stateDesc)){
				String tempAddr = detailData.getString("addr_want");
				if(tempAddr.indexOf("省")>0){
					tempAddr = tempAddr.substring(tempAddr.indexOf("省")+1);
				}
				stateDesc +="\n想住在：["+tempAddr.replace(detailData.getString("city"),"")+"]附近";
			}
			mDetailState.setText("关注："+stateDesc);
			// Commas become three spaces and every "市" is removed, so "北京市,上海市" is shown as "北京
			// 上海".
			mDetailWish.setText(""+detailData.getString("wish").replace(",", "   ").replace("市",""));
			
			mDetailPrice.setText(detailData.getInt("price")+"串/天");
			mDetailBzj.setText(detailData.getInt("bzj")+"元");
			// Only the string "1" counts as verified; any other value shows the unverified label
			// and colour.
			if("1".equals(detailData.getString("validate_user"))){
				mDetailUserValidate.setBackgroundColor(getResources().getColor(R.color.color_main));
				mDetailUserValidate.setText("已实名认证");
			}else{
				mDetailUserValidate.setBackgroundColor(getResources().getColor(R.color.color_dot1));
				mDetailUserValidate.setText("未实名认证");
			}
			// The level text comes from Configuration.getCustLevel applied to the perform_done
			// count.
			String level = Configuration.getCustLevel(detailData.getInt("perform_done"));
			mDetailPerform.setText("级别:"+level);
			mDetailTagCity.setText(detailData.getString("city") + " - " + detailData.getString("area"));
			mDetailStyle.setText(detailData.getString("house_style"));
			mDetaillLivingroom.setText(detailData.getString("living_room") + "居/" + detailData.getString("living_count") +"人");
			mDetailMakeup.setText(detailData.getString("house_makeup"));
			mDetailCulture.setText(detailData.getString("house_keyword"));
			mDetailFamily.setText(detailData.getString("family_state"));
			mDetailAddress.setText(detailData.getString("location"));
			mDetailAddDes.setText(detailData.getString("other_desc"));
			mDetailHometown.setText(detailData.getString("home_town"));
			mDetailChildDesc.setText(detailData.getString("child_desc"));
			mComment.setText("评论("+detailData.getInt("comm")+")");
			
			// Each comma-separated family keyword becomes one chip TextView; its padding is given
			// in raw pixels while the text size is given in dip.
			String[] keywords = StringHelper.split(detailData.getString("family_keyword"), ",");
			familyKeywordLayout.removeAllViews();
			for (int i = 0; i < keywords.length; i++) {
				TextView tempKey = new TextView(this);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				tempKey.setLayoutParams(lp);
				tempKey.setText(keywords[i]);
				tempKey.setBackgroundResource(R.drawable.login_btn);
				tempKey.setTextColor(getResources().getColor(R.color.white_text));
				tempKey.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				tempKey.setGravity(Gravity.CENTER);
				tempKey.setPadding(10, 10, 10, 10);
				familyKeywordLayout.addView(tempKey);
			}
			
			// The equipment list is built the same way as the keywords, with 12-pixel padding.
			keywords = StringHelper.split(detailData.getString("equipment"), ",");
			equipmentLayout.removeAllViews();
			for (int i = 0; i < keywords.length; i++) {
				TextView tempKey = new TextView(this);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				tempKey.setLayoutParams(lp);
				tempKey.setText(keywords[i]);
				tempKey.setBackgroundResource(R.drawable.login_btn);
				tempKey.setTextColor(getResources().getColor(R.color.white_text));
				tempKey.setGravity(Gravity.CENTER);
				tempKey.setPadding(12, 12, 12, 12);
				tempKey.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
				equipmentLayout.addView(tempKey);
			}

			String lat = detailData.getString("latitude");
			String lng = detailData.getString("longitude");
			// The nearby list and the map marker need both coordinates to be non-empty strings.
			if(StringHelper.isNotEmpty(lat) && StringHelper.isNotEmpty(lng)){
				//添加附近的房子
				if (nearbyLayout.getChildCount() < 1) {
					// The nearby houses are returned directly by this call; rows whose user_id
					// equals this host's are left out so the current house is not listed.
					List custList = service.getHouseByLatlng(lat, lng, 20);// 获得相近房子的数据
					for (int i = 0; i < custList.size(); i++) {
						DataRow houseTemp = (DataRow) custList.get(i);
						if(!houseTemp.getString("user_id").equals(user_id)){// 剔除掉当前房子
							LinearLayout nearby = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_house_detail_nearby_item, null);
							ImageView imgTemp = (ImageView) nearby.findViewById(R.id.detail_nearby_item_img);
							TextView t1 = (TextView) nearby.findViewById(R.id.detail_nearby_item_name);
							TextView t2 = (TextView) nearby.findViewById(R.id.detail_nearby_item_detail);
							ImageView sexImg = (ImageView) nearby.findViewById(R.id.detail_nearby_item_sex);
							ImageHttpHelper.getInstance().setNetImg(houseTemp.getString("house_img"), imgTemp);
							t1.setText(houseTemp.getString("user_name"));
							t2.setText("关注:" + houseTemp.getString("owner_state"));
							// The boy icon is set when the sex text contains "男"; otherwise the
							// item layout's own image stays.
							if (houseTemp.getString("user_sex").indexOf("男") > -1) {
								sexImg.setImageResource(R.drawable.body_boy);
							}
							// Each listener carries its row's ids, so a tap reopens this screen
							// for that house.
							nearby.setOnClickListener(new OnClickOtherHouse(houseTemp.getString("user_id"), houseTemp.getString("house_id")));
							nearbyLayout.addView(nearby);
						}
					}

					try {
						// If either coordinate does not parse, the exception is caught and the map
						// keeps its default view with no marker.
						double latD = Double.parseDouble(lat);
						double lngD = Double.parseDouble(lng);

						BaiduMap mapCtl = mapView.getMap();
						// 创建经纬度
						LatLng cenpt = new LatLng(latD,lngD);
						// 定义地图状态
						BaiduMapOptions opt = new BaiduMapOptions();

						// Centres the map on the house at zoom level 12.
						MapStatus mMapStatus = new MapStatus.Builder()
								.target(cenpt).zoom(12).build();
						// 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
						MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
								.newMapStatus(mMapStatus);
						mapCtl.setMapStatus(mMapStatusUpdate);

						// 构建Marker图标
						BitmapDescriptor bitmap = BitmapDescriptorFactory
								.fromResource(R.drawable.location_house);
						// 构建MarkerOption，用于在地图上添加Marker
						OverlayOptions option = new MarkerOptions().position(cenpt).icon(bitmap);
						// 在地图上添加Marker，并显示
						mapCtl.addOverlay(option);
					} catch (Exception e) {
					}
				}
			}

		}

		// Thumbnails are built once, when images exist and the strip is empty, at most 6, each a
		// square of ScreenWidth / 6 pixels with a 10-pixel left margin; a 1080-pixel screen gives
		// 180-pixel squares.
		if(imgList.size() > 0 && imgLayout.getChildCount() < 1){
			int imgWidth = DeviceHelper.ScreenWidth / 6;
			for (int i = 0; i < imgList.size() && i < 6;i++) {
				DataRow imgData = (DataRow)imgList.get(i);
				ImageView tempImg = new ImageView(this);
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(imgWidth, imgWidth);
				layout.setMargins(10, 0, 0, 0);
				tempImg.setLayoutParams(layout);
				tempImg.setScaleType(ScaleType.CENTER_CROP);
				// The placeholder image and its resource-id tag are set before setNetImg starts
				// the network load.
				tempImg.setImageResource(R.drawable.default_house);
				tempImg.setTag(R.drawable.default_house);
				ImageHttpHelper.getInstance().setNetImg(imgData.getString("img_url"), tempImg,0.3f);
				tempImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goImageAct();
					}
				});
				imgLayout.addView(tempImg);
			}
			//往上面添加预览图片
			if(imgList.size()>2){
				DataRow imgData1 = (DataRow)imgList.get(1);
				DataRow imgData2 = (DataRow)imgList.get(2);
				ImageHttpHelper.getInstance().setNetImg(imgData1.getString("img_url"), mDetailImg1);
				ImageHttpHelper.getInstance().setNetImg(imgData2.getString("img_url"), mDetailImg2);
			}else if(imgList.size()>1){
				DataRow imgData1 = (DataRow)imgList.get(1);
				ImageHttpHelper.getInstance().setNetImg(imgData1.getString("img_url"), mDetailImg1);
			}
		}
	}
	
	/**
	 * The reply comes back through serviceDataBack as CustService.tCONCERN_HOUSE with serviceId 2;
	 * "1" requests adding and "0" cancelling.
	 */
	public void doConcern(String user_id,String is_add){
		beginWait("处理中...");
		custService.requestForConcern(user_id, is_add);
	}
	
	public void doFriendApply(){
		// Returns silently until the detail has loaded, and stops with a toast if the host's id or
		// name is empty; the request is sent with an empty message.
		if(detailData == null){
			return;
		}
		if(StringHelper.isEmpty(detailData.getString("user_id")) || StringHelper.isEmpty(detailData.getString("user_name"))){
			Toast.makeText(this, "对方信息不完成，暂时无法向他/她申请好友", Toast.LENGTH_SHORT).show();
			return;
		}
		beginWait("处理中...");
		String friend_id = detailData.getString("user_id");
		String friend_name = detailData.getString("user_name");
		String friend_face = detailData.getString("user_face");
		String content = "";
		custService.requestForAddFriend(friend_id, friend_name,friend_face,content);
	}
	
	@Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg,
			int serviceId, int funcType) {
		// serviceId 1 carries HouseInfoService replies (detail, images, addition list) and
		// serviceId 2 carries CustService replies (concern).
		if(serviceId == 1){
			if(funcType == HouseInfoService.tGET_HOUSEDETAIL_INFO){
				endWait();
				if(isSuc){
					List<DataRow> list = reData.getData();
					// An empty result closes the dialog and shows nothing, leaving house_id empty
					// so the image and concern actions stay inert.
					if(list.size()>0){
						detailData = list.get(0);
						showDetail();
						concernCount = detailData.getInt("concern");
						house_id = detailData.getString("house_id");
						// The image request needs the house_id from this reply, so it can only
						// follow the detail reply.
						service.requestForImageList(house_id);
					}
				}else{
					Toast.makeText(this, "详情加载没有成功["+msg+"]", Toast.LENGTH_SHORT).show();
				}
			}else if(funcType == HouseInfoService.tGET_HOUSE_IMG){
				if(isSuc){
					// The list is replaced rather than appended to, and showDetail then builds the
					// thumbnail strip and previews from it.
					imgList.clear();
					imgList.addAll(reData.getData());
					showDetail();
				}
			}else if(funcType == HouseInfoService.tGET_ADDITION_LIST){
				// Closes the dialog opened by doConcern, which stayed up through the concern
				// request and this follow-up request.
				endWait();
				if(is_add == 0){
					// The local record is updated first; only when it reports a change does the
					// screen show the toast, adjust the count and post a refresh of the recommend
					// list.
					if(LocalHelper.share().cancelHouseConcern(user_id)){
						Toast.makeText(this, "该房子已从您的收藏列表移除", Toast.LENGTH_SHORT).show();
						concernCount--;
						// The display is clamped at zero, so a count of 0 that is decremented to
						// -1 still shows "0".
						mDetailConcernCount.setText(""+(concernCount>=0?concernCount:0));
						mDetailConcernImg.setImageResource(R.drawable.body_like_on);
						EventCenter.share().post(new RefreshEvent(RefreshEvent.REFRESH_RECOMMEND_LIST,true));
					}
				}else if(is_add==1){
					if(LocalHelper.share().houseConcern(user_id)){
						Toast.makeText(this, "该房子已添加至您的收藏列表", Toast.LENGTH_SHORT).show();
						concernCount++;
						mDetailConcernCount.setText(""+(concernCount>=0?concernCount:0));
						mDetailConcernImg.setImageResource(R.drawable.body_like_off);
						EventCenter.share().post(new RefreshEvent(RefreshEvent.REFRESH_RECOMMEND_LIST,true));
					}
				}
			}
		}else if(serviceId == 2){
			if(funcType == CustService.tCONCERN_HOUSE){
				if(isSuc){
					// A successful concern call keeps the dialog open and asks for the addition
					// list, whose reply applies the local change.
					service.requestForAdditionList(1);
				}else{
					endWait();
					// The failure toast is chosen by the remembered is_add: cancel (0) or add (1).
					if(is_add==0){
						Toast.makeText(this, "取消收藏没有成功【"+msg+"】", Toast.LENGTH_SHORT).show();
					}else if(is_add==1){
						Toast.makeText(this, "收藏没有成功【"+msg+"】", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	
	@Override
	public void beginWait(String msg) {
		// Each call replaces pd, so endWait dismisses only the most recently shown dialog.
		pd = ProgressDialog.show(this, "提示",msg);
	}

	@Override
	public void endWait() {
		if(pd!=null){
			pd.dismiss();
		}
	}


	/**
	 * Reopens this screen for a nearby house with a fresh data map and finishes the current one,
	 * so the stack does not grow with each jump.
	 */
	private class OnClickOtherHouse implements View.OnClickListener{
		String chooseHouseId = "";
		String chooseUserId = "";
		public OnClickOtherHouse(String uid,String hid){
			this.chooseHouseId = hid;
			this.chooseUserId = uid;
		}
		@Override
		public void onClick(View v) {
			DataRow thisData = new DataRow();
			thisData.set("house_id", chooseHouseId);
			thisData.set("user_id", chooseUserId);
			Intent itt = new Intent(HouseDetailActivity.this, HouseDetailActivity.class);
			Bundle bundle=new Bundle();
			bundle.putSerializable("data", thisData);
			itt.putExtras(bundle);
			startActivity(itt);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			finish();
		}
		
	}
	@Override
	public void onBackPressed() {
		// Applies the same reverse slide as the back button after the default back handling.
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
