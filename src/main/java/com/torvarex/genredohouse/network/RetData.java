/*
 * Parses a server reply: func_no, err_no, err_info, the totals t_p and t_l, and the "result"
 * array. Each object in the array is copied key by key into a DataRow. isSuccess treats only an
 * err_no equal to "0" as success, and the setters let callers replace any parsed field.
 */
package com.torvarex.genredohouse.network;

import android.util.Log;

import com.torvarex.genredohouse.base.DataRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetData {
	
	private RetData()
	{
		
	}
	
	public RetData(JSONObject jsonObj)
	{
		// A null reply leaves the strings null, the totals 0 and data an empty list, so isSuccess
		// returns false.
		if(jsonObj != null)
		{
			this.origJson = jsonObj;
			// Fields are read in order, and the first missing or mistyped one throws; the
			// exception is only logged. Fields read before it keep their values, e.g. a reply
			// without t_p keeps func_no, err_no and err_info but gets no rows.
			try
			{
				this.funcNo = jsonObj.getString("func_no");
				this.errNo = jsonObj.getString("err_no");
				this.errInfo = jsonObj.getString("err_info");
				this.totalPage = jsonObj.getInt("t_p");
				this.totalLine = jsonObj.getInt("t_l");
				
				//组合数据
				JSONArray dataArr = jsonObj.getJSONArray("result");
				for(int i=0; i<dataArr.length(); i++)
				{
					JSONObject obj = dataArr.getJSONObject(i);
					DataRow temp = new DataRow();
					Iterator keys = obj.keys();
					while(keys.hasNext())
					{
						String key = (String)keys.next();
						// Values are stored as JSONObject returns them: nested objects and arrays
						// stay JSON types, and a JSON null becomes JSONObject.NULL.
						Object value = obj.get(key);
						temp.set(key, value);
					}
					data.add(temp);
				}
			}	catch(Exception ex){
				Log.e("GD","["+ex+"]");
			}
		}
	}
	
	/**
	 * 是否成功返回
	 * @return
	 */
	public boolean isSuccess()
	{
		return "0".equals(this.errNo);
	}
	
	String funcNo;
	String errNo;
	String errInfo;
	int totalPage;
	int totalLine;
	/**
	 * Starts as an empty list, so getData returns null only after setData(null).
	 */
	List<DataRow> data = new ArrayList<DataRow>();
	JSONObject origJson;
	
	public String getFuncNo() {
		return funcNo;
	}
	public void setFuncNo(String funcNo) {
		this.funcNo = funcNo;
	}
	public String getErrNo() {
		return errNo;
	}
	public void setErrNo(String errNo) {
		this.errNo = errNo;
	}
	public String getErrInfo() {
		return errInfo;
	}
	public void setErrInfo(String errInfo) {
		this.errInfo = errInfo;
	}
	public int getTotalPage() {
		return totalPage;
	}
	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
	public int getTotalLine() {
		return totalLine;
	}
	public void setTotalLine(int totalLine) {
		this.totalLine = totalLine;
	}
	public List<DataRow> getData() {
		return data;
	}
	public void setData(List<DataRow> data) {
		this.data = data;
	}
	public JSONObject getOrigJson() {
		return origJson;
	}
	public void setOrigJson(JSONObject origJson) {
		this.origJson = origJson;
	}
	@Override
	public String toString() {
		return "RetData [funcNo=" + funcNo + ", errNo=" + errNo + ", errInfo="
				+ errInfo + ", totalPage=" + totalPage + ", totalLine="
				+ totalLine + ", data=" + data + ", origJson=" + origJson + "]";
	}
	
	
}
