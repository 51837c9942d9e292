/*
 * Holds the string arrays of choices the app offers. Some are fixed in code; others are filled
 * from a SharedPreferences file named by DIC_CACHE_FILE. getData refills empty arrays from that
 * cache and, if some are still empty and no request is in flight, asks EnumService for data.
 * updateEnumInfo writes a received row into the cache and into the matching arrays. The same
 * service request drives a version check: serviceDataBack hands version, description and download
 * address to UpdateManager when loadEnumAndCheckFromServer supplied a Context.
 */
package com.torvarex.genredohouse.dataManage;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.base.UpdateManager;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.EnumService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.Iterator;

public class EnumData implements ServiceDelegate
{
	public static final String DIC_CACHE_FILE = "torvarex-home-enum";
	public static final String kUSER_STATE = "user_state_arr";
	public static final String kCITY_WANT = "city_want_arr";
	public static final String kHOUSE_STYLE = "house_style_arr";
	public static final String kHOUSE_KEYWORD = "house_keyword_arr";
	public static final String kHOUSE_MAKEUP = "house_makeup";
	public static final String kEQUIPMENT = "equipment_arr";
	public static final String kFAMILY_KEYWORD = "family_keyword_arr";
	public static final String kFAMILY_STATE = "family_state_arr";

	/**
	 * Index i of this array pairs with index i of user_state_desc_arr, so the two must change
	 * together. updateEnumInfo only caches the server's user state and never reassigns this array.
	 */
	public String[] user_state_arr = new String[]{"旅行做客","交换居住","随便逛逛"};
	public String[] user_state_desc_arr = new String[]{"旅行时使用串门币免费住在对方家里，通过接待前来旅行的串门好友赚取串门币",
			"下班就到家，远离拥堵","我是路过打酱油的"};
	/**
	 * Replaced only by a non-empty cached or received city string; otherwise this built-in list
	 * stays in use.
	 */
	public String[] city_arr = new String[]{"三亚市","丽江市","西安市","青岛市","哈尔滨市","厦门市","昆明市","大连市","成都市","杭州市","大理市",
			"苏州市","洛阳市","南京市","扬州市","长沙市","承德市","拉萨市","重庆市","宁波市","武汉市","天津市","常州市","太原市","威海市","西宁市","上海市","广州市","北京市"};
	/**
	 * Start empty. An empty length is what sends getData to the cache.
	 */
	public String[] house_style_arr = new String[]{};
	public String[] house_keyword_arr = new String[]{};
	public String[] house_makeup_arr = new String[]{};
	public String[] living_room_arr = new String[]{"0","1","2","3","4","5","6"};
	public String[] living_count_arr = new String[]{"0","1","2","3","4","5","6","8"};
	public String[] equipment_arr = new String[]{};
	
	public String[] sex_arr = new String[]{"男","女"};
	
	public String[] family_keyword_arr = new String[]{};
	public String[] family_state_arr = new String[]{};
	public String[] child_desc_arr = new String[]{"无小孩","刚出生","学龄前","幼儿园","小学","初中","高中","大学"};
	
	public String[] visit_person_arr = new String[]{"全家","1人","2人","3人","4人"};
	// types 旅行做客,交换居住
	public String[] visit_type_arr = new String[]{"旅行做客","交换居住"};
	public String[] visit_type_desc_arr = new String[]{"旅行时使用串门币免费住在对方家里，通过接待前来旅行的串门好友赚取串门币","下班就到家，远离拥堵"};
	
	
	public String[] invitate_person_arr = new String[]{"全家","1人","2人","3人","4人"};
	// types 旅行做客,串门交流
	public String[] invitate_type_arr = new String[]{"旅行做客","串门交流"};
	public String[] invitate_type_desc_arr = new String[]{"对方来旅行时，可以免费住在我家里","到家短暂交流，不留宿"};
	
	public String[] requirement_type_arr = new String[]{"找房间","提供住宿","求换住"};
	public String[] requirement_type_desc_arr = new String[]{"去旅行时使用串门币免费住到其他串门好友家","将自己的宿舍、房间或房屋分享出来，接待前来旅行的串门好友，同时赚取串门币","和串门好友交换居住"};
	
