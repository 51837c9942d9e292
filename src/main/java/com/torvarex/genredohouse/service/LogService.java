/*
 * Uploads one usage-statistics record under request code "10014". All counters and dates arrive as
 * strings and are sent unchanged. The record is marked as belonging to a user only when someone is
 * logged in. Every outcome is reported through sendDataBack with tLOG_SIMPLE_ACT.
 */
package com.torvarex.genredohouse.service;

import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.network.HttpJsonReq;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.network.RetJsonHandler;

public class LogService extends BaseService {

	public LogService(int srvId, ServiceDelegate deleg) {
		super(srvId, deleg);
	}

	public static final int tLOG_SIMPLE_ACT = 1001;
	
	public void requestForUploadLogSimple(
			String create_date, 
			String open_num, 
			String last_time, 
			String click_house, 
			String friend_apply, 
			String invite_apply, 
			String comm_submit, 
			String comm_open, 
			String max_usage) 
	{
		DataRow params = new DataRow();
		params.set("create_date", create_date);
		// When logged in, user_id is added and is_user is "1". Otherwise user_id is omitted and
		// is_user is "0".
		if(LocalHelper.share().isLogined()){
			params.set("user_id", LocalHelper.share().user.getData().user_id);
			params.set("is_user", "1");
		}else{
			params.set("is_user", "0");
		}
		params.set("open_num", open_num);
		params.set("last_time", last_time);
		params.set("click_house", click_house);
		params.set("friend_apply", friend_apply);
		params.set("invite_apply", invite_apply);
		params.set("comm_submit", comm_submit);
		params.set("comm_open", comm_open);
		params.set("max_usage", max_usage);
		
		HttpJsonReq.doRequest("10014", params, new RetJsonHandler() {

			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false, null, msg, tLOG_SIMPLE_ACT);
			}

			@Override
			public void doDataBack(RetData data) {
				// Both branches pass the server's error info as the message; only success also
				// hands back the data.
				if (data.isSuccess()  ) {
					sendDataBack(true, data,  data.getErrInfo(), tLOG_SIMPLE_ACT);
				} else {
					sendDataBack(false, null,  data.getErrInfo(), tLOG_SIMPLE_ACT);
				}
			}
		});
	}
	 
}
