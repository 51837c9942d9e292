/*
 * Handles two IM-related requests. The first sends the user's credentials and face URL to obtain a
 * token and saves it locally. The second fetches the contact list and writes it into the
 * user_contact table, tagging each row with the current user as owner. getContactFromDB reads back
 * only the current owner's rows, and clearContactDB empties the table. Each request reports to the
 * delegate with its own function type.
 */
package com.torvarex.genredohouse.service;

import android.util.Log;

import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.network.HttpJsonReq;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.network.RetJsonHandler;

import java.util.ArrayList;
import java.util.List;

public class IMDataService extends BaseService {

	public IMDataService(int srvId, ServiceDelegate deleg) {
		super(srvId, deleg);
	}
	
	/**IM TOKEN*/
	public static final int tGET_TOKEN=101;
	public void requestForToken(boolean tokenFail) {
		
		DataRow params = new DataRow();
		params.set("user_id",LocalHelper.share().user.getData().user_id );
		params.set("sec",LocalHelper.share().user.getData().sec );
		params.set("user_name",LocalHelper.share().user.getData().user_name );
		String face_url=LocalHelper.share().user.getData().face_url;
		// A relative face path gets the image base URL prepared, so "a/b.jpg" becomes base URL
		// plus "a/b.jpg". A value containing "http" anywhere is left unchanged.
		if(StringHelper.isNotEmpty(face_url) && face_url.indexOf("http")<0)
			face_url=Configuration.getIMGBaseUrl()+face_url;
		
		params.set("face_url",face_url );
		// The boolean is sent as "1" or "0".
		params.set("is_fail", tokenFail?"1":"0");
		
		HttpJsonReq.doRequest("11009", params, new RetJsonHandler() {

			@Override
			public void doFail(int flag, String msg) {  
				Log.e("IM连接", flag+"-requestForToken-11009:"+msg);
				sendDataBack(false, null,msg, tGET_TOKEN);
			}

			@Override
			public void doDataBack(RetData data) {
				if (data.isSuccess()) {
					// The token is read from the first returned row.
					String token = data.getData().get(0).getString("token");
					if(StringHelper.isNotEmpty(token)){
						LocalHelper.share().saveToken(token);
						sendDataBack(true, data,data.getErrInfo(),tGET_TOKEN);
					}else{
						Log.e("IM连接", "服务器端获取TOKEN没有成功!");
					}
				} else {
					sendDataBack(false, null,data.getErrInfo(), tGET_TOKEN); 
					Log.e("IM连接",data.getErrInfo());
				}
			}
		});
	}
	
	public static final int tGET_CONTACT=102;
	public void requestForContact() {
		DataRow params = new DataRow();
		params.set("user_id",LocalHelper.share().user.getData().user_id );
		params.set("sec",LocalHelper.share().user.getData().sec );
		
		HttpJsonReq.doRequest("11010", params, new RetJsonHandler() {

			@Override
			public void doFail(int flag, String msg) {  
				Log.e("IM连接", flag+":"+msg);
				sendDataBack(false, null,msg, tGET_CONTACT);
			}

			@Override
			public void doDataBack(RetData data) {
				if (data.isSuccess()) {
					// Contacts are stored before the delegate is notified.
					saveContactToDB(data.getData());
					sendDataBack(true, data,data.getErrInfo(),tGET_CONTACT);
				} else {
					Log.e("IMDataService-requestForContact",data.getErrInfo());
					sendDataBack(false, null,data.getErrInfo(), tGET_CONTACT); 
				}
			}
		});
	}
	
	/**
	 * Takes a raw list whose elements are cast to DataRow. Only six contact fields plus owner_id
	 * are copied into each row, and the whole batch goes to replace_arr in one call.
	 */
	private void saveContactToDB(List dataList){
		if(dataList==null)
			return;
		
		String owner_id=LocalHelper.share().user.getData().user_id  ;
		// Without a current user id, nothing is written.
		if(StringHelper.isEmpty(owner_id))
			return;
		
		List<DataRow> newList=new ArrayList<DataRow>();
		for (int i=0;i<dataList.size();i++) {
			DataRow data=(DataRow) dataList.get(i);
			
			DataRow temp=new DataRow();
			temp.set("f_id",data.getString("f_id"));
			temp.set("friend_id",data.getString("friend_id"));
			temp.set("friend_name",data.getString("friend_name"));
			temp.set("friend_face",data.getString("friend_face"));
			temp.set("group_name",data.getString("group_name"));
			temp.set("bz",data.getString("bz"));
			temp.set("owner_id", owner_id);
			newList.add(temp);
			
		}
		
		replace_arr("user_contact", newList);
	}
	
	/**清空联系人表格*/
	public void clearContactDB(){
		cleanData("user_contact");
	}
	public List getContactFromDB(){
		String owner_id=LocalHelper.share().user.getData().user_id  ;
		if(StringHelper.isEmpty(owner_id))
			return new ArrayList();
		String sql="select * from user_contact where owner_id='"+owner_id+"'";
		
		return query(sql, null);
	}

}