	private Context context;
	/**
	 * Set by both load methods and cleared in serviceDataBack. While it is true, getData does not
	 * start a second request.
	 */
	private boolean isLoading = false;
	public EnumData getData(){

		if(user_state_arr.length<1 || house_style_arr.length<1 || house_keyword_arr.length<1
				|| equipment_arr.length<1 || family_keyword_arr.length<1){
			SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(DIC_CACHE_FILE,
		            Context.MODE_PRIVATE);
			settings.getString(kUSER_STATE, "");
			String house_style_str = settings.getString(kHOUSE_STYLE, "");
			String house_keyword_str = settings.getString(kHOUSE_KEYWORD, "");
			String house_makeup_str = settings.getString(kHOUSE_MAKEUP, "");
			String equipment_str = settings.getString(kEQUIPMENT, "");
			String family_keyword_str = settings.getString(kFAMILY_KEYWORD, "");
			String family_state_str = settings.getString(kFAMILY_STATE, "");
			String city_str = settings.getString(kCITY_WANT, "");
			
			house_style_arr = StringHelper.split(house_style_str, ",");
			house_keyword_arr = StringHelper.split(house_keyword_str,",");
			house_makeup_arr = StringHelper.split(house_makeup_str,",");
			equipment_arr = StringHelper.split(equipment_str,",");
			family_keyword_arr = StringHelper.split(family_keyword_str,",");
			family_state_arr = StringHelper.split(family_state_str,",");
			// An empty cached city string keeps the built-in list rather than clearing it.
			if(StringHelper.isNotEmpty(city_str)){
				city_arr = StringHelper.split(city_str,",");
			}
			// This test also covers house_makeup_arr and family_state_arr. An empty list of either
			// cannot trigger the cache read above, but once the cache has been read, either one
			// can start a server request.
			if((user_state_arr.length<1 || house_style_arr.length<1 || house_keyword_arr.length<1
					|| equipment_arr.length<1 || family_keyword_arr.length<1 || house_makeup_arr.length<1
					|| family_state_arr.length<1) && !isLoading){
				loadEnumFromServer();
			}
		}

		// Returns at once without waiting for the server, so the arrays may still be empty.
		return this;
	}
	
	public boolean isStateTravel(String state){
		// Substring test: "旅行做客" contains "旅行" and returns true. A null state throws
		// NullPointerException.
		return (state.indexOf("旅行")) > -1;
	}
	public boolean isStateTraffic(String state){
		return (state.indexOf("交换")) > -1;
	}
	public boolean isStateWatch(String state){
		return (state.indexOf("随便")) > -1;
	}
	
	public void updateEnumInfo(DataRow data){
		SharedPreferences settings = DeviceHelper.appContext.getSharedPreferences(DIC_CACHE_FILE,
		            Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    
	    // Every key in the row is persisted, including keys no branch below handles.
	    Iterator<String> tt = data.keySet().iterator();
	    while(tt.hasNext()){
	    	String key = tt.next();
	    	String value = data.getString(key);
	    	editor.putString(key, value);
	    	if(kUSER_STATE.equals(key)){
	    		// 用户状态只保存，不替换本地定义
	    	}else if(kHOUSE_STYLE.equals(key)){
	    		house_style_arr = StringHelper.split(value, ",");
	    	}else if(kHOUSE_KEYWORD.equals(key)){
	    		house_keyword_arr = StringHelper.split(value, ",");
	    	}else if(kEQUIPMENT.equals(key)){
	    		equipment_arr = StringHelper.split(value, ",");
	    	}else if(kFAMILY_KEYWORD.equals(key)){
    		    family_keyword_arr = StringHelper.split(value, ",");
	    	}else if(kHOUSE_MAKEUP.equals(key)){
	    		house_makeup_arr = StringHelper.split(value, ",");
	    	}else if(kFAMILY_STATE.equals(key)){
	    		family_state_arr = StringHelper.split(value, ",");
	    	}else if(kCITY_WANT.equals(key)) {
				if (StringHelper.isNotEmpty(value)) {
					city_arr = StringHelper.split(value, ",");
				}
			}
	    }
	    // commit writes to disk synchronously on the calling thread; its boolean result is
	    // ignored.
	    editor.commit();
	}
	
	public void loadEnumFromServer()
	{
		isLoading = true;
		EnumService ser = new EnumService(1,this);
		
		ser.requestForEnumAndVersion();
	}
	
	public void loadEnumAndCheckFromServer(Context act)
	{
		isLoading = true;
		EnumService ser = new EnumService(1,this);
		// Keeping the Context is what lets serviceDataBack run the update check.
		this.context = act;
		ser.requestForEnumAndVersion();
	}
	
	@Override
	public void serviceDataBack(RetData data, boolean isSuc, String msg,
			int serviceId, int funcType) {
		isLoading = false;
		// Service id 1 matches the EnumService built in both load methods. A failed request only
		// resets isLoading.
		if(serviceId == 1 && isSuc){
			// With no Context, or an empty result, no update check is made. Otherwise only the
			// first row is read.
			if(context!=null && data.getData().size()>0)
			{
				DataRow temp = data.getData().get(0);
				String newVer = temp.getString("SYS_ADNROID_VERSION");
				String desc = temp.getString("SYS_ANDROID_UPDATE_DESC");
				String apk_url = temp.getString("ANDROID_INSTALL_URL");
				
				UpdateManager.share(context).checkUpdate(newVer,apk_url,desc);
			}
		}
	}
}
