/*
 * Shows the signed-in user's profile and house summary, and sends taps on its rows and buttons to
 * edit, detail, help and guide screens. reloadUserInfo asks CustService (service id 1) for user
 * and house info. When house info succeeds, serviceDataBack chains a HouseInfoService (id 2)
 * image-list request. Each reply ends in showLocalData, which reads LocalHelper's shared fields
 * rather than the reply itself. The isRefresh flag blocks overlapping reloads and is cleared only
 * by the image-list reply or a failed house-info reply. Results from edit screens come back
 * through onActivityResult and login or refresh events through onEvent, and both call
 * reloadUserInfo again.
 */
package com.torvarex.genredohouse.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.GuideActivity;
import com.torvarex.genredohouse.activity.HouseDetailCommentActivity;
import com.torvarex.genredohouse.activity.ImageListAct;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.WebViewActivity;
import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.UserInfoRefreshEvent;
import com.torvarex.genredohouse.event.UserLoginEvent;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.HouseInfoService;
import com.torvarex.genredohouse.service.ServiceDelegate;
import com.torvarex.genredohouse.view.CircleImageView;

/**
 * Acts as its own refresh, click and service-reply listener, so a single onClick dispatch and a
 * single serviceDataBack dispatch serve every wired view and both services.
 */
public class UserFragment extends Fragment implements  SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ServiceDelegate
{
    static UserFragment _instance = null;
	/**
	 * The inflated layout of this instance. It is reused when this instance's view is created
	 * again, and all the views below are looked up only on its first inflation.
	 */
	private View view;
	public ImageView houseImg;
	public CircleImageView faceImg;
	public TextView nameText;
	public TextView statusView;
	public ImageView sexImg;
	public Button usBtn;
	public Button helpBtn;
	public Button mianzeBtn;
	public Button guideBtn;
	public Button feedbackBtn;
	
	/**
	 * Menu rows, each wired to this fragment's onClick, which tells them apart by view id.
	 */
	LinearLayout myInfoText, myCommText, noticeLayout, myAuthentication, myAccount, myLikeText, myDynText, myHouseText;
	TextView noticeText, myAuthenticationState;
	
	/**
	 * Host activity cast in onCreate. It is the Context for every Intent here and the target of
	 * overridePendingTransition and showMsg.
	 */
	private MainContentActivity parant;
	/**
	 * Built with service id 1, the id serviceDataBack uses to tell its replies from houseService's
	 * (id 2).
	 */
	public CustService custService;
	public HouseInfoService houseService;
	private SwipeRefreshLayout swipeLayout;
	
	/**
	 * True while a reload chain is in flight, so a second swipe or event does not send the same
	 * requests twice.
	 */
	private Boolean isRefresh = false;
	/**
	 * Stays true until the first image-list reply arrives.
	 */
	private boolean firstLoad = true;

