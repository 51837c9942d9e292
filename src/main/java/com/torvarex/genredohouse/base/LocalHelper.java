/*
 * Holds the logged-in user's session data in memory and mirrors parts of it in four
 * SharedPreferences files: favorites, the published-house draft, user info and push counters.
 * share builds one instance lazily and loads the user and house caches from disk when it does.
 * Favorites are stored per user as one comma-wrapped string such as ",3,7,9,", so membership is a
 * substring test on ",id,". clean empties memory, service and IM state and the other three cache
 * files, but not favorites.
 */
package com.torvarex.genredohouse.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvarex.genredohouse.dataManage.BaseDao;
import com.torvarex.genredohouse.dataManage.EnumData;
import com.torvarex.genredohouse.dataManage.UserData;
import com.torvarex.genredohouse.im.IMHelper;
import com.torvarex.genredohouse.service.CustService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocalHelper extends BaseDao {
	/**
	 * Created once by share and never reset; clean only empties its fields.
	 */
	private static LocalHelper _ins;
	
	public static final String CACHE_FAV_FILE = "torvarex-home-fav";
	public static final String CACHE_HOUSE_INFO_FILE = "torvarex-localhouseinfo-fav";
	public static final String CACHE_USER_INFO_FILE = "torvarex-localuserinfo-fav";
	public static final String CACHE_PUSH_MSG_INFO_FILE = "torvarex-push-msg";
	
	public DataRow userInfoData = new DataRow(); //--cache 用户基本信息数据
	public DataRow userHouseData = new DataRow();// cache 发布房子基本信息数据
	public List userHouseImgList = new ArrayList();//cache 发布住房图片信息
	
	public UserData user = new UserData();
	public EnumData enumData = new EnumData();
	
	private LocalHelper(Context ctt) {
		super(ctt);
	}
	
	/**
	 * DeviceHelper.init must have run first, because the constructor receives
	 * DeviceHelper.appContext; the two feed calls run only when the instance is first created.
	 */
	public static LocalHelper share(){
		if(_ins == null){
			_ins = new LocalHelper(DeviceHelper.appContext);
			_ins.feedUserInfoCache();
			_ins.feedHouseInfoCache();
		}
		return _ins;
	}
	
	//保存登录用户信息到localeHelper之中
	public void saveLoginData(DataRow data){
		// Renames the server login fields to user_info_ keys and passes them all to the user
		// data's updateUserInfo in one call.
		DataRow temp = new DataRow();
		temp.set("user_info_user_id", data.getString("user_id"));
		temp.set("user_info_user_login_id", data.getString("login_id"));
		temp.set("user_info_user_name", data.getString("nick_name"));
		temp.set("user_info_sec", data.getString("sec"));
		temp.set("user_info_face_url", data.getString("face_url"));
	    temp.set("user_info_token", data.getString("im_token"));
	    temp.set("user_info_oss_key", data.getString("oss_key"));
	    temp.set("user_info_user_authentication", data.getString("validate_user"));
	    user.getData().updateUserInfo(temp);
	}
	
	/**
	 * 保存token到用户信息之中
	 * @param _token
	 */
	public void saveToken(String _token){
		DataRow temp = new DataRow();
	    temp.set("user_info_token", _token);
	    user.getData().updateUserInfo(temp);
	}
	
	//判断用户是否已经登录
	public boolean isLogined(){
		// Both user_id and sec must be non-empty; a user id alone does not count as logged in.
		return StringHelper.isNotEmpty(user.getData().user_id) 
				&& StringHelper.isNotEmpty(user.getData().sec);
	}
	
	//更新用户昵称
	public void updateUserName(String userName){
		DataRow temp = new DataRow();
	    temp.set("user_info_user_name", userName);
	    user.getData().updateUserInfo(temp);
	}
	
	//更新用户头像
	public void updateUserFace(String face){
		DataRow temp = new DataRow();
	    temp.set("user_info_face_url", face);
	    user.getData().updateUserInfo(temp);
	}
	
  //更新用户认证情况
	public void updateUserAuthentication(String state){
		DataRow temp = new DataRow();
	    temp.set("user_info_user_authentication", state);
	    user.getData().updateUserInfo(temp);
	}
	
	//清空用户信息
	public void clean(){
		user.clear();
		// New objects replace the old ones, so any reference taken earlier still holds the
		// previous user's data.
		userInfoData = new DataRow(); //--cache 用户基本信息数据
		userHouseData = new DataRow();// cache 发布房子基本信息数据
		userHouseImgList = new ArrayList();//cache 发布住房图片信息
		
		CustService cust = new CustService(1, null);
		cust.clean();
		
		IMHelper.share().clearLastUserData();
		
		//清空房子历史数据缓存
		SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_HOUSE_INFO_FILE, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		//清空用户基本信息缓存
		editor = DeviceHelper.appContext.getSharedPreferences(CACHE_USER_INFO_FILE, 0).edit();
		editor.clear();
		editor.commit();
		//清空推送信息缓存
	    editor = DeviceHelper.appContext.getSharedPreferences(CACHE_PUSH_MSG_INFO_FILE, 0).edit();
		editor.clear();
		editor.commit();
	}
	
	//判断房子是否已经收藏
	public boolean alreadyConcern(String user_id){
		SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_FAV_FILE, 0);
    	// The key carries the current user id; a null or empty string means this user has no
    	// favorites.
    	String ids = settings.getString("CONCERN_LIST"+this.user.getData().user_id, null);
    	// Wrapping the id in commas prevents partial hits: id 1 is not found in ",12,".
    	if(StringHelper.isNotEmpty(ids) && ids.indexOf(","+user_id+",")>-1 ){
    		return true;
    	} else {
    		return false;
    	}
	}
	
	public boolean houseConcern(String user_id){
     	SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_FAV_FILE, 0);
    	String ids = settings.getString("CONCERN_LIST"+this.user.getData().user_id, null);
    	// An id already present returns false without writing; an empty list starts as a lone
    	// comma, so the first entry becomes ",id,".
    	if(StringHelper.isNotEmpty(ids)){
    		if(ids.indexOf(","+user_id+",") >-1) {
    			return false;
    		}
    	} else {
    		ids = ",";
    	}
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("CONCERN_LIST"+this.user.getData().user_id, ids+user_id+",");
    	editor.commit();
    	return true;
	}
	
	public boolean cancelHouseConcern(String user_id){
    	SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_FAV_FILE, 0);
    	String ids = settings.getString("CONCERN_LIST"+this.user.getData().user_id, null);
    	if(StringHelper.isNotEmpty(ids) && ids.indexOf(","+user_id+",")>-1 ){
    		SharedPreferences.Editor editor = settings.edit();
        	// Replacing ",id," with one comma keeps the format: cancelling 7 from ",3,7,9," leaves
        	// ",3,9,".
        	editor.putString("CONCERN_LIST"+this.user.getData().user_id, ids.replace(","+user_id+",", ","));
        	editor.commit();
        	return true;
        }else{
        	return false;
        }
	}
	
	public void updateHouseConcern(List<DataRow> list){
		// A null or empty list leaves the stored favorites as they are instead of clearing them.
		if(list!=null && list.size()>0){
			SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_FAV_FILE, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	int size = list.size();
        	StringBuffer sb = new StringBuffer();
        	// Each fav value gets its own pair of commas, so a and b give ",a,,b,"; the doubled
        	// comma still lets ",a," and ",b," match.
        	for(int i=0;i<size;i++){
            	sb.append(",");
            	sb.append(list.get(i).getString("fav"));
            	sb.append(",");
        	}
        	// Overwrites this user's whole stored list with the one just built.
        	editor.putString("CONCERN_LIST"+this.user.getData().user_id, sb.toString());
        	editor.commit();
        }
	}
	
	public List<String> gethouseConcern(){
    	SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_FAV_FILE, 0);
    	String ids = settings.getString("CONCERN_LIST"+this.user.getData().user_id, null);
    	List<String> concern = new ArrayList<String>();
    	if(StringHelper.isNotEmpty(ids)){
    		// Splitting ",3,7," yields a leading empty element; it is skipped below, as are the
    		// empties between doubled commas.
    		String[] idsArr = ids.split(",");
    		// Walks backwards so the most recently appended id comes first: ",3,7," returns [7,
    		// 3].
    		for(int i=idsArr.length-1; i > -1; i-- ){
    			if(StringHelper.isEmpty(idsArr[i])){
    				continue;
    			}
    			concern.add(idsArr[i]);
    		}
    		return concern;
    	}else{
    		return concern;
    	}
	}
	
	
	/**
	 * Appends the given value to the same per-user favorites list under the same rules as
	 * houseConcern: false if already present, otherwise true after appending.
	 */
	public boolean houseCommon(String cur_page){
     	SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_FAV_FILE, 0);
    	String ids = settings.getString("CONCERN_LIST"+this.user.getData().user_id, null);
    	if(StringHelper.isNotEmpty(ids)){
    		if(ids.indexOf(","+cur_page+",") >-1) {
    			return false;
    		}
    	} else {
    		ids = ",";
    	}
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("CONCERN_LIST"+this.user.getData().user_id, ids+cur_page+",");
    	editor.commit();
    	return true;
	}
	
	//从local cache之中加载用户信息，使用过离线缓存
	public void feedUserInfoCache(){
		SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_USER_INFO_FILE, 0);
		Map<String,?> map = settings.getAll();
		// An empty file leaves userInfoData as it was; otherwise the file's whole key/value map
		// replaces it.
		if(map.size() >=1){
			DataRow data = new DataRow();
			data.putAll(settings.getAll());
		    userInfoData = data;
		}
	}
	//将用户信息保存到local cache之类
	public void updateUserInfoCache(DataRow data){
    	SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_USER_INFO_FILE, 0);
    	SharedPreferences.Editor editor = settings.edit();
    	Iterator it = data.keySet().iterator();
		while(it.hasNext()){
			String key = (String)it.next();
			// Every value is written as a string through getString, whatever its type in the row;
			// keys missing from data stay in the file.
			String value = data.getString(key);
			editor.putString(key, value);
		}
    	editor.commit();
    	if(data != null){
    		// The passed row itself becomes the in-memory cache.
    		userInfoData = data;
    	}
	}
	
	//发布住房信息cache
		public void feedHouseInfoCache(){
			SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_HOUSE_INFO_FILE, 0);
			Map<String,?> map = settings.getAll();
			if(map.size() >=1){
				DataRow data = new DataRow();
				data.putAll(settings.getAll());
			    userHouseData = data;
			}
		}
		
		//将发布住房信息保存到local cache之类
		@SuppressWarnings("unchecked")
		public void updateHouseInfoCache(DataRow data){
	    	SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_HOUSE_INFO_FILE, 0);
	    	SharedPreferences.Editor editor = settings.edit();
	    	// Writes strings as the user cache does, but userHouseData in memory is not updated
	    	// here; feedHouseInfoCache reads the file back.
	    	Iterator it = data.keySet().iterator();
			while(it.hasNext()){
				String key = (String)it.next();
				String value = data.getString(key);
				editor.putString(key, value);
			}
	    	editor.commit();
		}
		
		/*
	          用统一的保存接口来缓存推送数据到stringField和IntField
		 */
		//更新推送信息cache, updateIntPushMsg
		public void updateIntPushMsg(String key, int num){
	    	SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_PUSH_MSG_INFO_FILE, 0);
	    	SharedPreferences.Editor editor = settings.edit();
    		editor.putInt(key, num);
	    	editor.commit();
		}
		//更新推送指针
		public void updateStringPushMsg(String key, String value){
	    	SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_PUSH_MSG_INFO_FILE, 0);
	    	SharedPreferences.Editor editor = settings.edit();
    		editor.putString(key, value);
	    	editor.commit();
		}
		
		//得到某一项推送信息的数量
		public int getIntPushMsg(String key){
			SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_PUSH_MSG_INFO_FILE, 0);
			// Gives 0 when the key was never stored or clean emptied the file.
			return settings.getInt(key, 0);
		}
		
		//得到某一项推送信息指针
		public String getStringPushMsg(String key){
			SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(CACHE_PUSH_MSG_INFO_FILE, 0);
			// Gives an empty string when the key is absent.
			return settings.getString(key, "");
		}
}
