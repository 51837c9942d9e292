/*
 * Fetches house listings from the server by numbered request codes, caches them in the local
 * house_base_info table, and builds parameterised SQL queries against that cache for
 * recommendation, topic, keyword and map views. Each request method sends a DataRow to
 * HttpJsonReq.doRequest and reports the outcome through sendDataBack, tagged with one of the
 * t-constants so the delegate can tell the replies apart. Successful list and detail replies are
 * written into house_base_info with replace_arr before the delegate is notified. The local query
 * methods read only from that table. When a list save succeeds, the list saver stores a
 * last-modified date under kLAST_MODIFY_DATE, and the next list request sends that date back.
 */
package com.torvarex.genredohouse.service;

import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.dataManage.UserData;
import com.torvarex.genredohouse.network.HttpJsonReq;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.network.RetJsonHandler;

import java.util.ArrayList;
import java.util.List;

public class HouseInfoService extends BaseService {
 
	private static final String TAG = "torvarex:HouseInfoService";
	/**
	 * Storage key for the last_modify_date taken from the first row of the last list saved. The
	 * list requests read it back and send it to the server.
	 */
	public static final String kLAST_MODIFY_DATE = "key_last_house_modify_date";
	
	public HouseInfoService(int srvId, ServiceDelegate deleg) {
		super(srvId, deleg);
	}
	
	/**
	 * Request-type tags passed as the last argument of sendDataBack, so one delegate can route
	 * replies from every request this service makes.
	 */
	public static final int tGET_ADDITION_LIST = 1001;
	public static final int tGET_HOUSEDETAIL_INFO = 1002;
	public static final int tHOT_HOUSE_HOT = 1003;
	public static final int tGET_RECOMMEND_LIST = 1004;
	public static final int tSEARCH_HOUSE_LIST = 1005;
	public static final int tGET_HOUSE_COMMENT_LIST = 1006; 
	public static final int tGET_HOUSE_IMG = 1007;
	public static final int tADD_HOUSE_COMMENT = 1008;
	public static final int tADD_HOUSE_IMG = 1010;
	
