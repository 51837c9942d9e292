/*
 * Requests one page of data for the current user under request code "10004". Success, server-side
 * failure and transport failure are all reported through sendDataBack with tCONCERN_COMMON.
 */
package com.torvarex.genredohouse.service;

import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.network.HttpJsonReq;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.network.RetJsonHandler;

public class CommonService extends BaseService {


	public CommonService(int srvId, ServiceDelegate deleg) {
		super(srvId, deleg);
	}
	
	public static final int tCONCERN_COMMON=3000;
	public void requestForCommon(int cur_page) {
		DataRow params = new DataRow();
		// Reads the user id from the shared user record, so the user must be loaded before
		// calling.
		params.set("user_id", LocalHelper.share().user.getData().user_id);
		
		params.set("cur_page", cur_page);
		HttpJsonReq.doRequest("10004", params, new RetJsonHandler() {

			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false, null, msg ,tCONCERN_COMMON);
			}

			@Override
			public void doDataBack(RetData data) {
				
				// A server-reported failure passes null data but keeps the server's error info as
				// the message; a success passes the error info too.
				if (data.isSuccess()) {
					sendDataBack(true, data ,data.getErrInfo(), tCONCERN_COMMON);
					
				} else {
					sendDataBack(false, null,data.getErrInfo(), tCONCERN_COMMON);
				}
			}
		});
	}	
}
