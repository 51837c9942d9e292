/*
 * Acts as the client-side gateway for social, invitation, exchange, ticket, post, wish, message
 * and account features. Each request method builds a DataRow of parameters, sends it with
 * HttpJsonReq.doRequest under a numeric code, and in the RetJsonHandler callback hands the outcome
 * to BaseService.sendDataBack, tagged with one of the t constants. List fetches for friend
 * requests, invitations, exchanges, posts, wishes, tickets and messages are incremental. They read
 * a cursor saved under a k key with getFromFile, send it to the server, write the returned rows
 * into a local table with replace_arr, and store the new cursor with saveToFile. The matching
 * get...FromDB methods then page those tables 15 rows at a time. The current user's id and sec are
 * read from LocalHelper at call time, so most requests expect a logged-in user.
 */
package com.torvarex.genredohouse.service;

import android.util.Log;

import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.UserLoginEvent;
import com.torvarex.genredohouse.network.HttpJsonReq;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.network.RetJsonHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Inherits its persistence, paging and result delivery from BaseService: saveToFile/getFromFile
 * for small key-value state, query/queryPage/replace_arr for local tables, and sendDataBack for
 * reporting results.
 */
public class CustService extends BaseService {
	private static final String TAG = "torvarex:CustService";
	/**
	 * Request tags. Each one is the last argument to sendDataBack, so whoever receives the result
	 * can tell which call finished. tINV_ADD is shared by requestForAddInv and
	 * requestForAddInvitation, so their results cannot be told apart by tag.
	 */
	public static final int tFRIEND_ADD_APPLY=2001;//添加好友申请
	public static final int tCONCERN_HOUSE=2002;//收藏/取消 房屋
	public static final int tGET_USERINFO=2003;//获取用户信息
	public static final int tGET_HOUSEINFO=2004;//获取房屋信息
	public static final int tFRIEND_APPLY_GET=2005;//拉取申请
	public static final int tFRIEND_APPLY_HANDLE=2006;//操作好友申请
	
	public static final int tUSER_REGIST=2010;//用户注册
	public static final int tUSER_LOGIN=2011;//用户登录
	public static final int tUSER_TOCKEN=2012;//更新deviceToken

	public static final int tUSER_LOGIN_OPEN=2014;//用户第三方登录

	public static final int tINV_GET=2100;//获取邀请列表
	public static final int tINV_ADD=2101;//添加邀请
	public static final int tINV_HANDLE=2102;//处理邀请
	public static final int tEXCHANGE_GET=2103;//获取交换列表
	public static final int tEXCHANGE_ADD=2104;//发起交换
	public static final int tEXCHANGE_HANDLE=2105;//处理交换
	public static final int tINVITATE_ADD=2106;//发起平台邀请
	
	public static final int tTICKET_GET=2300;//拉取车票
	public static final int tTICKET_MODIFY=2301;//车票修改
	
	public static final int tDYNAMIC_GET=2200;//动态列表获取
	public static final int tDYNAMIC_ADD=2201;//动态添加
	public static final int tDYNAMIC_COMMENT_GET=2202;//动态 评论 列表获取
	public static final int tDYNAMIC_COMMENT_ADD=2203;//动态 评论 列表添加
	public static final int tDYNAMIC_COMMENT_DEL=2204;//动态 删除
	public static final int tDYNAMIC_USER_GET=2205;//用户动态列表获取 
	
	public static final int tREQUEMENT_GET=2210;//需求列表获取
	public static final int tREQUEMENT_ADD=2211;//需求添加
	public static final int tREQUEMENT_COMMENT_GET=2212;//需求评论列表获取
	public static final int tREQUEMENT_COMMENT_ADD=2213;//需求评论添加
	public static final int tREQUEMENT_USER_GET=2214;//用户需求列表获取
	
	public static final int tUSER_INFO_UPDATE=2042;//用户信息提交修改
	public static final int tUSER_PWD_UPDATE=2043;//用户密码修改
	
	public static final int tFEEDBACK_ADD=2401;//意见反馈
	
	public static final int tGET_CONCERN_HOUSE_LIST=2402;//获取房源收藏列表
	
	public static final int tGET_MESSAGES_LSIT=2403;//获取用户消息列表

	public static final int tREAL_AUTHENTICATION=2501;//用户实名认证申请
	public static final int tGET_AUTHENTICATION=2502;//获取用户认证状态
	
	
	
	/**
	 * Keys for values kept with saveToFile. The MODIFY_DATE and MESSAGES_DATE keys hold the cursor
	 * for one incremental list. An empty string is stored by clean() and is sent unchanged as the
	 * cursor parameter.
	 */
	public static final String kLAST_INV_MODIFY_DATE="key_last_inv_modify_date";
	public static final String kLAST_EXCHANGE_MODIFY_DATE="key_last_exchange_modify_date";
	public static final String kLAST_TICKET_MODIFY_DATE="key_last_ticket_modify_date";
	public static final String KLAST_DYNAMIC_MODIFY_DATE="key_last_dynamic_modify_date";
	public static final String KLAST_REQUIREMENT_MODIFY_DATE="key_last_requirement_modify_date";
	public static final String kLAST_APPLY_MODIFY_DATE="key_last_apply_modify_date";
	public static final String KLAST_GET_MESSAGES_DATE="key_last_get_messages_date";
	
	public static final String KLAST_DYNAMIC_PUBLISH_PARAM="key_last_dynamic_publish_param_text";
	public static final String KLAST_DYNAMIC_PUBLISH_IMG_URL="key_last_dynamic_publish_img_url";
	public static final String kLAST_CHOOSED_IMG_TYPE="key_last_choosed_img_type";//上次用户选择照片的弹出框来源类型
	public static final String KLAST_AUTHENTICATION_IMG_URL="key_authentication_img_url";//用户上传的实名认证照片
	
	/**
	 * Resets six list cursors to the empty string, so the next fetch of those lists sends an empty
	 * last_modify_date or create_date_start. Cached rows in the local tables are not removed here.
	 * The wish-list cursor under KLAST_REQUIREMENT_MODIFY_DATE is not among the keys touched.
	 */
	public void clean(){
		this.saveToFile(kLAST_INV_MODIFY_DATE, "");
		this.saveToFile(kLAST_EXCHANGE_MODIFY_DATE, "");
		this.saveToFile(kLAST_APPLY_MODIFY_DATE, "");
		this.saveToFile(KLAST_DYNAMIC_MODIFY_DATE, "");
		this.saveToFile(kLAST_TICKET_MODIFY_DATE, "");
		this.saveToFile(KLAST_GET_MESSAGES_DATE, "");
	}

	
	/**
	 * srvId and deleg are only forwarded to BaseService; this class keeps no instance state of its
	 * own beyond what the base class holds.
	 */
	public CustService(int srvId, ServiceDelegate deleg) {
		super(srvId, deleg);
	}

