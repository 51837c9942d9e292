/*
 * Fetches enum lists for the current app version and copies seven string fields from the first
 * returned row into the local enum store. It then notifies the delegate with tGET_ENUM.
 */
package com.torvarex.genredohouse.service;

import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.network.HttpJsonReq;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.network.RetJsonHandler;

public class EnumService extends BaseService {

	public EnumService(int srvId, ServiceDelegate deleg) {
		super(srvId, deleg);
	}
	
	public static final int tGET_ENUM = 1;
	public void requestForEnumAndVersion() {
		DataRow params = new DataRow();
		params.set("version", Configuration.APP_VERSION);
		HttpJsonReq.doRequest("20009", params, new RetJsonHandler() {

			@Override
			public void doFail(int flag, String msg) {
				sendDataBack(false, null,msg, tGET_ENUM);  
			}

			@Override
			public void doDataBack(RetData data) {
				// An empty row list is treated as failure even when the server reports success.
				if (data.isSuccess()&&data.getData().size()>0) {
					
					DataRow temp=data.getData().get(0);
					String styleArr=temp.getString("HOUSE_STYLE_ARR");					
					String houseKeyArr=temp.getString("HOUSE_KEYWORD_ARR");
					String houseMakeupArr=temp.getString("HOUSE_MAKEUP");
					String equiArr=temp.getString("EQUIPMENT_ARR");
					String familyStr=temp.getString("FAMILY_KEYWORD_ARR");
					String familyState=temp.getString("FAMILY_STATE_ARR");
					String cityArr=temp.getString("CITY_ARR");
					
					
					// Server keys are stored under lowercase local names, and CITY_ARR is stored
					// as city_want_arr.
					final DataRow updateData = new DataRow();

					updateData.set("house_style_arr",styleArr);
					updateData.set("house_keyword_arr", houseKeyArr);
					updateData.set("house_makeup", houseMakeupArr);
					updateData.set("equipment_arr", equiArr);
					updateData.set("family_keyword_arr", familyStr);
					updateData.set("family_state_arr", familyState);
					updateData.set("city_want_arr", cityArr);
					
					LocalHelper.share().enumData.updateEnumInfo(updateData);
					// The local store is updated before the delegate is told, so a delegate
					// reading enumData already sees the new values.
					sendDataBack(true, data,"",tGET_ENUM);
				} else {
					sendDataBack(false, null,data.getErrInfo(), tGET_ENUM);  
				}
			}
		});
	}

}