	@Override  
    public void onCreate(Bundle savedInstanceState){  
        super.onCreate(savedInstanceState);  
        // The host must be a MainContentActivity, or this cast throws ClassCastException.
        this.parant = (MainContentActivity) getActivity(); 
        // Paired with unRegist in onDestroy so the event center stops calling onEvent on a
        // destroyed fragment.
        EventCenter.share().regist(this);
        
        this.custService = new CustService(1, this);
        this.houseService = new HouseInfoService(2, this);
    }
     
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {
    	// 复用已创建的视图
    	if (view != null) 
        {
          // A view can have only one parent, so the cached layout is detached from its old
          // container before it is returned for reattachment.
          ViewGroup parent = (ViewGroup) view.getParent();
          if (parent != null) {
            parent.removeView(view);
          }
          return view;
        }
    	 
        try {
          // attachToRoot is false because the fragment manager adds the returned view to the
          // container itself.
          view = inflater.inflate(R.layout.fragment_setting, container, false);
          //登录按钮
          Button loginBtn   = (Button)view.findViewById(R.id.login_btn);
          //如果已经登录过，显示的是“重新登录”
          if(LocalHelper.share().isLogined()){loginBtn.setText("重新登录");}
          // Started with request code 1, which onActivityResult ignores. The refresh after a
          // successful login arrives as a UserLoginEvent instead.
          loginBtn.setOnClickListener(new View.OnClickListener(){
  			@Override
  			public void onClick(View view) {
  				Intent itt = new Intent(parant, LoginActivity.class);
  		        UserFragment.this.startActivityForResult(itt, 1);
  		        parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
  			}});
          
          swipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_setting);
          // The refresh spinner cycles through these four colours.
          swipeLayout.setColorSchemeColors(android.graphics.Color.RED, android.graphics.Color.BLUE, android.graphics.Color.YELLOW, android.graphics.Color.LTGRAY);
          swipeLayout.setOnRefreshListener(this);
          
          houseImg  = (ImageView)view.findViewById(R.id.setting_house_img);
  	      houseImg.setOnClickListener(this);
  	      // Height is width times 9 over 16, multiplied first so integer division loses less.
  	      // Example: a width of 1080 gives 9720 / 16 = 607.
  	      RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(DeviceHelper.ScreenWidth, DeviceHelper.ScreenWidth *9/16);  
  	      houseImg.setLayoutParams(params);
  		  
  	      this.faceImg = (CircleImageView)view.findViewById(R.id.activity_main_item_face);
  	      this.faceImg.setOnClickListener(this);
  		  this.nameText     = (TextView)view.findViewById(R.id.text_nick_name);
  		  this.statusView   = (TextView)view.findViewById(R.id.state_text);
  		  this.statusView.setOnClickListener(this);
  		  this.sexImg       = (ImageView)view.findViewById(R.id.sex_img);
  		  
  		  this.noticeLayout = (LinearLayout)view.findViewById(R.id.setting_house_edit);
  		  this.noticeLayout.setOnClickListener(this);
  		  this.noticeText   = (TextView)view.findViewById(R.id.text_setting_notice);
  		  
  		  myInfoText   = (LinearLayout)view.findViewById(R.id.text_myinfo);
  		  myInfoText.setOnClickListener(this);
  		  myAuthentication = (LinearLayout) view.findViewById(R.id.text_authentication);
  		  myAuthentication.setOnClickListener(this);
  		  myAuthenticationState = (TextView) view.findViewById(R.id.text_authentication_state);
  		  myAccount = (LinearLayout)view.findViewById(R.id.text_myaccount);
  		  myAccount.setOnClickListener(this);
  		  myHouseText  = (LinearLayout)view.findViewById(R.id.text_myhouse);
  		  myHouseText.setOnClickListener(this);
          myDynText = (LinearLayout)view.findViewById(R.id.text_mydyn);
          myDynText.setOnClickListener(this);
          myLikeText = (LinearLayout)view.findViewById(R.id.text_my_like);
          myLikeText.setOnClickListener(this);
          myCommText = (LinearLayout)view.findViewById(R.id.text_mycomm);
          myCommText.setOnClickListener(this);
          
          //应用导航相关事件
          guideBtn = (Button)view.findViewById(R.id.guide_btn);
          // Fills the sys1 string's format placeholder with the app version from Configuration.
          guideBtn.setText(String.format(getResources().getString(R.string.sys1), Configuration.APP_VERSION));
          guideBtn.setOnClickListener(new View.OnClickListener(){
      			@Override
      			public void onClick(View view) {
      				Intent itt = new Intent(parant, GuideActivity.class);
      		        UserFragment.this.startActivity(itt);
      		        parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
      			}});
          feedbackBtn = (Button)view.findViewById(R.id.feedback_btn);
          feedbackBtn.setOnClickListener(new View.OnClickListener(){
      			@Override
      			public void onClick(View view) {
      				// Login is checked at tap time, not at inflation, so a later login enables
      				// feedback without rebuilding the view.
      				if(!LocalHelper.share().isLogined()){
      					Toast.makeText(parant, "请先登陆", Toast.LENGTH_SHORT).show();
      				}else{
      					Intent itt = new Intent(parant, FeedbackActivity.class);
      					parant.startActivity(itt);
      					parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
      				}
      			}});
          mianzeBtn = (Button)view.findViewById(R.id.mianze_btn);
          mianzeBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent itt = new Intent(parant, WebViewActivity.class);
				itt.putExtra("type", "mianze");
		        // The page is the main URL plus a fixed path. The "type" extra tells
		        // WebViewActivity which page it shows, like the help and us buttons below.
		        itt.putExtra("url", Configuration.getMainUrl() + "/html/android_mianze.html");
		        parant.startActivity(itt);
  		        parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
          });
          
          helpBtn = (Button)view.findViewById(R.id.help_btn);
          helpBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent itt = new Intent(parant, WebViewActivity.class);
				itt.putExtra("type", "help_detail");
		        itt.putExtra("url", Configuration.getMainUrl() + "/html/user_help.html");
		        parant.startActivity(itt);
  		        parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
          });
          
          usBtn = (Button)view.findViewById(R.id.us_btn);
          usBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent itt = new Intent(parant, WebViewActivity.class);
				itt.putExtra("type", "us");
		        itt.putExtra("url", Configuration.getMainUrl() + "/html/android_us.html");
		        parant.startActivity(itt);
  		        parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
          });
          
          // Only the first inflation reaches this point, because a cached view returns early
          // above.
          if(this.firstLoad){
        	  this.reloadUserInfo();
          }
          // Draws whatever LocalHelper already holds at once, so cached data shows before any
          // network reply.
          this.showLocalData();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return view;
    }  
    
    @Override
    public void onResume(){
    	super.onResume();
    	if(this.parant == null){}
    }
    
    @SuppressWarnings("deprecation")
	public void showLocalData(){
        // Hidden first so a profile completed since the last call drops the notice row.
        this.noticeLayout.setVisibility(View.GONE);
        boolean noticeShow = false;
        
        DataRow userInfoData = LocalHelper.share().userInfoData;
        DataRow houseInfoData = LocalHelper.share().userHouseData;
        
        // Defaults used when no user info is cached yet.
        String nick_name = "不详";
        String face_url = "";
        String sex  = "";
        String state = "";
        if(userInfoData != null){
        	nick_name = userInfoData.getString("nick_name");
        	face_url = userInfoData.getString("face_url");
        	sex  = userInfoData.getString("sex");
        	state = userInfoData.getString("validate_user");
        	
        	// Completeness checks user_state, while the verified badge below is driven by
        	// validate_user.
        	if(StringHelper.isEmpty(nick_name) || StringHelper.isEmpty(face_url) || StringHelper.isEmpty(sex) || StringHelper.isEmpty(userInfoData.getString("user_state"))){
        		noticeShow = true;
        	}
        }
        
        ImageHttpHelper.getInstance().setFaceImg(face_url, this.faceImg);
        this.nameText.setText(nick_name + "[" + Configuration.getCustLevel(userInfoData.getInt("perform_done")) + "]");
        // Any sex value containing this character picks the boy icon. Every other value, empty
        // included, picks the girl icon.
        if(sex.indexOf("男") > -1){
        	this.sexImg.setImageResource(R.drawable.body_boy);
        }else{
        	this.sexImg.setImageResource(R.drawable.body_girl);
        }
        
        // Only the exact string "1" shows the verified badge. Any other value, null included,
        // hides it but keeps its space.
        if("1".equals(state)){
        	this.myAuthenticationState.setVisibility(View.VISIBLE);
            this.myAuthenticationState.setText("已认证");
            this.myAuthenticationState.setTextColor(getResources().getColor(R.color.color_txt_white));
            this.myAuthenticationState.setBackgroundColor(getResources().getColor(R.color.color_main));
        }else{
        	this.myAuthenticationState.setVisibility(View.INVISIBLE);
        }
        
        
        // Placeholder label shown until house info is cached.
        String owner_state = "关注：---", house_img = "";
        if(houseInfoData != null){
            owner_state = "关注：" + houseInfoData.getString("owner_state");
            
        	house_img = houseInfoData.getString("house_img");
        	
            if(StringHelper.isEmpty(house_img) || StringHelper.isEmpty(houseInfoData.getString("owner_state")) || StringHelper.isEmpty(houseInfoData.getString("city")) || StringHelper.isEmpty(houseInfoData.getString("area")) || StringHelper.isEmpty(houseInfoData.getString("location"))|| StringHelper.isEmpty(houseInfoData.getString("house_style")) || StringHelper.isEmpty(houseInfoData.getString("house_keyword"))){
            	noticeShow = true;
            }
        }
        
    	// Called even when house_img is still empty, so the image helper decides what an empty URL
    	// shows.
    	ImageHttpHelper.getInstance().setNetImg(house_img, this.houseImg);
        this.statusView.setText(owner_state);
        
        //检查已上传的图片数量是否少于1
        if(LocalHelper.share().userHouseImgList != null && LocalHelper.share().userHouseImgList.size() < 1){
        	noticeShow = true;
        }

        if(noticeShow){
        	this.noticeLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Starts the reload chain. When logged out it only stops the spinner, so a pull-to-refresh
     * does not spin forever.
     */
    public void reloadUserInfo(){
    	//如果没有登录，不私自请求数据
        if(!LocalHelper.share().isLogined()){
        	swipeLayout.setRefreshing(false);
            return;
        }
        
    	// Both requests go out together, and their replies are handled separately in
    	// serviceDataBack.
    	if(!isRefresh){
      	  isRefresh = true;
      	  custService.requestForUserInfo();
    	  custService.requestForHouseInfo();
    	}
    }
    
    @Override
	public void serviceDataBack(RetData reData, boolean isSuc, String msg, int serviceId, int funcType) {
		if(serviceId == 1){
			if(funcType == CustService.tGET_USERINFO){
				if(isSuc){
					// A user-info reply only redraws and leaves the spinner and isRefresh to the
					// house chain.
					showLocalData();
				}else{
					this.parant.showMsg(msg);
				}
			}else if(funcType == CustService.tGET_HOUSEINFO){
				if(isSuc){
					DataRow houseInfoData = LocalHelper.share().userHouseData;
					// Reads house_id from LocalHelper's house data, which the service has stored
					// before reporting success.
					this.houseService.requestForImageList(houseInfoData.getString("house_id"));
				}else{
					swipeLayout.setRefreshing(false);
					isRefresh = false;
				}
			}
		}else if(serviceId == 2){
			if(funcType == HouseInfoService.tGET_HOUSE_IMG){
				if(isSuc){
					// On failure the previous image list is kept, and the screen still redraws and
					// the refresh still ends.
					LocalHelper.share().userHouseImgList = reData.getData();
				}
				this.showLocalData();
				
				swipeLayout.setRefreshing(false);
				isRefresh = false;
				this.firstLoad = false;
			}
		}
	}
    
    /**
     * Request code 4, and onActivityResult reloads when the editor returns result code 1.
     */
    public void goEditImage(){
    	if(LocalHelper.share().isLogined()){
        	Intent itt = new Intent(parant, HouseImageEditAct.class);
	        this.startActivityForResult(itt, 4);
    	}else{
    		parant.showMsg("请先登录");
    	}
    }
    
    public void goEditHouse(){
    	if(!LocalHelper.share().isLogined()){
    		parant.showMsg("请先登录");
    		return;
    	}
    	
        DataRow houseInfoData = LocalHelper.share().userHouseData;
    	// House data stays null until the first house-info reply has been stored.
    	if(houseInfoData == null){
        	parant.showMsg("准备数据中，请稍后...");
    	}else{
	        Intent itt = new Intent(parant, HouseInfoEditAct.class);
	        Bundle bundle = new Bundle();
	        // The DataRow goes to the editor as a Serializable extra under "data".
	        bundle.putSerializable("data", houseInfoData);
	        itt.putExtras(bundle);
	        UserFragment.this.startActivityForResult(itt, 2);
	        parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    	}
    }

    public void goEditUserInfo(){
    	if(!LocalHelper.share().isLogined()){
    		parant.showMsg("请先登录");
    		return;
    	}
    	
        DataRow userInfoData = LocalHelper.share().userInfoData;
    	// User data without a user_id is treated as not yet loaded.
    	if(userInfoData == null || StringHelper.isEmpty(userInfoData.getString("user_id"))){
        	parant.showMsg("准备数据中，请稍后...");
    	}else{
	        Intent itt = new Intent(parant, UserInfoEditAct.class);
	        Bundle bundle = new Bundle();
	        bundle.putSerializable("data", userInfoData);
	        itt.putExtras(bundle);
	        UserFragment.this.startActivityForResult(itt, 3);
	        parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    	}
    }
    
    /**
     * Request codes 2, 3 and 4 are the house, profile and image editors. Result code 1 from any of
     * them means something changed and triggers a reload.
     */
    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
        //根据上面发送过去的请求码来区别  
        switch (requestCode) {  
        case 1: //登录
        	break;
        case 2: //修改房屋成功
        	if(resultCode == 1){
        		this.reloadUserInfo();
        	}
        	break;
        case 3: //修改会员信息成功
        	if(resultCode == 1){
        		this.reloadUserInfo();
        	}
        	break;
        case 4: //修改户型图列表成功
        	if(resultCode == 1){
        		this.reloadUserInfo();
        	}
        	break;
        }  
    } 
    
    /**
     * Compares exact classes, so subclasses of these events are not handled here.
     */
    public void onEvent(BaseEvent event){
    	//处理用户登录成功后返回的登录事件
        if(event.getClass() == UserLoginEvent.class){
        	UserLoginEvent e = (UserLoginEvent)event;
            if(e.loginOk){
                //如果已经登录过，显示的是“重新登录”
            	Button loginBtn   = (Button)view.findViewById(R.id.login_btn);
                if(LocalHelper.share().isLogined()){loginBtn.setText("重新登录");}
                
            	this.reloadUserInfo();
            }
        }else if(event.getClass() == UserInfoRefreshEvent.class){
            //如果通知需要同时刷新系统信息
        	this.reloadUserInfo();
        }
    }
    
    @Override  
    public void onDestroy() {
    	super.onDestroy();
    	EventCenter.share().unRegist(this);
    }

	@Override
	public void onClick(View view) {
		int tag = view.getId();
		if(!LocalHelper.share().isLogined()){
			parant.showMsg("请先登录");
		}else{
	        DataRow houseInfoData = LocalHelper.share().userHouseData;
	        DataRow userInfoData = LocalHelper.share().userInfoData;
	        // 跳转房源信息
	        if (tag == R.id.text_myhouse) {
			    // Without house data, goEditHouse shows its waiting message instead of opening a
			    // viewer.
			    if (houseInfoData == null) {
			    	goEditHouse();
			    }else{
				     Intent itt = new Intent();
				     itt.setClass(parant, HouseInfoViewAct.class);
				     startActivity(itt);
				     parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			    }
			}else if (tag == R.id.text_myinfo) {
				goEditUserInfo();
			}else if (tag == R.id.text_authentication) {
				custService.saveToFile(CustService.KLAST_AUTHENTICATION_IMG_URL, "");
			    Intent intent = new Intent();
				intent.setClass(parant, RealNameAuthenticationActivity.class);
				startActivity(intent);
				parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else if (tag == R.id.text_myaccount) {
				Intent intent = new Intent();
				intent.setClass(parant, MyAccountsActivity.class);
				startActivity(intent);
				parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else if (tag == R.id.text_mydyn){
				Intent intent = new Intent();
				intent.setClass(parant, MyDynamicsActivity.class);
				startActivity(intent);
				parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else if (tag == R.id.text_my_like) {
				Intent intent = new Intent();
				intent.setClass(parant, MyLovesActivity.class);
				startActivity(intent);
				parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else if (tag == R.id.text_mycomm) {
				Intent intent = new Intent();
				intent.setClass(parant, HouseDetailCommentActivity.class);
				// The comment list is filtered by the logged-in user's id from LocalHelper's user
				// record.
				intent.putExtra("user_id",LocalHelper.share().user.getData().user_id);
				intent.putExtra("MyComments", true);
				startActivity(intent);
				parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else if (tag == R.id.setting_house_img) {
			    // Taps before house data is cached do nothing.
			    if (houseInfoData != null) {
			    	Intent intent = new Intent();
				    intent.setClass(parant, ImageListAct.class);
				    intent.putExtra("house_id", houseInfoData.getString("house_id"));
				    startActivity(intent);
			    }
			}else if (tag == R.id.activity_main_item_face) {
				this.goEditUserInfo();
			}else if (tag == R.id.setting_house_edit) {
				// Fixes gaps in order: profile fields first, then the city, then images. Example:
				// a complete profile, a city set and a loaded empty image list open the image
				// editor. An image list that was never loaded opens the house editor.
				if(StringHelper.isEmpty(userInfoData.getString("nick_name")) || StringHelper.isEmpty(userInfoData.getString("face_url")) || StringHelper.isEmpty(userInfoData.getString("sex")) || StringHelper.isEmpty(userInfoData.getString("user_state"))){
					this.goEditUserInfo();
					return;
				}
				
				if(StringHelper.isEmpty(houseInfoData.getString("city"))){
					goEditHouse();
				}else{
					if(LocalHelper.share().userHouseImgList != null){
						if(LocalHelper.share().userHouseImgList.size() < 1 || StringHelper.isEmpty(houseInfoData.getString("house_img"))){
							this.goEditImage();
						}
					}else{
						goEditHouse();
					}
				}
			}else if (tag == R.id.state_text) {
				Intent intent = new Intent();
				intent.setClass(parant, UserStatesActivity.class);
				// Passes the current owner_state to the states screen.
				intent.putExtra("state", houseInfoData.getString("owner_state"));
				startActivity(intent);
				parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		}
	}
	@Override
	public void onRefresh() {
		this.reloadUserInfo();
	}
}