	// 请求收藏房源
	public void requestForConcern(String user_id,String is_add) {
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		params.set("target_user_id", user_id);
		params.set("is_add", is_add);
		// Every request in this class follows this callback shape. doFail covers a failed call and
		// forwards its message with null data. doDataBack checks the server's success flag; on
		// success the RetData itself is forwarded, otherwise null data is sent with the server's
		// error text.
		HttpJsonReq.doRequest("10010",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tCONCERN_HOUSE);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tCONCERN_HOUSE);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tCONCERN_HOUSE);
				}
			}
		});
	}
	// 请求添加好友
	public void requestForAddFriend(String friend_id,String friend_name,String friend_face,String content) {
		// The sender's id, sec, name and avatar are read at call time, so the request always
		// carries the profile as LocalHelper holds it now, not as it was when the screen opened.
		String user_id=LocalHelper.share().user.getData().user_id;
		String sec=LocalHelper.share().user.getData().sec;
		String user_name=LocalHelper.share().user.getData().user_name;
		String user_face=LocalHelper.share().user.getData().face_url;

		DataRow params = new DataRow();
		params.set("user_id", user_id);
		params.set("sec", sec);
		params.set("user_name", user_name);
		params.set("user_face", user_face);
		params.set("friend_id", friend_id);
		params.set("friend_name", friend_name);
		params.set("friend_face", friend_face);
		params.set("content", content);
		HttpJsonReq.doRequest("11006",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tFRIEND_ADD_APPLY);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tFRIEND_ADD_APPLY);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tFRIEND_ADD_APPLY);					
				}
			}
		});
	}
	//获取好友申请列表 
	public void requestForGetFriendApply() {
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		// Incremental fetch. The cursor saved by saveApplyList on the previous success is sent
		// back; it is empty on first use or after clean().
		String last_modify_date=getFromFile(kLAST_APPLY_MODIFY_DATE);
		params.set("last_modify_date", last_modify_date);
		// Only page 1 is ever requested here; older pages are read from the local c_friend_apply
		// table instead.
		params.set("cur_page", 1);
		HttpJsonReq.doRequest("11005",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tFRIEND_APPLY_GET);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					// Rows are written to the local table before sendDataBack runs, so a receiver
					// that reacts by calling getFriendApplyFromDB already sees the new data.
					saveApplyList(data.getData());
					sendDataBack(true,data, data.getErrInfo(), tFRIEND_APPLY_GET);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tFRIEND_APPLY_GET);
				}
			}
		});
	}
	
	/**
	 * Returns null when nobody is logged in, so callers must null-check. Both placeholders are
	 * bound to the current user id, which selects requests the user sent as well as requests
	 * addressed to them. Rows are sorted by state ascending, then newest req_date first, 15 per
	 * page.
	 */
	public DBPage getFriendApplyFromDB(int curPage) {
		DBPage page=null;
		if(!LocalHelper.share().isLogined()) return page;
		String sql="select * from c_friend_apply where user_id=? or friend_id=? order by state asc ,req_date desc";
		page = this.queryPage(sql, new String[]{LocalHelper.share().user.getData().user_id,LocalHelper.share().user.getData().user_id}, curPage, 15);
		return page;
	}
	
	//处理申请
	public void requestForHandleFriendApply(String req_id,String state) {
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		params.set("req_id", req_id);
		params.set("state", state);
		HttpJsonReq.doRequest("11007",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tFRIEND_APPLY_HANDLE);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tFRIEND_APPLY_HANDLE);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tFRIEND_APPLY_HANDLE);					
				}
			}
		});
	}
	
	//拉取用户详细信息 
	public void requestForUserInfo() {
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		HttpJsonReq.doRequest("11011",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tGET_USERINFO);
			}
			@Override
			public void doDataBack(RetData data) {
				// A success flag with an empty data list is treated as failure, so get(0) below
				// never runs on an empty list. The failure branch then reports the server's error
				// text.
				if(data.isSuccess()&&data.getData().size()>0){
					DataRow temp=data.getData().get(0);
					//更新用户信息
					LocalHelper.share().userInfoData=temp;
					String nick_name=temp.getString("nick_name");
					String face_url=temp.getString("face_url");
					String state=temp.getString("validate_user");
					
					LocalHelper.share().updateUserName(nick_name);
					LocalHelper.share().updateUserFace(face_url);
					LocalHelper.share().updateUserAuthentication(state);
					LocalHelper.share().updateUserInfoCache(temp);
					sendDataBack(true,data, data.getErrInfo(), tGET_USERINFO);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tGET_USERINFO);
				}
			}
		});
	}
	//拉取房屋信息
	public void requestForHouseInfo() {
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		HttpJsonReq.doRequest("10003",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tGET_HOUSEINFO);
			}
			@Override
			public void doDataBack(RetData data) {
				// Same guard as the profile fetch: only a non-empty success updates userHouseData
				// and the house cache. An empty list is reported as a failure.
				if(data.isSuccess()&&data.getData().size()>0){
					DataRow temp=data.getData().get(0);
					LocalHelper.share().userHouseData=temp;
					LocalHelper.share().updateHouseInfoCache(temp);
					sendDataBack(true,data, data.getErrInfo(), tGET_HOUSEINFO);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tGET_HOUSEINFO);
				}
			}
		});
	}
	

	//注册
	public void requestForRegistUser(String logId,String pwd,String uName) {
		// Registration sends only the three given values and changes no local state; the caller
		// receives the raw RetData on success.
		DataRow param = new DataRow();
		param.set("login_id", logId);
		param.set("pwd", pwd);
		param.set("nick_name", uName); 
		HttpJsonReq.doRequest("11001",param, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tUSER_REGIST);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tUSER_REGIST);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tUSER_REGIST);
				}
			}
		});
	}
	//登录
	public void requestForLogin(String userId,String pwd) {
		DataRow param = new DataRow();
		param.set("login_id", userId);
		param.set("pwd", pwd); 
		HttpJsonReq.doRequest("11002",param, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tUSER_LOGIN);
			}
			@Override
			public void doDataBack(RetData data) {
				// Login counts as successful only when data is non-empty. LocalHelper is cleaned
				// and UserLoginEvent(true) is posted before the delegate callback, so event
				// subscribers run first. Nothing from the response is stored by this method.
				if(data.isSuccess()&&data.getData().size()>0){
					LocalHelper.share().clean();
					EventCenter.share().post(new UserLoginEvent(true));
					sendDataBack(true,data, data.getErrInfo(), tUSER_LOGIN);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tUSER_LOGIN);
				}
			}
		});
	}
	
	//第三方登录
	/**
	 open_id 用户在渠道的编号
platform_from  用户来自渠道
nick_name 用户昵称
face_url  用户头像
	 */
	public void requestForLoginOpen(String open_id,String platform,String nick_name,String face_url,String sex) {
		DataRow param = new DataRow();
		param.set("open_id", open_id);
		param.set("platform_from", platform);
		param.set("nick_name", nick_name);
		param.set("face_url", face_url);
		param.set("sex", sex); 
		HttpJsonReq.doRequest("11027",param, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tUSER_LOGIN_OPEN);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()&&data.getData().size()>0){
					LocalHelper.share().clean();
					EventCenter.share().post(new UserLoginEvent(true));
					sendDataBack(true,data, data.getErrInfo(), tUSER_LOGIN_OPEN);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tUSER_LOGIN_OPEN);
				}
			}
		});
	}
	
	
	//更新DeviceTocken
	public void requestForTocken(String device_token) {
		// Both guards return without calling sendDataBack, so a caller waiting for tUSER_TOCKEN
		// gets no callback when logged out or when the token is empty.
		if(!LocalHelper.share().isLogined()) return;
		if(StringHelper.isEmpty(device_token)) return;
		DataRow param = new DataRow();
		param.set("user_id", LocalHelper.share().user.getData().user_id);
		// Unlike most requests here, only user_id and the token are sent, with no sec value.
		param.set("device_token", device_token); 
		HttpJsonReq.doRequest("11111",param, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tUSER_TOCKEN);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tUSER_TOCKEN);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tUSER_TOCKEN);
				}
			}
		});
	}

	
	/******************************/
	/******** inv ****************/
	
	public void requestForInvList() {
		// Returns silently when logged out, so no tINV_GET callback is produced. The same silent
		// early return appears in the other isLogined-guarded request methods below.
		if(!LocalHelper.share().isLogined()) return;
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		String last_modify_date=getFromFile(kLAST_INV_MODIFY_DATE);
		params.set("last_modify_date", last_modify_date);
		// Always asks for page 1 with the stored cursor; getInvPageFromDB serves paging from the
		// local h_invite table.
		params.set("cur_page", 1);
		HttpJsonReq.doRequest("11014",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tINV_GET);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					// saveInvList stores rows and advances kLAST_INV_MODIFY_DATE before the result
					// is reported.
					saveInvList(data.getData());
					sendDataBack(true,data, data.getErrInfo(), tINV_GET);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tINV_GET);
				}
			}
		});
	}
	//读取本地化信息 direct为空时读取全部
	public DBPage getInvPageFromDB(String direct,int curPage) {
		// The argument list is built in the same order as the placeholders. For example, direct
		// "1" gives args ["1", uid, uid] and a clause "direct=? and (user_id=? or target_id=?)".
		// An empty or null direct gives args [uid, uid] and drops the direct filter, returning
		// invitations in both directions.
		String userId=LocalHelper.share().user.getData().user_id;
		List<String> args=new ArrayList<String>();
		if(StringHelper.isNotEmpty(direct)) args.add(direct);
		args.add(userId);
		args.add(userId);
		String sql="select * from h_invite where "
				+(StringHelper.isNotEmpty(direct)?"direct=? and ":"")
				+" (user_id =? or target_id=?) "
				+"order by create_date desc";
		// The list is converted to the String[] that queryPage expects, with 15 rows per page,
		// newest create_date first.
		return queryPage(sql, args.toArray(new String[args.size()]), curPage, 15);
	}
	
	public void requestForAddInv(String target_id,String target_name,String target_face,String direct,String date_desc,String person,String bz) {
		if(!LocalHelper.share().isLogined()) return;
		// Daily cap is checked against the local h_invite table only, so it depends on how
		// recently requestForInvList synced. A count of 3 or more (greater than 2) rejects locally
		// with a tINV_ADD failure and no network call; a count of 2 lets the third request
		// through.
		if((getInvCountToday()>2)){
			sendDataBack(false,null, "今日做客邀请/申请数已经达到3次（每日申请次数不可大于3次）", tINV_ADD);
			return;
		}
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		
		params.set("user_name", LocalHelper.share().user.getData().user_name);
		params.set("user_face", LocalHelper.share().user.getData().face_url);
		
		params.set("target_id", target_id);
		params.set("target_name", target_name);
		params.set("target_face", target_face);
		
		params.set("direct", direct);
		params.set("date_desc", date_desc);
		params.set("person", person);
		params.set("bz", bz);
		
		HttpJsonReq.doRequest("11015",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tINV_ADD);
				// After a failed call the method reports the failure and then starts
				// requestForInvList. That fetch produces its own separate tINV_GET callback.
				requestForInvList();
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tINV_ADD);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tINV_ADD);
				}
			}
		});
	}
	
	//添加个人邀请
	public void requestForAddInvitation(String target_id,String person,String yxq,String type,String bz) {
		// Personal invitation shares the daily cap and the 11015 code with requestForAddInv, but
		// sends a different field set: yxq goes out as date_desc and type as period.
		if(!LocalHelper.share().isLogined()) return;
		if((getInvCountToday()>2)){
			sendDataBack(false,null, "今日做客邀请/申请数已经达到3次（每日申请次数不可大于3次）", tINV_ADD);
			return;
		}
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		params.set("target_id", target_id);
		params.set("date_desc",yxq);
		// person_count is always sent as 1, whatever the person argument holds.
		params.set("person_count", 1);
		params.set("person",person);
		params.set("period",type);//邀请函类型
		params.set("bz", bz);//其它说明
		
		HttpJsonReq.doRequest("11015",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tINV_ADD);
				requestForInvList();
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tINV_ADD);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tINV_ADD);
				}
			}
		});
	}
	

	//添加平台邀请
	public void requestForInvitateToGuest(String target_id,String person,String yxq,String type,String bz) {
		// Platform invitation does not apply the daily cap that requestForAddInv and
		// requestForAddInvitation use, and reports under its own tag tINVITATE_ADD.
		if(!LocalHelper.share().isLogined()) return;
		
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		params.set("target_id", target_id);
		params.set("date_desc",yxq);
		params.set("person",person);
		params.set("period",type);//邀请函类型
		params.set("bz", bz);//其它说明
		
		HttpJsonReq.doRequest("11026",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tINVITATE_ADD);
				requestForInvList();
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tINVITATE_ADD);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tINVITATE_ADD);
				}
			}
		});
	}
	
	/**
	 * Only inv_id and status vary. user_type is fixed at "2" and the other invitation fields are
	 * sent as empty strings, so this call is for changing status only.
	 */
	public void requestForHandleInv(String inv_id,String status) {
		if(!LocalHelper.share().isLogined()) return;
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		params.set("user_type", "2");
		
		params.set("inv_id", inv_id);
		params.set("date_desc", "");
		params.set("person_count", "");
		params.set("person", "");
		params.set("period", "");
		params.set("bz", "");
		params.set("status", status);
		HttpJsonReq.doRequest("11016",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tINV_HANDLE);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tINV_HANDLE);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tINV_HANDLE);
				}
			}
		});
	}
	
	/********** exchange ***************/
	public void requestForExchangeList() {
		if(!LocalHelper.share().isLogined()) return;
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		// Exchange sync mirrors invitation sync: stored cursor in, page 1 only, rows saved by
		// saveExchangeList on success.
		String last_modify_date=getFromFile(kLAST_EXCHANGE_MODIFY_DATE);
		params.set("last_modify_date", last_modify_date);
		params.set("cur_page", 1);
		HttpJsonReq.doRequest("11017",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tEXCHANGE_GET);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					saveExchangeList(data.getData());
					sendDataBack(true,data, data.getErrInfo(), tEXCHANGE_GET);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tEXCHANGE_GET);
				}
			}
		});
	}
	//读取本地化信息
	public DBPage getExchangePageFromDB(int curPage) {
		// Both placeholders take the current user id, matching exchanges the user started or
		// received. These are ordered by last_modify_date rather than create_date, so recently
		// changed exchanges come first.
		String userId=LocalHelper.share().user.getData().user_id;
		String sql="select * from h_exchange where  "
				+"(source_user_id =? or target_user_id=?) "
				+"order by last_modify_date desc";
		return queryPage(sql, new String[]{userId,userId}, curPage, 15);
	}
	public void requestForAddExchange(String target_id,String date_desc,String person,String bz) {
		if(!LocalHelper.share().isLogined()) return;
		// Same daily cap rule as invitations but counted in h_exchange. A local count of 3 or more
		// rejects with tEXCHANGE_ADD and no request is sent.
		if(getExchangeCountToday()>2){
			sendDataBack(false,null, "今日申请交换数已经达到3次（每日申请次数不可大于3次）", tEXCHANGE_ADD);
			return;
		}
		
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		
		params.set("target_user_id", target_id);
		params.set("date_desc", date_desc);
		params.set("person", person);
		params.set("bz", bz);
		
		HttpJsonReq.doRequest("11018",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tEXCHANGE_ADD);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					// A successful add triggers a fresh exchange sync before reporting. The new
					// exchange reaches h_exchange only when that later tEXCHANGE_GET completes,
					// not by the time this callback returns.
					requestForExchangeList();
					sendDataBack(true,data, data.getErrInfo(), tEXCHANGE_ADD);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tEXCHANGE_ADD);
				}
			}
		});
	}
	
	public void requestForHandleExchange(String ex_id,String state) {
		if(!LocalHelper.share().isLogined()) return;
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		
		// ex_id and state are passed through as given; no local row is updated here, so the local
		// table changes only on the next requestForExchangeList.
		params.set("ex_id", ex_id);
		params.set("state", state);
		HttpJsonReq.doRequest("11019",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tEXCHANGE_HANDLE);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tEXCHANGE_HANDLE);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tEXCHANGE_HANDLE);
				}
			}
		});
	}
	
	/**
	 * Copies a fixed set of columns from each server row into a fresh DataRow and writes them all
	 * to c_friend_apply in one replace_arr call. A null list returns without touching storage. An
	 * empty list leaves the cursor unchanged and passes an empty list to replace_arr.
	 */
	private void saveApplyList(List dataList){
		if(dataList==null) return ;
		List<DataRow> newList=new ArrayList<DataRow>();
		for (int i = 0; i < dataList.size(); i++) {
			DataRow data=(DataRow) dataList.get(i);
			// The first row's last_modify_date becomes the new cursor, so the server's row order
			// decides which date is kept. The value is saved even when it is empty.
			if(i==0){
				saveToFile(kLAST_APPLY_MODIFY_DATE, data.getString("last_modify_date"));
			}
			DataRow temp=new DataRow();

			temp.set("req_id", data.getString("req_id"));
			temp.set("user_id", data.getString("user_id"));
			temp.set("user_name", data.getString("user_name"));
			temp.set("user_face", data.getString("user_face"));
			temp.set("user_sex", data.getString("user_sex"));
			temp.set("user_birth", data.getString("user_birth"));
			
			temp.set("friend_id", data.getString("friend_id"));
			temp.set("friend_name",data.getString("friend_name"));
			temp.set("friend_face", data.getString("friend_face"));
			temp.set("friend_sex",data.getString("friend_sex"));
			temp.set("friend_birth", data.getString("friend_birth"));

			temp.set("state", data.getString("state"));
			temp.set("content", data.getString("content"));
			
			temp.set("req_date", data.getString("req_date"));
			temp.set("last_modify_date", data.getString("last_modify_date"));
			
			newList.add(temp);
		}
		// Rows are written only after the loop finishes, so the cursor is stored before the table
		// write.
		this.replace_arr("c_friend_apply", newList);
	}
	
	/**
	 * Same shape as saveApplyList, but for h_invite. The first row's last_modify_date becomes
	 * kLAST_INV_MODIFY_DATE, and the listed invitation columns are copied before replace_arr.
	 */
	private void saveInvList(List dataList){
		if(dataList==null) return ;
		List<DataRow> newList=new ArrayList<DataRow>();
		for (int i = 0; i < dataList.size(); i++) {
			DataRow data=(DataRow) dataList.get(i);
			if(i==0){
				saveToFile(kLAST_INV_MODIFY_DATE, data.getString("last_modify_date"));
			}
			DataRow temp=new DataRow();
			temp.set("inv_id", data.getString("inv_id"));
			temp.set("user_id", data.getString("user_id"));
			temp.set("user_name", data.getString("user_name"));
			temp.set("user_face", data.getString("user_face"));
			temp.set("target_id", data.getString("target_id"));
			temp.set("target_face", data.getString("target_face"));
			temp.set("target_name", data.getString("target_name"));
			
			temp.set("house_id", data.getString("house_id"));
			temp.set("house_img", data.getString("house_img"));
			
			temp.set("direct", data.getString("direct"));
			temp.set("period", data.getString("period"));
			temp.set("date_desc", data.getString("date_desc"));
			temp.set("person", data.getString("person"));
			temp.set("bz", data.getString("bz"));
			temp.set("status", data.getString("status"));
			temp.set("last_modify_date", data.getString("last_modify_date"));
			temp.set("create_date", data.getString("create_date"));
			
			newList.add(temp);
		}
		this.replace_arr("h_invite", newList);
	}
	/**
	 * Same shape again, for h_exchange. Source and target house/user columns are copied in
	 * parallel groups, and the first row's last_modify_date is saved as
	 * kLAST_EXCHANGE_MODIFY_DATE.
	 */
	private void saveExchangeList(List dataList){
		if(dataList==null) return ;
		List<DataRow> newList=new ArrayList<DataRow>();
		for (int i = 0; i < dataList.size(); i++) {
			DataRow data=(DataRow) dataList.get(i);
			if(i==0){
				saveToFile(kLAST_EXCHANGE_MODIFY_DATE, data.getString("last_modify_date"));
			}
			DataRow temp=new DataRow();
			temp.set("ex_id", data.getString("ex_id"));
			
			temp.set("source_house_id", data.getString("source_house_id"));
			temp.set("source_user_id", data.getString("source_user_id"));
			temp.set("source_user_name", data.getString("source_user_name"));
			temp.set("source_user_face", data.getString("source_user_face"));
			temp.set("source_house_style", data.getString("source_house_style"));
			temp.set("source_city", data.getString("source_city"));
			temp.set("source_room", data.getString("source_room"));
			temp.set("source_img", data.getString("source_img"));
			temp.set("source_wish", data.getString("source_wish"));
			
			
			temp.set("target_house_id", data.getString("target_house_id"));
			temp.set("target_user_id", data.getString("target_user_id"));
			temp.set("target_user_name", data.getString("target_user_name"));
			temp.set("target_user_face", data.getString("target_user_face"));
			temp.set("target_house_style", data.getString("target_house_style"));
			temp.set("target_city", data.getString("target_city"));
			temp.set("target_room", data.getString("target_room"));
			temp.set("target_img", data.getString("target_img"));
			temp.set("target_wish", data.getString("target_wish"));
			
			temp.set("start_date", data.getString("start_date"));
			temp.set("end_date", data.getString("end_date"));
			temp.set("date_desc", data.getString("date_desc"));
			temp.set("agree_date", data.getString("agree_date"));
			temp.set("person", data.getString("person"));
			temp.set("bz", data.getString("bz"));
			temp.set("state", data.getString("state"));
			
			temp.set("last_modify_date", data.getString("last_modify_date"));
			temp.set("create_date", data.getString("create_date"));
			
			newList.add(temp);
		}
		this.replace_arr("h_exchange", newList);
	}
	/**
	 * Counts exchanges the current user started whose create_date compares greater than the string
	 * from DateHelper.getNowYYYYMMDD(). The result depends on create_date being stored in a format
	 * that compares correctly against that string.
	 */
	private int getExchangeCountToday() {
		String sql="select count(1) num from h_exchange where source_user_id=? and create_date>?";
		List<DataRow> dataList=this.query(sql, new String[]{LocalHelper.share().user.getData().user_id,DateHelper.getNowYYYYMMDD()});
		// A query with no rows yields 0, so an empty or unsynced table never blocks a new request.
		if(dataList.size()>0) return dataList.get(0).getInt("num");
		return 0;
	}

	/**
	 * Counts rows in h_invite with user_id equal to the current user, which covers both
	 * requestForAddInv and requestForAddInvitation once synced. It uses the same date comparison
	 * as getExchangeCountToday.
	 */
	private int getInvCountToday() {
		String sql="select count(1) num from h_invite where user_id=? and create_date>?";
		List<DataRow> dataList=this.query(sql, new String[]{LocalHelper.share().user.getData().user_id,DateHelper.getNowYYYYMMDD()});
		if(dataList.size()>0) return dataList.get(0).getInt("num");
		return 0;
	}

	
	
	/***************
	 * 动态布告相关
	 ***************/
	//拉取最新动态信息 
	public void requestForGetDynamicList() {
		// The post feed is filtered by the stored location, not by user, and sends no user_id or
		// sec. The cursor comes from KLAST_DYNAMIC_MODIFY_DATE, and no page number is sent.
		DataRow params = new DataRow();
		params.set("city", LocalHelper.share().user.getLocationData().locate_city);
		params.set("longitude", LocalHelper.share().user.getLocationData().locate_longitude);
		params.set("latitude", LocalHelper.share().user.getLocationData().locate_latitude);
		String last_modify_date=getFromFile(KLAST_DYNAMIC_MODIFY_DATE);
		params.set("last_modify_date", last_modify_date);

		HttpJsonReq.doRequest("10016",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tDYNAMIC_GET);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					saveDynamicList(data.getData());
					sendDataBack(true,data, data.getErrInfo(), tDYNAMIC_GET);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tDYNAMIC_GET);
				}
			}
		});
	}
	//根据用户id进行拉取
	public void requestForGetUserDynamicList(String user_id,int cur_page) {
		// Fetches one user's posts page by page straight from the server. Nothing is cached
		// locally, so there is no DB counterpart for this list.
		DataRow params = new DataRow();
		params.set("user_id", user_id);
		params.set("cur_page", cur_page);

		HttpJsonReq.doRequest("10021",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tDYNAMIC_USER_GET);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tDYNAMIC_USER_GET);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tDYNAMIC_USER_GET);
				}
			}
		});
	}
	
	/**
	 * Copies post rows into user_dynamic. The first row's last_modify_date becomes
	 * KLAST_DYNAMIC_MODIFY_DATE before the rows are written.
	 */
	private void saveDynamicList(List<DataRow> dataList){
		if(dataList==null) return ;
		List<DataRow> newList=new ArrayList<DataRow>();
		for (int i = 0; i < dataList.size(); i++) {
			DataRow data=dataList.get(i);
			if(i==0){
				saveToFile(KLAST_DYNAMIC_MODIFY_DATE, data.getString("last_modify_date"));
			}
			DataRow temp=new DataRow();
			temp.set("sub_id", data.getString("sub_id"));
			temp.set("user_id", data.getString("user_id"));
			temp.set("nick_name", data.getString("nick_name"));
			temp.set("user_face", data.getString("user_face"));
			temp.set("sex", data.getString("sex"));
			
			temp.set("type", data.getString("type"));
			temp.set("content", data.getString("content"));
			temp.set("img", data.getString("img"));
			temp.set("img_list", data.getString("img_list"));//图片列表
			
			temp.set("longitude", data.getString("longitude"));
			temp.set("latitude", data.getString("latitude"));
			temp.set("city", data.getString("city"));
			
			temp.set("from_place", data.getString("from_place"));
			temp.set("to_place", data.getString("to_place"));
			temp.set("comm_num", data.getString("comm_num"));
			temp.set("create_date", data.getString("create_date"));
			temp.set("last_modify_date", data.getString("last_modify_date"));
			// A missing remove flag is stored as "0", so the remove<>'1' filter in
			// getDynamicListFromDb keeps the row. A stored null would make that comparison fail to
			// match.
			String remove=data.getString("remove");//是否删除
			if(StringHelper.isEmpty(remove)) remove="0";
			temp.set("remove", remove);
			newList.add(temp);
		}
		this.replace_arr("user_dynamic", newList);
	}
	//读取本地化信息
	public DBPage getDynamicListFromDb(int curPage) {
		LocalHelper.share().user.getData();
		// Lists posts not flagged removed, newest create_date first, 15 per page, with no user
		// filter and no bound arguments.
		String sql="select * from user_dynamic where 1=1 ";
		sql+=" and remove<>'1' ";
		sql+= " order by create_date desc";
		DBPage page= this.queryPage(sql, null, curPage, 15);
		if(page.getTotalLine()<1){
			sql="select * from user_dynamic where 1=1 ";
				sql+=" and remove<>'1' ";
				sql+= " order by create_date desc";
				page= this.queryPage(sql, null, curPage, 15);
		}
		return page;
	}
	//读取本地化信息 我的动态
	public DBPage getMyDynamicListFromDb(int curPage) {
		// Unlike the feed query this one has no remove filter, so the user's own removed posts are
		// still listed.
		String sql="select * from user_dynamic where user_id=? order by create_date desc";
		return this.queryPage(sql, new String[]{LocalHelper.share().user.getData().user_id}, curPage, 15);
	}

	
	/**
	 * Location is taken from LocalHelper at send time. imgPath is sent as-is, so any upload must
	 * have finished before this call. Nothing is written locally; the feed picks up the post on
	 * the next requestForGetDynamicList.
	 */
	public void requestForAddDynamic(String content,String imgPath,String type,String fromPlace,String toPlace) {
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		
		params.set("type", type);
		params.set("content", content);
		params.set("img", imgPath);
		params.set("longitude", LocalHelper.share().user.getLocationData().locate_longitude);
		params.set("latitude", LocalHelper.share().user.getLocationData().locate_latitude);
		params.set("city", LocalHelper.share().user.getLocationData().locate_city);
		
		params.set("from_place", fromPlace);
		params.set("to_place", toPlace);
		
		HttpJsonReq.doRequest("10018",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tDYNAMIC_ADD);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tDYNAMIC_ADD);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tDYNAMIC_ADD);					
				}
			}
		});
	}
	
	
	//拉取回复消息 
	public void requestForGetDynamicCommentList(String subId,int curPage) {
		// An empty subId or a page below 1 returns without a callback. Comments are not cached;
		// the RetData goes straight to the receiver.
		if(StringHelper.isEmpty(subId)) return;
		if(curPage<1) return;
		DataRow params = new DataRow();
		params.set("sub_id", subId);
		params.set("cur_page", curPage);
		
		HttpJsonReq.doRequest("10019",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tDYNAMIC_COMMENT_GET);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tDYNAMIC_COMMENT_GET);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tDYNAMIC_COMMENT_GET);					
				}
			}
		});
	}
	
	
	/**
	 * A comment is sent with the caller's id and sec plus the reply-target fields unchanged. An
	 * empty subId returns silently.
	 */
	public void requestForAddDynamicComment(String subId,String contents,String resp_to_user_id,String resp_to_desc,String target_user_id) {
		if(StringHelper.isEmpty(subId)) return;
		DataRow params = new DataRow();
		params.set("sub_id", subId);
		params.set("content", contents);
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		params.set("resp_to_user_id", resp_to_user_id);
		params.set("resp_to_desc", resp_to_desc);
		params.set("target_user_id", target_user_id);
		
		HttpJsonReq.doRequest("10020",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tDYNAMIC_COMMENT_ADD);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tDYNAMIC_COMMENT_ADD);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tDYNAMIC_COMMENT_ADD);					
				}
			}
		});
	}
	
	public void requestForDelDynamicComment(String subId) {
		// Unlike the other guards in this class, an empty subId reports a tDYNAMIC_COMMENT_DEL
		// failure instead of returning silently.
		if(StringHelper.isEmpty(subId)) {
			sendDataBack(false,null, "请选择删除的动态", tDYNAMIC_COMMENT_DEL);
			return;
		}
		DataRow params = new DataRow();
		params.set("sub_id", subId);
		// The target of this call is the post id in sub_id. No local user_dynamic row is changed,
		// so the post stays in the local table until a later sync returns it with remove set.
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		
		HttpJsonReq.doRequest("30001",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tDYNAMIC_COMMENT_DEL);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tDYNAMIC_COMMENT_DEL);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tDYNAMIC_COMMENT_DEL);					
				}
			}
		});
	}
	
	/***************
	 * 愿望需求相关
	 ***************/
	//拉取最新信息 
	public void requestForGetReqList() {
		// Wish-list sync is location-filtered like the post feed and uses
		// KLAST_REQUIREMENT_MODIFY_DATE as its cursor.
		DataRow params = new DataRow();
		params.set("city", LocalHelper.share().user.getLocationData().locate_city);
		params.set("longitude", LocalHelper.share().user.getLocationData().locate_longitude);
		params.set("latitude", LocalHelper.share().user.getLocationData().locate_latitude);
		String last_modify_date=getFromFile(KLAST_REQUIREMENT_MODIFY_DATE);
		params.set("last_modify_date", last_modify_date);

		HttpJsonReq.doRequest("10026",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tREQUEMENT_GET);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					saveReqList(data.getData());
					sendDataBack(true,data, data.getErrInfo(), tREQUEMENT_GET);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tREQUEMENT_GET);
				}
			}
		});
	}
	/**
	 * Per-user wish list, paged by the server and not cached, mirroring
	 * requestForGetUserDynamicList.
	 */
	public void requestForGetUserReqList(String user_id,int cur_page) {
		DataRow params = new DataRow();
		params.set("user_id", user_id);
		params.set("cur_page", cur_page);

		HttpJsonReq.doRequest("10030",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tREQUEMENT_USER_GET);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tREQUEMENT_USER_GET);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tREQUEMENT_USER_GET);
				}
			}
		});
	}
	
	/**
	 * Copies wish rows into user_req with the same columns and remove defaulting as
	 * saveDynamicList. The cursor handling differs, as described below.
	 */
	private void saveReqList(List<DataRow> dataList){
		if(dataList==null) return ;
		List<DataRow> newList=new ArrayList<DataRow>();
		// The cursor is only remembered during the loop. It is saved after the write, and only if
		// replace_arr returned a positive count and the date is not empty. An empty list or a
		// write that returns 0 therefore leaves the old cursor in place.
		String last_modify_date="";
		for (int i = 0; i < dataList.size(); i++) {
			DataRow data=dataList.get(i);
			if(i==0){
				last_modify_date=data.getString("last_modify_date");			}
			DataRow temp=new DataRow();
			temp.set("sub_id", data.getString("sub_id"));
			temp.set("user_id", data.getString("user_id"));
			temp.set("nick_name", data.getString("nick_name"));
			temp.set("user_face", data.getString("user_face"));
			temp.set("sex", data.getString("sex"));
			
			temp.set("type", data.getString("type"));
			temp.set("content", data.getString("content"));
			temp.set("img", data.getString("img"));
			temp.set("img_list", data.getString("img_list"));//图片列表
			
			temp.set("longitude", data.getString("longitude"));
			temp.set("latitude", data.getString("latitude"));
			temp.set("city", data.getString("city"));
			
			temp.set("from_place", data.getString("from_place"));
			temp.set("to_place", data.getString("to_place"));
			temp.set("comm_num", data.getString("comm_num"));
			temp.set("create_date", data.getString("create_date"));
			temp.set("last_modify_date", data.getString("last_modify_date"));
			String remove=data.getString("remove");//是否删除
			if(StringHelper.isEmpty(remove)) remove="0";
			temp.set("remove", remove);
			newList.add(temp);
		}
		int ret= this.replace_arr("user_req", newList);
		if(ret>0&&StringHelper.isNotEmpty(last_modify_date)){
			saveToFile(KLAST_REQUIREMENT_MODIFY_DATE, last_modify_date);			
		}
	}
	//读取本地化信息
	public DBPage getReqListFromDb(int curPage) {
		LocalHelper.share().user.getData();
		String sql="select * from user_req where 1=1 ";
		sql+=" and remove<>'1' ";
		sql+= " order by create_date desc";
		return this.queryPage(sql, null, curPage, 15);
	}
	
	//搜索需求
	public DBPage searchReqListFromDb(String[] keywords,int curPage) {
		DBPage page=null;
		if(keywords==null) return page;
		StringBuffer sb=new StringBuffer();
		List<String> args=new ArrayList<String>();
		sb.append("select * from user_req ");
		sb.append("where remove<>'1' and");
		sb.append(" (");
		// For keywords {"a","b"} the clause becomes "(from_place like ? or to_place like ? or
		// content like ? or nick_name like ? or from_place like ? ...)" with eight arguments: four
		// copies of "%a%" followed by four of "%b%".
		for (int i=0;i<keywords.length;i++) {
			if(i!=0) sb.append(" or ");
			sb.append(" from_place like ?");
			sb.append(" or to_place like ?");
			sb.append(" or content like ?");
			sb.append(" or nick_name like ?");
			// 关键字作为参数传入，每个条件一份
			String pattern="%"+keywords[i]+"%";
			args.add(pattern);
			args.add(pattern);
			args.add(pattern);
			args.add(pattern);
		}
		sb.append(") order by create_date desc");
		String sql=sb.toString();
		page= this.queryPage(sql, args.toArray(new String[args.size()]), curPage, 15);
		return page;
	}
	
	//读取本地化信息,我的需求
	public DBPage getMyReqListFromDb(int curPage) {
		// Own wishes, including removed ones, newest first.
		String sql="select * from user_req where user_id=? order by create_date desc";
		return this.queryPage(sql, new String[]{LocalHelper.share().user.getData().user_id}, curPage, 15);
	}
	
	/**
	 * Same fields and flow as requestForAddDynamic, but under code 10027 and tag tREQUEMENT_ADD;
	 * nothing is stored locally.
	 */
	public void requestForAddReq(String content,String imgPath,String type,String fromPlace,String toPlace) {
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		
		params.set("type", type);
		params.set("content", content);
		params.set("img", imgPath);
		params.set("longitude", LocalHelper.share().user.getLocationData().locate_longitude);
		params.set("latitude", LocalHelper.share().user.getLocationData().locate_latitude);
		params.set("city", LocalHelper.share().user.getLocationData().locate_city);
		
		params.set("from_place", fromPlace);
		params.set("to_place", toPlace);
		
		HttpJsonReq.doRequest("10027",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tREQUEMENT_ADD);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tREQUEMENT_ADD);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tREQUEMENT_ADD);					
				}
			}
		});
	}
	
	
	//拉取回复消息 
	public void requestForGetReqCommentList(String subId,int curPage) {
		// Wish comments mirror post comments: an empty subId or a page below 1 returns with no
		// callback, and results are not cached.
		if(StringHelper.isEmpty(subId)) return;
		if(curPage<1) return;
		
		DataRow params = new DataRow();
		params.set("sub_id", subId);
		params.set("cur_page", curPage);
		
		HttpJsonReq.doRequest("10028",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tREQUEMENT_COMMENT_GET);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tREQUEMENT_COMMENT_GET);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tREQUEMENT_COMMENT_GET);					
				}
			}
		});
	}
	
	
	/**
	 * Same parameters as requestForAddDynamicComment, sent under 10029 and reported as
	 * tREQUEMENT_COMMENT_ADD.
	 */
	public void requestForAddReqComment(String subId,String contents,String resp_to_user_id,String resp_to_desc,String target_user_id) {
		if(StringHelper.isEmpty(subId)) return;
		DataRow params = new DataRow();
		params.set("sub_id", subId);
		params.set("content", contents);
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		params.set("resp_to_user_id", resp_to_user_id);
		params.set("resp_to_desc", resp_to_desc);
		params.set("target_user_id", target_user_id);
		
		HttpJsonReq.doRequest("10029",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tREQUEMENT_COMMENT_ADD);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tREQUEMENT_COMMENT_ADD);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tREQUEMENT_COMMENT_ADD);					
				}
			}
		});
	}
	
	/***************
	 * 车票相关
	 ***************/
	//拉取车票
	public void requestForGetTicketList() {
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		
		// Ticket sync has no isLogined guard and no page number. It sends the
		// kLAST_TICKET_MODIFY_DATE cursor and stores results through saveTicketList.
		String last_modify_date=getFromFile(kLAST_TICKET_MODIFY_DATE);
		params.set("last_modify_date", last_modify_date);
		
		HttpJsonReq.doRequest("11023",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tTICKET_GET);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					saveTicketList(data.getData());
					sendDataBack(true,data, data.getErrInfo(), tTICKET_GET);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tTICKET_GET);
				}
			}
		});
	}
	//本地读取target_id为当前用户的车票
	public DBPage getSendTicketListFromDb(int curPage) {
		DBPage page=null;
		if(!LocalHelper.share().isLogined()) return page;
		String sql="select * from user_ticket where target_id=? order by create_date desc";
		page = this.queryPage(sql, new String[]{LocalHelper.share().user.getData().user_id}, curPage, 15);
		return page;
	}
	//本地读取user_id为当前用户的车票
	public DBPage getReceivedTicketListFromDb(int curPage) {
		DBPage page=null;
		if(!LocalHelper.share().isLogined()) return page;
		String sql="select * from user_ticket where user_id=? order by create_date desc";
		page = this.queryPage(sql, new String[]{LocalHelper.share().user.getData().user_id}, curPage, 15);
		return page;
	}
	/**
	 * Returns null for a blank ticketId; otherwise all local rows with that t_id, an empty list if
	 * none.
	 */
	public List<DataRow> getTicketFromDbByTicketId(String ticketId) {
		List<DataRow> list=null;
		if(StringHelper.isBlank(ticketId)) return list;
		String sql="select * from user_ticket where t_id=?";
		list = this.query(sql, new String[]{ticketId});
		return list;
	}
	
	/**
	 * Copies ticket rows into user_ticket, including both parties' profile fields and the status,
	 * flag and comment columns.
	 */
	private void saveTicketList(List<DataRow> dataList){
		if(dataList==null) return ;
		List<DataRow> newList=new ArrayList<DataRow>();
		String last_modify_date="";
		for (int i = 0; i < dataList.size(); i++) {
			DataRow data=dataList.get(i);
			// As with saveReqList, the first row's date is held until after the write. Here,
			// though, it is saved whenever non-empty, regardless of the count replace_arr returns.
			if(i==0){
				last_modify_date=data.getString("last_modify_date");			}
			DataRow temp=new DataRow();
			temp.set("t_id", data.getString("t_id"));
			temp.set("user_id", data.getString("user_id"));
			
			temp.set("user_name", data.getString("user_name"));
			temp.set("user_sex", data.getString("user_sex"));
			temp.set("user_face", data.getString("user_face"));
			temp.set("user_birth", data.getString("user_birth"));
			
			temp.set("target_id", data.getString("target_id"));
			temp.set("target_name", data.getString("target_name"));
			temp.set("target_sex", data.getString("target_sex"));
			temp.set("target_face", data.getString("target_face"));
			temp.set("target_birth", data.getString("target_birth"));
			
			temp.set("house_id", data.getString("house_id"));
			temp.set("house_img", data.getString("house_img"));
			
			temp.set("date_desc", data.getString("date_desc"));
			temp.set("person_count", data.getString("person_count"));
			temp.set("person", data.getString("person"));
			
			temp.set("period", data.getString("period"));
			temp.set("bz", data.getString("bz"));
			temp.set("user_coordinate", data.getString("user_coordinate"));
			temp.set("take_pic", data.getString("take_pic"));
			temp.set("status", data.getString("status"));
			
			temp.set("target_flag", data.getString("target_flag"));
			temp.set("user_comm", data.getString("user_comm"));
			temp.set("target_comm", data.getString("target_comm"));
			
			temp.set("last_modify_date", data.getString("last_modify_date"));
			temp.set("create_date", data.getString("create_date"));
			
			newList.add(temp);
		}
		this.replace_arr("user_ticket", newList);
		if(StringHelper.isNotEmpty(last_modify_date)){
			saveToFile(kLAST_TICKET_MODIFY_DATE, last_modify_date);
		}
	}
	
	/**
	 * A null DataRow returns with no callback. The listed fields are copied from data into a fresh
	 * parameter row, so any other keys in data are not sent.
	 */
	public void requestForModifyTicket(DataRow data) {
		if(data==null)return;
		
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		
		// user_type is read from the caller's row here, while requestForHandleInv fixes it.
		params.set("user_type", data.getString("user_type"));
		params.set("t_id", data.getString("t_id"));
		params.set("date_desc", data.getString("date_desc"));
		params.set("person_count", data.getString("person_count"));
		params.set("person", data.getString("person"));
		
		params.set("period", data.getString("period"));
		params.set("bz", data.getString("bz"));
		params.set("user_coordinate", data.getString("user_coordinate"));
		params.set("take_pic", data.getString("take_pic"));
		params.set("status", data.getString("status"));
		
		params.set("user_comm", data.getString("user_comm"));
		params.set("target_flag", data.getString("target_flag"));
		params.set("target_comm", data.getString("target_comm"));
		
		HttpJsonReq.doRequest("11024",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tTICKET_MODIFY);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					// A successful modify feeds the returned rows through saveTicketList. The
					// local copy is updated right away, and kLAST_TICKET_MODIFY_DATE may move
					// forward as a side effect.
					saveTicketList(data.getData());
					sendDataBack(true,data, data.getErrInfo(), tTICKET_MODIFY);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tTICKET_MODIFY);
				}
			}
		});
		
	}
	
	
	//user
	public void requestForUpdateUserInfo(DataRow data) {
		// The caller's DataRow is modified in place (user_id and sec are added) and sent as the
		// whole parameter set, so every key the caller put in it goes to the server.
		data.set("user_id", LocalHelper.share().user.getData().user_id);
		data.set("sec", LocalHelper.share().user.getData().sec);
		
		HttpJsonReq.doRequest("11003",data, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tUSER_INFO_UPDATE);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tUSER_INFO_UPDATE);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tUSER_INFO_UPDATE);
				}
			}	
		});
	}
	//user
	public void requestForUpdateUserPWD(String old,String newpwd) {
		// Old and new passwords are sent as given, with no local comparison or emptiness check,
		// and under the same code as requestForUpdateUserInfo but reported as tUSER_PWD_UPDATE.
		DataRow data=new DataRow();
		data.set("user_id", LocalHelper.share().user.getData().user_id);
		data.set("sec", LocalHelper.share().user.getData().sec);
		data.set("new_pwd", newpwd);
		data.set("old_pwd", old);
		
		HttpJsonReq.doRequest("11003",data, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tUSER_PWD_UPDATE);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tUSER_PWD_UPDATE);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tUSER_PWD_UPDATE);
				}
			}	
		});
	}

	//意见反馈
	public void requestForAddFeedback(String contents) {
		// Blank feedback returns with no callback. The user id is sent under the key "phone", and
		// no sec is included.
		if(StringHelper.isBlank(contents)) return;
		DataRow param = new DataRow();
		param.set("phone", LocalHelper.share().user.getData().user_id);
		param.set("content", contents); 
		HttpJsonReq.doRequest("10013",param, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tFEEDBACK_ADD);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tFEEDBACK_ADD);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tFEEDBACK_ADD);
				}
			}
		});
	}
	
	//获取收藏列表 
	public void requestForGetConcernList() {
		// Fetches the saved-house list; a successful result is pushed into LocalHelper rather than
		// a table of this class.
		if(!LocalHelper.share().isLogined()) return;
		DataRow param = new DataRow();
		param.set("user_id", LocalHelper.share().user.getData().user_id);
		param.set("sec", LocalHelper.share().user.getData().sec); 
		HttpJsonReq.doRequest("10009",param, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tGET_CONCERN_HOUSE_LIST);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					saveConcernHouseListToLocal(data.getData());
					sendDataBack(true,data, data.getErrInfo(), tGET_CONCERN_HOUSE_LIST);
				}else{
					// The server's error text is logged before the failure is reported.
					Log.e(TAG, "拉取房屋收藏列表失败 "+data.getErrInfo());
					sendDataBack(false,null, data.getErrInfo(), tGET_CONCERN_HOUSE_LIST);
				}
			}
		});
	}
	/**
	 * A null or empty list is skipped, so a server answer with no saved houses leaves the previous
	 * LocalHelper concern data untouched.
	 */
	private void saveConcernHouseListToLocal(List<DataRow> dataList) {
		if(dataList==null||dataList.size()<=0) return;
		LocalHelper.share().updateHouseConcern(dataList);
	}
	
	
	//读取本地化信息,用户消息
	public DBPage getUserMessagesFromDB(int curPage) {
		// Messages for the current user, newest first, 15 per page. There is no isLogined guard
		// here.
		String sql="select * from c_msg where user_id=? order by create_date desc";
		return this.queryPage(sql, new String[]{LocalHelper.share().user.getData().user_id}, curPage, 15);
	}
	
	//获取用户消息列表
	public void requestForGetMessagesList() {
		if(!LocalHelper.share().isLogined()) return;
		DataRow param = new DataRow();
		param.set("user_id", LocalHelper.share().user.getData().user_id);
		param.set("sec", LocalHelper.share().user.getData().sec); 
		String last_modify_date=getFromFile(KLAST_GET_MESSAGES_DATE);
		// The messages cursor is sent as create_date_start, not last_modify_date, and is the
		// create_date saved by saveMessagesListToLocal.
		param.set("create_date_start", last_modify_date);
		
		HttpJsonReq.doRequest("11028",param, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tGET_MESSAGES_LSIT);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					saveMessagesListToLocal(data.getData());
					sendDataBack(true,data, data.getErrInfo(), tGET_MESSAGES_LSIT);
				}else{
					Log.e(TAG, "拉取用户消息列表失败 "+data.getErrInfo());
					sendDataBack(false,null, data.getErrInfo(), tGET_MESSAGES_LSIT);
				}
			}
		});
	}
	
	/**
	 * Copies message rows into c_msg. The first row's create_date becomes the next cursor, so the
	 * server's row order decides which date is kept.
	 */
	private void saveMessagesListToLocal(List<DataRow> dataList) {
		if(dataList==null) return;
		List<DataRow> newList=new ArrayList<DataRow>();
		for (int i = 0; i < dataList.size(); i++) {
			DataRow data=dataList.get(i);
			if(i==0){
				saveToFile(KLAST_GET_MESSAGES_DATE, data.getString("create_date"));
			}
			DataRow temp=new DataRow();
			temp.set("msg_id", data.getString("msg_id"));
			temp.set("user_id", data.getString("user_id"));
			temp.set("from_type", data.getString("from_type"));
			temp.set("msg_content", data.getString("msg_content"));
			temp.set("msg_type", data.getString("msg_type"));
			temp.set("msg_target_id", data.getString("msg_target_id"));
			temp.set("create_date", data.getString("create_date"));
			newList.add(temp);
		}
		this.replace_arr("c_msg", newList);
	}
	
	//认证
	public void requestForAuthentication(String url) {
		// Logged out or an empty url returns with no callback. url is expected to already point to
		// an uploaded image, since only the string is sent.
		if(!LocalHelper.share().isLogined()) return;
		if(StringHelper.isEmpty(url)) return;
		DataRow param = new DataRow();
		param.set("user_id", LocalHelper.share().user.getData().user_id);
		param.set("sec", LocalHelper.share().user.getData().sec); 
		param.set("img_url", url);
		
		HttpJsonReq.doRequest("11021",param, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tREAL_AUTHENTICATION);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tREAL_AUTHENTICATION);
				}else{
					Log.e(TAG, "实名认证申请失败 "+data.getErrInfo());
					sendDataBack(false,null, data.getErrInfo(), tREAL_AUTHENTICATION);
				}
			}
		});
	}
	
	/**
	 * Queries the current user's own verification status by sending their id as both user_id and
	 * target_id. The raw RetData goes to the receiver without local caching.
	 */
	public void requestForGetAuthentication() {
		if(!LocalHelper.share().isLogined()) return;
		DataRow param = new DataRow();
		param.set("user_id", LocalHelper.share().user.getData().user_id);
		param.set("sec", LocalHelper.share().user.getData().sec); 
		param.set("target_id", LocalHelper.share().user.getData().user_id);
		
		HttpJsonReq.doRequest("11022",param, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tGET_AUTHENTICATION);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tGET_AUTHENTICATION);
				}else{
					Log.e(TAG, "实名认证申请失败 "+data.getErrInfo());
					sendDataBack(false,null, data.getErrInfo(), tGET_AUTHENTICATION);
				}
			}
		});
	}
	
	
	
	
}
