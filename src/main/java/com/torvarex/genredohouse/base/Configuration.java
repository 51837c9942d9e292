/*
 * Holds app-wide constants: server, JSON and image base URLs; image category codes with
 * per-category limits; and the string codes the server uses for push messages, applications,
 * invitations, exchanges and repair tickets. Helper methods turn these codes into Chinese display
 * labels. Each URL getter picks the production or test base from IS_EVI_TESTING. Because that flag
 * is a false compile-time constant, the getters return the production bases.
 */
package com.torvarex.genredohouse.base;

public class Configuration {
	
	//系统根目录
	private static final String MAIN_URL_BASE = "http://api.houseapp.example:8099";
	private static final String JSON_URL_BASE = "http://api.houseapp.example:8099/service";
	//开发用地址
	private static final String MAIN_URL_BASE_TEST = "http://203.0.113.10:8099";
	private static final String JSON_URL_BASE_TEST = "http://203.0.113.10:8099/service";
	//APP版本
	public static final String APP_VERSION = DeviceHelper.getVersionName();
	public static final int APP_LOADING_TIME = 1500;
	public static final int APP_CHECK_VERSION_DISDAY = 7;
	
	/**
	 * Setting this to true switches all three URL getters to the test bases at once.
	 */
	public static final boolean IS_EVI_TESTING= false;
	
	private static final String IMG_URL_BASE = "http://images.houseapp.example";
	private static final String IMG_URL_BASE_TEST = "http://203.0.113.10:8099";
	public static final String OSS_HOST_URL = "oss-cn-qingdao.aliyuncs.com";
	
	/**
	 * Category codes are the strings "0" to "6". Each has a matching _COUNT constant defined
	 * below.
	 */
	public static final String HOUSE_IMG_COVER = "0";
	public static final String HOUSE_IMG_LIVINGROOM = "1";
	public static final String HOUSE_IMG_BEDROOM = "2";
	public static final String HOUSE_IMG_PEOPLE_LIFE = "3";
	public static final String HOUSE_IMG_KITCHEN_TOILET = "4";
	public static final String HOUSE_IMG_FEATURES = "5";
	public static final String HOUSE_IMG_ENVIRONMENT="6";
	public static final int HOUSE_IMG_COVER_COUNT = 1;//暂时不可增
	public static final int HOUSE_IMG_LIVINGROOM_COUNT = 6;
	public static final int HOUSE_IMG_BEDROOM_COUNT = 6;
	public static final int HOUSE_IMG_PEOPLE_LIFE_COUNT = 6;
	public static final int HOUSE_IMG_KITCHEN_TOILET_COUNT = 6;
	public static final int HOUSE_IMG_FEATURES_COUNT = 6;
	public static final int HOUSE_IMG_ENVIRONMENT_COUNT=6;
	//主页URL
	public static String getMainUrl() {
		if (!IS_EVI_TESTING)
			return MAIN_URL_BASE;
		else {
			return MAIN_URL_BASE_TEST;
		}
	}

	//JSON接口根目录
	public static String getJSONUrl() {
		if (!IS_EVI_TESTING)
			return JSON_URL_BASE;
		else {
			return JSON_URL_BASE_TEST;
		}

	}
	
	//图片根目录
	public static String getIMGBaseUrl() {
		if (!IS_EVI_TESTING)
			return IMG_URL_BASE;
		else {
			return IMG_URL_BASE_TEST;
		}

	}
	
	//推送消息业务类型
	public static final String PUSH_MSG_TYPE_FRIEND_APPLY = "1";
	public static final String PUSH_MSG_TYPE_VISIT_APPLY_RECIVE = "2";
	public static final String PUSH_MSG_TYPE_VISIT_APPLY_SEND = "3";
	public static final String PUSH_MSG_TYPE_GET_SYS_MSG = "99";

	//申请、审批状态
	public static final String IM_APPLY_STATE_REQ = "1";//申请中	
	public static final String IM_APPLY_OK = "2";//已通过
	public static final String IM_APPLY_NO = "3";//已拒绝	
	
	//审批状态
	public static final String INV_STATUS_REQ = "1";//申请中	
	public static final String INV_STATUS_CONSIDER = "2";//考虑中	
	public static final String INV_STATUS_OK = "3";//已通过
	public static final String INV_STATUS_NO = "4";//已拒绝	
	public static final String INV_DIRECT_APPLY ="1";//申请
	public static final String INV_DIRECT_INV ="2";//邀请	
	//短讯类型
	public static final String MSG_TYPE_0 = "0";//短讯
	public static final String MSG_TYPE_1 = "1";//邀请函
	public static final String MSG_TYPE_2 = "2";//首页通知
	public static final String MSG_TYPE_3 = "3";//订单
	//房屋交换
	public static final String EXCHANGE_STATUS_REQ ="1";//交换申请
	public static final String EXCHANGE_STATUS_CONSIDER="2";//考虑中
	public static final String EXCHANGE_STATUS_OK ="3";//同意
	public static final String EXCHANGE_STATUS_NO ="4";//不同意 
	public static final String EXCHANGE_STATUS_CANCEL ="99";//取消
	
