package com.torvarex.genredohouse.service;

import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.dataManage.DBPage;
import com.torvarex.genredohouse.network.HttpJsonReq;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.network.RetJsonHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side of the stay/swap applications (申请做客 / 交换居住): send one, sync my applications in
 * both directions into the local table h_apply_info, and read them back page by page.
 */
public class OrderService extends BaseService {

	/**
	 * funcType of each reply. The application list pages act on 1 only.
	 */
	public static final int tAPPLY_LIST_GET=1;//拉取申请列表
	public static final int tAPPLY_ADD=2;//发起申请

	/**
	 * Sync cursor of the application list, kept per user so another login starts from the beginning.
	 */
	public static final String kLAST_ORDER_APPLY_MODIFY_DATE="key_last_order_apply_modify_date";

	/** The columns of h_apply_info; every list row is stored with all of them. */
	private static final String[] APPLY_COLS = { "apply_id", "user_id", "user_name", "user_face",
			"user_sex", "user_birth", "target_id", "target_name", "target_face", "target_sex",
			"target_birth", "type", "start_date", "end_date", "person_count", "person", "bz",
			"status", "status_msg", "price", "bzj_need", "user_validate", "user_bzj", "user_agree",
			"user_ins", "user_ex_prep", "user_comm", "target_validate", "target_bzj", "target_agree",
			"target_ins", "target_ex_prep", "target_comm", "act_id", "act_recive", "create_date",
			"last_modify_date" };

	public OrderService(int srvId, ServiceDelegate deleg) {
		super(srvId, deleg);
	}

	//发起申请 type 1做客 2交换
	public void requestForAddApply(String target_id, String type, String start_date,
			String end_date, String person_count, String person, String bz, String price,
			String bzj_need, String user_bzj, String user_agree, String act_id, String house_sec) {
		if(!LocalHelper.share().isLogined()){
			sendDataBack(false,null, "请先登陆", tAPPLY_ADD);
			return;
		}
		DataRow params = new DataRow();
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		params.set("target_id", target_id);
		params.set("type", type);
		params.set("start_date", start_date);
		params.set("end_date", end_date);
		params.set("person_count", person_count);
		params.set("person", person);
		params.set("bz", bz);
		params.set("price", price);
		params.set("bzj_need", bzj_need);
		params.set("user_bzj", user_bzj);
		params.set("user_agree", user_agree);
		// A null act_id is left out of the request.
		params.set("act_id", act_id);
		params.set("house_sec", house_sec);
		HttpJsonReq.doRequest("11031",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tAPPLY_ADD);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					sendDataBack(true,data, data.getErrInfo(), tAPPLY_ADD);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tAPPLY_ADD);
				}
			}
		});
	}

	//拉取我发出和收到的申请
	public void requestForApplyList() {
		if(!LocalHelper.share().isLogined()){
			sendDataBack(false,null, "请先登陆", tAPPLY_LIST_GET);
			return;
		}
		final String user_id=LocalHelper.share().user.getData().user_id;
		DataRow params = new DataRow();
		params.set("user_id", user_id);
		params.set("sec", LocalHelper.share().user.getData().sec);
		params.set("last_modify_date", getFromFile(kLAST_ORDER_APPLY_MODIFY_DATE+user_id));
		HttpJsonReq.doRequest("11032",params, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false,null, msg, tAPPLY_LIST_GET);
			}
			@Override
			public void doDataBack(RetData data) {
				if(data.isSuccess()){
					saveApplyList(data.getData(), user_id);
					sendDataBack(true,data, data.getErrInfo(), tAPPLY_LIST_GET);
				}else{
					sendDataBack(false,null, data.getErrInfo(), tAPPLY_LIST_GET);
				}
			}
		});
	}

	/**
	 * Upserts the rows by apply_id. The reply is newest first, so row 0's last_modify_date becomes
	 * the next cursor.
	 */
	private void saveApplyList(List<DataRow> dataList, String user_id){
		if(dataList==null) return;
		List<DataRow> newList=new ArrayList<DataRow>();
		String last_modify_date="";
		for (int i = 0; i < dataList.size(); i++) {
			DataRow data=dataList.get(i);
			if(i==0){
				last_modify_date=data.getString("last_modify_date");
			}
			DataRow temp=new DataRow();
			for (String col : APPLY_COLS) {
				temp.set(col, data.getString(col));
			}
			newList.add(temp);
		}
		// The cursor moves only once the rows are stored.
		if(this.replace_arr("h_apply_info", newList)>0 && StringHelper.isNotEmpty(last_modify_date)){
			saveToFile(kLAST_ORDER_APPLY_MODIFY_DATE+user_id, last_modify_date);
		}
	}

	//本地读取我发出的申请
	public DBPage getApplyPage_send(int curPage) {
		return getApplyPage("user_id", curPage);
	}

	//本地读取我收到的申请
	public DBPage getApplyPage_recive(int curPage) {
		return getApplyPage("target_id", curPage);
	}

	private DBPage getApplyPage(String userCol, int curPage) {
		// Logged out there is no page to read; an empty one keeps the callers' size() safe.
		if(!LocalHelper.share().isLogined()) return new DBPage();
		String sql="select * from h_apply_info where "+userCol+"=? order by create_date desc";
		return this.queryPage(sql, new String[]{LocalHelper.share().user.getData().user_id}, curPage, 15);
	}

	//本地读取一条申请，没有时为null
	public DataRow getApplyFromDB(String apply_id) {
		if(StringHelper.isEmpty(apply_id)) return null;
		List<DataRow> list=this.query("select * from h_apply_info where apply_id=?", new String[]{apply_id});
		return list.size()>0?list.get(0):null;
	}
}