	/**
	 * 热门房屋
	 */
	public void requestForHotList(){
		// Takes no parameters. Success forwards the whole RetData, while failure, whether from
		// transport or a server-side error, always passes null data with the message.
		DataRow param = new DataRow();
		HttpJsonReq.doRequest("10006", param, new RetJsonHandler() {		
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false, null, msg, tHOT_HOUSE_HOT);
			}

			@Override
			public void doDataBack(RetData data) {
				if (data.isSuccess()) {
					sendDataBack(true, data, data.getErrInfo(), tHOT_HOUSE_HOT);
				} else {
					sendDataBack(false, null, data.getErrInfo(), tHOT_HOUSE_HOT);
				}
			}
		});
	}
	
	

	/**
	 * 房屋追加获取列表
	 */
	public void requestForAdditionList(int curPage){
		DataRow param = new DataRow();
	    // Reads the date saved by saveHouseListToDB, so each call asks only relative to the
	    // previous successful save. curPage is not sent.
	    String lastDate= getFromFile(kLAST_MODIFY_DATE);
		param.set("query_add", "1");
		param.set("last_modify_date", lastDate);
		param.set("can_show", "2");
		HttpJsonReq.doRequest("10001", param, new RetJsonHandler() {		
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false, null, msg, tGET_ADDITION_LIST);
			}

			@Override
			public void doDataBack(RetData data) {
				if (data.isSuccess()) {
					//保存列表
					saveHouseListToDB(data.getData());
					sendDataBack(true, data, data.getErrInfo(), tGET_ADDITION_LIST);
				} else {
					sendDataBack(false, null, data.getErrInfo(), tGET_ADDITION_LIST);
				}
			}
		});
	}
	
	/**
	 * 集成 获取首页房屋推荐列表
	 * 取本地
	 * @return
	 */
	public DBPage getHouseRecommendList(int curpage,boolean isRalate){
		// Box half-width in degrees, used only in the static-state branch: 15 × 0.009 = 0.135, so
		// a lat_want of 30.0 gives a latitude window of 29.865 to 30.135.
		double dis = 15 * 0.009; // 经纬度范围
		DataRow  userData = LocalHelper.share().userInfoData; 
		String state = userData.getString("user_state");
		// With no stored user_state, the method falls back to the last entry of the enum's
		// user_state_arr.
		if (StringHelper.isEmpty(state)){
			 String[] temp = LocalHelper.share().enumData.getData().user_state_arr;
			 state = temp[temp.length-1];
		}
		 
		String sql="";
		List<String> params = new ArrayList<String>();
		// Each state branch builds a related and an unrelated query. The two are meant to be
		// requested separately by isRalate, and every query keeps only houses with a non-empty
		// house_img.
		if(LocalHelper.share().enumData.getData().isStateTravel(state)){//旅行状态 查心愿城市
			String wants=userData.getString("wish_home");
			 String[] wantsArr = StringHelper.split(wants, ",");
			 
			 if (isRalate){ //相关
				 // Related travel query: same owner_state and a city that is in the wish_home
				 // list. For example, wish_home "Beijing,Shanghai" gives "city in ( ? , ? )" with
				 // params [state, Beijing, Shanghai].
				 sql = "select * from house_base_info where house_img<>'' and owner_state=? and  city" +
					" in (";
				 // The state is added first because its placeholder comes before the city
				 // placeholders, and bind order must match placeholder order.
				 params.add(state);
				 for(int i=0;i<wantsArr.length;i++){
						String witem = wantsArr[i];
						if (StringHelper.isNotEmpty(witem)){
							if(i==wantsArr.length-1)
								sql = sql+" ? ";
							else
								sql = sql+" ? , ";
							params.add(witem);
						}
				}	
				 sql = sql +")";
				
			 }else {
				   //剩余结果
				 sql = "select * from house_base_info where house_img<>'' ";
				 sql = sql+" and owner_state=? ";
				 params.add(state);
				 if (wantsArr.length>0){
					 sql=sql+" and ( ";
					 for(int i=0;i<wantsArr.length;i++){
							String witem = wantsArr[i];
							if (StringHelper.isNotEmpty(witem)){
								if(i==wantsArr.length-1)
									sql = sql+" city <> ? ";
								else
									sql = sql+" city <> ? and ";
								params.add(witem);
							}
					 }
					 sql = sql+")";
				 }
			 }	
		} else if (LocalHelper.share().enumData.getData().isStateTraffic(state)) { 
			//静止状态
			double lat =userData.getDouble("lat_want");		//  lat_want
			double lng = userData.getDouble("lng_want");	//	lng_want  
			if(isRalate){
				// Related static query: same owner_state and, when both stored coordinates are
				// positive, inside the ±dis box. Coordinates of zero or below skip the box and
				// match the state alone.
				sql= "select * from house_base_info where house_img<>'' and  owner_state=? ";
				params.add(state);
				if(lat>0 && lng>0){
					sql+=" and latitude>="+(lat-dis)+" and latitude<="+(lat+dis)+" and longitude>="+(lng-dis)+" and longitude<="+(lng+dis)+" ";
				}
			}else{
				sql="select * from house_base_info where house_img<>'' ";
				if(lat>0 && lng>0){
					// Unrelated static query: houses outside the box, or inside it with a
					// different owner_state. With coordinates of zero or below there is no
					// condition and no parameter, so every house with an image matches.
					sql=sql+" and ((latitude<"+(lat-dis)+" or latitude>"+(lat+dis)+" or longitude<"+(lng-dis)+"" +
							" or longitude>"+(lng+dis)+") or ( owner_state<>? and  latitude>="+(lat-dis)+" and latitude" +
							"<="+(lat+dis)+" and longitude>="+(lng-dis)+" and longitude<="+(lng+dis)+")) ";
					params.add(state);
				}
			}
			 
        }else{//其他状态 
        	// Any other state: the related query returns every house with an image, and the
        	// unrelated one matches nothing because 1=2 is always false.
        	if(isRalate)
        		sql="select * from house_base_info where house_img<>'' ";
        	else
        		sql="select * from house_base_info where 1=2";
        }
		
		// Appended after every branch, so each variant sorts the same way. Pages hold 15 rows.
		sql = sql +" ORDER BY order_ind DESC,last_modify_date DESC";
		
		return queryPage(sql, StringHelper.listToArr(params), curpage, 15);
	}
	
	
	/*
	 * 房网主题查询
	 * 
 	 * 房屋风格 house_style
 	 * 房屋装饰 house_makeup
 	 * 房屋关键字 house_keyword
 	 * 省市区 province city area
 	 * 住的人数 living_room
	 * 
	 * house_keyword like
	 * 
	 * 返回查询结果  ORDER BY order_ind DESC,last_modify_date DESC
	 * 
	 */
	public DBPage getHouseQuery(String style,String makeup,String keyword,String city,String area,String living_room,int curPage){
		// Each non-empty argument adds one AND filter and one parameter in the same order. Empty
		// arguments are left out, so passing all empty strings returns every house with an image.
		StringBuffer sql = new StringBuffer();	 
		sql.append("select * from house_base_info where 1=1 ");
		
		List<String> params = new ArrayList<String>();
		if (StringHelper.isNotEmpty(style)){
			sql.append(" and house_style=? ");
			params.add(style);
		}
		
		if (StringHelper.isNotEmpty(makeup)){
			sql.append(" and house_makeup=? ");
			params.add(makeup);
		}
		
		if (StringHelper.isNotEmpty(keyword)){
			sql.append(" and house_keyword like ? ");
			// Keyword, city and area match as substrings by being wrapped in %; style, makeup and
			// living_room must match exactly.
			params.add("%"+keyword+"%");
		}
		
		if (StringHelper.isNotEmpty(city)){
			sql.append(" and city like ? ");
			params.add("%"+city+"%");
		}
		
		if (StringHelper.isNotEmpty(area)){
			sql.append(" and area like ? ");
			params.add("%"+area+"%");
		}
		
		if(StringHelper.isNotEmpty(living_room)){
			sql.append(" and living_room=? ");
			params.add(living_room);
		}
		
		sql.append(" and house_img<>'' ORDER BY order_ind DESC,last_modify_date DESC ");
		
		return queryPage(sql.toString(), StringHelper.listToArr(params),curPage,15);
	}
	
	/**
	 * 根据经纬度 查询房屋数据
	 * 
	 * lng // latitude
	 */
	public List getHouseByLatlng(String northeastLat,String northeastLng,String southwestLat,String southwestLng){
		// Rectangle query with strict bounds. The parameter array order, SW lat, NE lat, SW lng,
		// NE lng, follows the placeholder order.
		String sql="select * from house_base_info where latitude>?" +
				" and latitude<? and longitude>?" +
						" and longitude<? " +
								" and house_img<>''";
		return query(sql,new String[]{southwestLat, northeastLat, southwestLng, northeastLng});
	}
	
	/**
	 * 根据经纬度:查询距离此点范围访问内的房肚子
	 * @param lat
	 * @param lng
	 * @param kilometre 公里
	 * @return 返回查询到的结果
	 */
	public List getHouseByLatlng(String lat,String lng,int kilometre){
		String sql = "";
		// Converts kilometres to degrees with the same 0.009 factor: 10 km gives ±0.09 degrees
		// around the point. The result is capped at 20 rows by "limit 0,20".
		double distance = kilometre * 0.009;
		try {
			sql = "select * from house_base_info where " +
			"latitude>'"+(Double.parseDouble(lat)-distance)+"' " +
			"and latitude<'"+(Double.parseDouble(lat)+distance)+"' " +
			"and longitude>'"+(Double.parseDouble(lng)-distance)+"' " +
			"and longitude<'"+(Double.parseDouble(lng)+distance)+"' " +
			"and house_img<>'' limit 0,20";
		} catch (Exception e) {
		}
		return query(sql, null);
	}
	
	
	/*
	 * 房屋关键字查询
	 */
	public DBPage searchHouseQueryTopic(String[] keywords,String type,int curPage){
		DBPage page = null;
		// Returns null rather than an empty page when keywords or type is null. An empty type
		// skips the owner_state filter.
		if ( keywords==null || type==null)  return  page;
	
		StringBuffer sb= new StringBuffer();
		List<String> params = new ArrayList<String>();
		sb.append("select * from house_base_info where house_img<>'' "); 
	    if(StringHelper.isNotEmpty(type)) {
	     sb.append(" and owner_state=? ");  
	     params.add(type);
	    }
	    sb.append(" and (");
	    for(int i=0;i<keywords.length;i++)
	    { 
	      if(i!=0)
	    	  sb.append(" or ");
	      // Each keyword adds one OR group of 8 LIKE columns, and the loop below binds the same
	      // %keyword% 8 times. Two keywords give 16 keyword parameters, after the optional type.
	      sb.append(" city like ? or house_keyword like ? " +
	    		"or user_name like ? or house_style like ? " +
	    				"or house_makeup like ? or area like ? " +
	    						"or location like ? or addr_want like ?");
	      // 每个关键字对应上面8个占位符
	      String like = "%"+keywords[i]+"%";
	      for (int j = 0; j < 8; j++)
	    	  params.add(like);
		} 
	    sb.append(")");
	    sb.append(" order by order_ind desc,create_date desc");
	    String sql = sb.toString();
		return queryPage(sql, StringHelper.listToArr(params), curPage, 15);
	}
	
	/*
	 * 查询附近房主题绑定
	 */
	public DBPage searchNearbyHouseQueryTopic(String[] keywords,int curPage){
		// Returns null when keywords is null.
		if (keywords==null) return null;
		UserData data = LocalHelper.share().user.getLocationData();
		StringBuffer sb=  new StringBuffer();
		List<String> params = new ArrayList<String>();
		sb.append("select * from house_base_info where 1=1 and ");
		// The location filter applies only when longitude, latitude and city are all set. It
		// matches houses within ±0.1 degrees of the located point, or in the located city, and it
		// adds its city parameter before the keyword parameters to keep bind order aligned.
		if(StringHelper.isNotEmpty(data.locate_longitude) && StringHelper.isNotEmpty(data.locate_latitude) &&
				StringHelper.isNotEmpty(data.locate_city)){
			double lng = Double.parseDouble(data.locate_longitude);
			double lat = Double.parseDouble(data.locate_latitude);
			sb.append("((" +
					" longitude>'"+(lng-0.1)+"' and longitude<'"+(lng+0.1)+"' and latitude>'"+(lat-0.1)+"'" +
					" and latitude<'"+(lat+0.1)+"')" +
					"  OR city=?) and ");
			params.add(data.locate_city);
		}
		sb.append("(");
		for(int i=0;i<keywords.length;i++)
	    { 
	      if(i!=0)
	    	  sb.append(" or ");
	      // Same 8-column OR group as searchHouseQueryTopic, with the columns in a different
	      // order. Here there is no house_img filter and no owner_state filter.
	      sb.append("house_keyword like ? or user_name like ? " +
	      		"or house_style like ? or house_makeup like ? or area like ? " +
	      		"or location like ? or city like ? or addr_want like ?	");
	      // 每个关键字对应上面8个占位符
	      String like = "%"+keywords[i]+"%";
	      for (int j = 0; j < 8; j++)
	    	  params.add(like);
		}
		sb.append(")");
		sb.append(" order by order_ind desc,create_date desc");
		String sql = sb.toString();
		return queryPage(sql, StringHelper.listToArr(params), curPage, 15);
	}
	
	/*
	 * 房子 主题绑定查询
	 */
	public DBPage getHouseQueryTopic(String type,int curPage){
		DBPage page = null;
		// Returns null for a null type. Otherwise lists houses with images whose owner_state
		// equals type exactly, 15 per page.
		if ( type==null ) 
			return  page;
		
		StringBuffer sql = new StringBuffer();
		sql.append("select * from house_base_info where house_img<>'' and owner_state=? ");   
		sql.append("ORDER BY order_ind DESC,create_date DESC ");
		page = queryPage(sql.toString(), new String[]{type}, curPage,15);
		return page;
	}
	
	/*
	 * 查询附近绑定
	 * 无结果时返回全部房源
	 */
	public DBPage getNearbyHouseQueryTopic(int curPage){
		UserData data = LocalHelper.share().user.getLocationData();
		
		String sql = "select * from house_base_info where house_img<>'' ";
		List<String> params = new ArrayList<String>();
		// Same location rule as searchNearbyHouseQueryTopic: a ±0.1-degree box or the same city,
		// applied only when all three location fields are non-empty.
		if(StringHelper.isNotEmpty(data.locate_longitude) && StringHelper.isNotEmpty(data.locate_latitude) &&
				StringHelper.isNotEmpty(data.locate_city)){
			double lng = Double.parseDouble(data.locate_longitude);
			double lat = Double.parseDouble(data.locate_latitude);
			sql=sql+"and (( longitude>'"+(lng-0.1)+"' and longitude<'"+(lng+0.1)+"' " +
					"and latitude>'"+(lat-0.1)+"' and latitude<'"+(lat+0.1)+"')" +
					"  OR city=?)";
			params.add(data.locate_city);
		}
		sql = sql +" order by order_ind DESC,create_date DESC";
		DBPage page =  queryPage(sql, StringHelper.listToArr(params), curPage,15);
		// If the location query matches nothing at all, the method re-runs the query without the
		// location filter and returns that page instead, so callers get every house with an image.
		if (page.getTotalLine() < 1) {
			sql = "select * from house_base_info where house_img<>'' order by order_ind DESC,create_date DESC";
			page = queryPage(sql, null, curPage,15);
		}
		return page;
	}
	
	//推荐房源 
	//ORDER BY order_ind DESC,create_date DESC
	public DBPage getHouseQueryTopic5(int curPage){
 
		StringBuffer sql = new StringBuffer();	 
		sql.append("select * from house_base_info where 1=1 ");
		
		List<String> params = new ArrayList<String>(); 
		// Fixed filter: owner_state containing the literal text '装扮'. No placeholders are used, so
		// params stays empty.
		sql.append(" and owner_state like '%装扮%'");
		sql.append(" and house_img<>'' ORDER BY order_ind DESC,create_date DESC ");
		
		return queryPage(sql.toString(), StringHelper.listToArr(params),curPage,15);
	}

	
	/**
	 * 获取房源列表中某条房源
	 */
	public void requestForHouseDetail(String userId){
		DataRow param = new DataRow();
		// Requests detail by user_id, not house_id, and caches the reply through saveHouseInfo
		// before notifying the delegate.
		param.set("user_id", userId);
		HttpJsonReq.doRequest("10003", param, new RetJsonHandler() {		
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false, null, msg, tGET_HOUSEDETAIL_INFO);
			}
			
			@Override
			public void doDataBack(RetData data) {
				if (data.isSuccess()) {
					//保存房源
					saveHouseInfo(data.getData());
					sendDataBack(true, data, data.getErrInfo(), tGET_HOUSEDETAIL_INFO);
				} else {
					sendDataBack(false, null, data.getErrInfo(), tGET_HOUSEDETAIL_INFO);
				}
			}
		});
	}
	
	/**
	 * 获取当前房源的图片列表
	 */
	public void requestForImageList(String house_id){
		DataRow param = new DataRow();
		// Image lists are passed to the delegate only and are not cached locally.
		param.set("house_id", house_id);
		HttpJsonReq.doRequest("10005", param, new RetJsonHandler() {		
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false, null, msg, tGET_HOUSE_IMG);
			}
			
			@Override
			public void doDataBack(RetData data) {
				if (data.isSuccess()) {
					sendDataBack(true, data, data.getErrInfo(), tGET_HOUSE_IMG);
				} else {
					sendDataBack(false, null, data.getErrInfo(), tGET_HOUSE_IMG);
				}
			}
		});
	}
	
	private void saveHouseInfo(List<DataRow> dataList){
		// Stores only the first returned row. Unlike saveHouseListToDB, it reads the avatar from
		// the user_face key into the face column and does not update the stored last-modified
		// date.
		if (dataList==null || dataList.size()<1){
			return;
		}
		DataRow data = dataList.get(0);
		List<DataRow> newList = new ArrayList<DataRow>();
		DataRow temp = new DataRow();
		 
		
		    temp.set("house_id", data.getString("house_id"));	// 房id
			temp.set("user_id", data.getString("user_id"));	//用户id	
			temp.set("user_name", data.getString("user_name"));	//欢迎语冠
			temp.set("user_sex", data.getString("user_sex"));	//用户性别	
			temp.set("user_birth", data.getString("user_birth"));	//用户生日	
			temp.set("owner_state", data.getString("owner_state"));	//房主状态	
			temp.set("family_state", data.getString("family_state"));	//家庭状态	
			temp.set("family_keyword", data.getString("family_keyword"));	//家庭标签	
			temp.set("house_img", data.getString("house_img"));			// 房间图片	
			temp.set("house_style", data.getString("house_style"));	// 房间风格
			temp.set("house_keyword", data.getString("house_keyword"));	//房屋关键字
			temp.set("house_makeup", data.getString("house_makeup"));	//房屋装扮
			temp.set("invite_keyword", data.getString("invite_keyword"));// 邀请
			temp.set("living_room", data.getString("living_room"));			//房间数目
			temp.set("living_count", data.getString("living_count"));	//	居住人数
			temp.set("province", data.getString("province"));	//省份
			temp.set("city", data.getString("city"));	// 城市
			temp.set("area", data.getString("area"));	//	区域
			temp.set("location", data.getString("location"));	//	地址
			temp.set("concern", data.getString("concern"));	//	关注度
			temp.set("zan", data.getString("zan"));	//	赞扬
			temp.set("grade", data.getString("grade"));	//	等级
			temp.set("comm", data.getString("comm"));	//评论
			temp.set("face", data.getString("user_face"));	//	头像
			temp.set("wish", data.getString("wish"));	//	欢迎话语
			temp.set("last_modify_date", data.getString("last_modify_date"));	//	修改日期
			temp.set("create_date", data.getString("create_date"));	//	创建日期 
			temp.set("order_ind", data.getString("order_ind"));	//	排序
			temp.set("validate_user", data.getString("validate_user"));	//是否验证
			temp.set("longitude", data.getString("longitude"));	// 经度
			temp.set("latitude", data.getString("latitude"));	// 纬度
			temp.set("addr_want", data.getString("addr_want"));	//想去的地方
			temp.set("can_show", data.getString("can_show"));	//是否可以展示
			// price and bzj are read as ints and stored that way, while every other column is
			// copied as a string.
			temp.set("price", data.getInt("price"));	//租金
			temp.set("bzj", data.getInt("bzj"));	//保证金
			temp.set("house_sec", data.getString("house_sec"));
		newList.add(temp);
		
		replace_arr("house_base_info", newList);
	}
	
	
	/**
	 * 保存房屋列表数据  
	 * @param dataList
	 */
	private void saveHouseListToDB(List<DataRow> dataList){
		// Copies a fixed set of columns from each server row into a new row for house_base_info.
		// replace_arr then writes the whole batch.
		if (dataList==null) return;
		List<DataRow> newList = new ArrayList<DataRow>();
		String last_modify_date="";
		for (int i = 0; i < dataList.size(); i++) {
			DataRow data = dataList.get(i);
			// Only the first row's last_modify_date is kept. It becomes the date sent by the next
			// list request.
			if(i==0){
				last_modify_date = data.getString("last_modify_date");
			}
			DataRow temp = new DataRow();
			
			temp.set("house_id", data.getString("house_id"));	// 房id
			temp.set("user_id", data.getString("user_id"));	//用户id	
			temp.set("user_name", data.getString("user_name"));	//欢迎语冠
			temp.set("user_sex", data.getString("user_sex"));	//用户性别	
			temp.set("user_birth", data.getString("user_birth"));	//用户生日	
			temp.set("owner_state", data.getString("owner_state"));	//房主状态	
			temp.set("family_state", data.getString("family_state"));	//家庭状态	
			temp.set("family_keyword", data.getString("family_keyword"));	//家庭标签	
			temp.set("house_img", data.getString("house_img"));			// 房间图片	
			temp.set("house_style", data.getString("house_style"));	// 房间风格
			temp.set("house_keyword", data.getString("house_keyword"));	//房屋关键字
			temp.set("house_makeup", data.getString("house_makeup"));	//房屋装扮
			temp.set("invite_keyword", data.getString("invite_keyword"));// 邀请
			temp.set("living_room", data.getString("living_room"));			//房间数目
			temp.set("living_count", data.getString("living_count"));	//	居住人数
			temp.set("province", data.getString("province"));	//省份
			temp.set("city", data.getString("city"));	// 城市
			temp.set("area", data.getString("area"));	//	区域
			temp.set("location", data.getString("location"));	//	地址
			temp.set("concern", data.getString("concern"));	//	关注度
			temp.set("zan", data.getString("zan"));	//	赞扬
			temp.set("grade", data.getString("grade"));	//	等级
			temp.set("comm", data.getString("comm"));	//评论
			temp.set("face", data.getString("face"));	//	头像
			temp.set("wish", data.getString("wish"));	//	欢迎话语
			temp.set("last_modify_date", data.getString("last_modify_date"));	//	修改日期
			temp.set("create_date", data.getString("create_date"));	//	创建日期
			temp.set("order_ind", data.getString("order_ind"));	//	排序	
			temp.set("validate_user", data.getString("validate_user"));	//是否验证
			temp.set("longitude", data.getString("longitude"));	// 经度
			temp.set("latitude", data.getString("latitude"));	// 纬度
			temp.set("addr_want", data.getString("addr_want"));	//想去的地方
			temp.set("can_show", data.getString("can_show"));	//是否可以展示
			temp.set("price", data.getInt("price"));	//租金
			temp.set("bzj", data.getInt("bzj"));	//保证金
			temp.set("house_sec", data.getString("house_sec"));
			
			newList.add(temp);
		}
		 
		int ret = replace_arr("house_base_info", newList);
		// The date is saved only when replace_arr reports a positive result and the date is
		// non-empty, so an empty reply or a failed write keeps the previous date.
		if (ret>0 && StringHelper.isNotEmpty(last_modify_date))
			saveToFile(kLAST_MODIFY_DATE, last_modify_date);
	}
	
	public void requestForGetRecommendList(){
		DataRow param = new DataRow();
		// Sends the same request code and date parameters as requestForAdditionList, plus cur_page
		// fixed at 1, and reports under tGET_RECOMMEND_LIST instead.
		param.set("cur_page", 1);
	    String lastDate= getFromFile(kLAST_MODIFY_DATE);
		param.set("query_add", "1");
		param.set("last_modify_date", lastDate);
		param.set("can_show", "2");
		HttpJsonReq.doRequest("10001", param, new RetJsonHandler() {		
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false, null, msg, tGET_RECOMMEND_LIST);
			}
			
			@Override
			public void doDataBack(RetData data) {
				if (data.isSuccess()) {	
					//保存推荐房源列表	
					saveHouseListToDB(data.getData());
					sendDataBack(true, data, data.getErrInfo(), tGET_RECOMMEND_LIST);
				} else {
					sendDataBack(false, null, data.getErrInfo(), tGET_RECOMMEND_LIST);
				}
			}
		});
	}
	
	public List<DataRow> getHouseByUserId(String user_id){
		List<DataRow> list = null;		
		// A blank user_id returns null without querying. Otherwise the method returns every cached
		// row for that owner.
		if(!StringHelper.isBlank(user_id)){
			String sql = "select * from house_base_info where user_id=?";
			list = query(sql,new String[]{user_id});
		}		
		return list;	
	}
	
	public DBPage getHouseListBySearch(String[] keywords,int curPage){
		// Returns null for a null array. Each keyword adds 9 LIKE columns, including owner_state,
		// joined by OR, and the query has no house_img filter. Pages are 30 rows, unlike the 15
		// used elsewhere.
		if ( keywords==null) {
			return  null;
		}
	    StringBuffer sb=new StringBuffer();
	    List<String> params = new ArrayList<String>();
	    
	    sb.append("select * from house_base_info where"); 
	    for(int i=0;i<keywords.length;i++)
	    { 
	      if(i!=0)
	        sb.append(" or "); 
	      sb.append(" city like ? or house_keyword like ? " +
		    		"or user_name like ? or owner_state like ?" +
		    				" or house_style like ? or house_makeup like ? " +
		    						"or area like ? or location like ? or addr_want like ?");
	      // 每个关键字对应上面9个占位符
	      String like = "%"+keywords[i]+"%";
	      for (int j = 0; j < 9; j++)
	    	  params.add(like);
		}
	    
	    sb.append(" order by order_ind desc,last_modify_date desc");
	    String sql = sb.toString();
	    
	    return queryPage(sql, StringHelper.listToArr(params), curPage, 30);
	}
	
	public void requestForGetHouseCommentList(String user_id,int curPage){
		 // A blank user_id returns without calling sendDataBack, so the delegate receives no reply
		 // at all.
		 if(StringHelper.isBlank(user_id)){
			 return;
		 }
		 
		 DataRow param = new DataRow();
		 param.set("user_id", user_id);
		 param.set("cur_page", curPage);
		 
		 HttpJsonReq.doRequest("10004", param, new RetJsonHandler() {
			
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false, null, msg, tGET_HOUSE_COMMENT_LIST);
			}
			
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true, data, data.getErrInfo(), tGET_HOUSE_COMMENT_LIST);
				}else {
					sendDataBack(false, null, data.getErrInfo(), tGET_HOUSE_COMMENT_LIST);
				}
			}
		});
	}
	
	/*
	 * ADD_USER_COMMENT = 11020;
	 * user_id	用户地址
	 * sec验证码	
	 * target_user_id	被评论用户
	 * grade	评级（1-10）
	 * content	评论内容	
	 * resp_to_user_id	回复用户，不是回复为空""
	 * resp_to_desc 	回复内容为空
	 */
	public void requestForAddHouseComment(String user_id,String contents,String resp_to_user_id,String resp_to_desc){
		// A blank target user_id or blank content returns without sending and without notifying
		// the delegate.
		if(StringHelper.isBlank(user_id) || StringHelper.isBlank(contents)){
			return;
		}
		
		DataRow param = new DataRow();
		
		// The commenter's id and sec come from the logged-in user. The user_id argument is sent as
		// target_user_id, and grade is always sent empty.
		param.set("user_id", LocalHelper.share().user.getData().user_id); // 用户地址
		param.set("sec", LocalHelper.share().user.getData().sec ); 
		param.set("target_user_id",user_id); // 房屋的用户号
		param.set("grade","");  // 等级
		param.set("content",contents);
		param.set("resp_to_user_id",resp_to_user_id); // 回复用户
		param.set("resp_to_desc",resp_to_desc);
		
		HttpJsonReq.doRequest("11020", param, new RetJsonHandler() {
			
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false, null, msg, tADD_HOUSE_COMMENT);
			}
			
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true, data, data.getErrInfo(), tADD_HOUSE_COMMENT);
				}else {
					sendDataBack(false, null, data.getErrInfo(), tADD_HOUSE_COMMENT);
				}
			}
		});
	}
	
	public void requestForAddHouseImg(String url,String size,String title){
		DataRow param  = new DataRow();
		// Uploads an image record for the logged-in user, sending the title under the server's
		// "extra" field.
		param.set("user_id", LocalHelper.share().user.getData().user_id);
		param.set("sec", LocalHelper.share().user.getData().sec);
		param.set("url", url);
		param.set("size", size);
		param.set("extra", title);        /*** 说明 ***/
		HttpJsonReq.doRequest("20020", param, new RetJsonHandler() {
			
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false, null, msg, tADD_HOUSE_IMG);
			}
			
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true, data, data.getErrInfo(), tADD_HOUSE_IMG);
				}else{
					sendDataBack(false, null, data.getErrInfo(), tADD_HOUSE_IMG);
				}
			}
		});

	}
}