	//报修看见状态['1:报修单客户确认','2:申请人或者业主改状态为‘确认维修’','3:申请人改状态为‘维修完毕’','4:申请人改状态为‘已放弃’', '5.管理员改状态为‘完工' ]
	public static final String TICKET_CONFIRM = "1";
	public static final String TICKET_NORMAL = "2";
	public static final String TICKET_FINISH = "3";
	public static final String TICKET_GIVEUP = "4";
	public static final String TICKET_FINISH_DONE = "5";//完全完工
	/**
	 * equals is called on the constant, so a null argument does not throw and falls through to
	 * "未知".
	 */
	public static String getApplyState(String applyState){
		if(IM_APPLY_STATE_REQ.equals(applyState)){
			return "申请中";
		}else if(IM_APPLY_OK.equals(applyState)){
			return "已同意";
		}else if(IM_APPLY_NO.equals(applyState)){
			return "已拒绝";
		}
		return "未知";
	}
	
	public static String getInvState(String invState){
		if(INV_STATUS_REQ.equals(invState)){
			return "申请中";
		}else if(INV_STATUS_CONSIDER.equals(invState)){
			return "考虑中";
		}else if(INV_STATUS_OK.equals(invState)){
			return "已同意";
		}else if(INV_STATUS_NO.equals(invState)){
			return "已拒绝";
		}
		return "未知";
	}
	/**
	 * Compares against literals with the same values as the EXCHANGE_STATUS_* constants. Any other
	 * code, including null, is shown as "进行中" rather than as unknown.
	 */
	public static String getExchangeState(String ex){
		if("1".equals(ex)){
			return "申请中";
		}else if("2".equals(ex)){
			return "考虑中";
		}else if("3".equals(ex)){
			return "已完成";
		}else if("4".equals(ex)){
			return "已拒绝";
		}else if("99".equals(ex)){
			return "已取消";
		}else{
			return "进行中";
		}
	}
	/**
	 * Only 1, 2, 10 and 98 have their own labels; every other code, including null, is shown as
	 * "已拒绝".
	 */
	public static String getOrderApplyState(String orderState){
		if("1".equals(orderState)){
			return "申请中";
		}else if("2".equals(orderState)){
			return "已同意";
		}else if("10".equals(orderState)){
			return "已完成";
		}else if("98".equals(orderState)){
			return "已取消";
		}
		return "已拒绝";
	}
	
	/**
	 * (0及以下):小班
        (1):中班
        (2):大班
        (3):一年级
        (4):二年级
        (5):三年级
        (6):四年级
        (7):五年级
        (8):六年级
        (9):初一
        (10):初二
        (11):初三
        (12):高一
        (13):高二
        (14):高三
        (15):大一
        (16):大二
        (17):大三
        (18):大四
        (19-30):研一
        (31-50):研二
        (51-100):研三
        (101-200):博一
        (201-500):博二
        (500以上):博三
	 */
	public static String getCustLevel(int level){
		// Checks run in ascending order with exact matches up to 18, then ranges. For example, -3
		// gives "小班", 25 gives "研一", 500 gives "博二" (200 < 500 <= 500), and 501 gives "博三".
		if(level<1){
			return "小班";
		}else if(level==1){
			return "中班";
		}else if(level==2){
			return "大班";
		}else if(level==3){
			return "一年级";
		}else if(level==4){
			return "二年级";
		}else if(level==5){
			return "三年级";
		}else if(level==6){
			return "四年级";
		}else if(level==7){
			return "五年级";
		}else if(level==8){
			return "六年级";
		}else if(level==9){
			return "初一";
		}else if(level==10){
			return "初二";
		}else if(level==11){
			return "初三";
		}else if(level==12){
			return "高一";
		}else if(level==13){
			return "高二";
		}else if(level==14){
			return "高三";
		}else if(level==15){
			return "大一";
		}else if(level==16){
			return "大二";
		}else if(level==17){
			return "大三";
		}else if(level==18){
			return "大四";
		}else if(level>18&&level<=30){
			return "研一";
		}else if(level>30&&level<=50){
			return "研二";
		}else if(level>50&&level<=100){
			return "研三";
		}else if(level>100&&level<=200){
			return "博一";
		}else if(level>200&&level<=500){
			return "博二";
		}else if(level>500){
			return "博三";
		}
		return "幼儿园";
	}
	
	
}
