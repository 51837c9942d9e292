/*
 * Turns the async HTTP library's JSON callbacks into two abstract hooks. doDataBack receives a
 * usable status-200 reply wrapped in RetData, and doFail receives every other outcome with the
 * status code and a message. An object reply is wrapped directly, and an array reply is wrapped by
 * its first element. Unless a status-200 failure supplies its own text, the message is the fixed
 * network-error string. Subclasses, such as the anonymous handlers in the services, implement only
 * the two hooks.
 */
package com.torvarex.genredohouse.network;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RetJsonHandler extends JsonHttpResponseHandler{
	private static final String TAG = "torvarex:RetJsonHandler";
	@Override
	public void onSuccess(int statusCode, Header[] headers,
			JSONObject response)
	{
		// Only 200 counts as data; any other status reaching this success callback, such as 204,
		// goes to doFail.
		if(statusCode==200){
			RetData data=new RetData(response);
			doDataBack(data);
		}else{
			doFail(statusCode,"网络不给力，请检查网络");
		}
	}
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			JSONArray errorResponse) {
		doFail(statusCode,"网络不给力，请检查网络");
		Log.e(TAG, "onFailure(int, Header[], Throwable, JSONArray)"+errorResponse.toString());
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers,
			JSONArray response) {
		Log.e(TAG, "onSuccess(int, Header[], JSONArray)"+response.toString());
		
		if(statusCode==200){
			RetData data=null;
			try {
				// An array reply is reduced to its first object. If the array is empty or element
				// 0 is not an object, the reply goes to doFail like other unusable replies.
				data = new RetData(response.getJSONObject(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(data!=null)
				doDataBack(data);
			else
				doFail(statusCode,"网络不给力，请检查网络");
		}else{
			doFail(statusCode,"网络不给力，请检查网络");
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			String responseString, Throwable throwable) {
		// A status-200 reply landing here carries its raw body text, which becomes the message;
		// any other status gets the fixed string.
		doFail(statusCode,statusCode==200?responseString:"网络不给力，请检查网络");
		Log.e("GD", throwable.getMessage());
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			Throwable throwable, JSONObject errorResponse) {
		String responseString=throwable.getMessage();
		// The throwable's text is kept only for status 200.
		if(statusCode!=200)
			responseString="网络不给力，请检查网络";
		doFail(statusCode,responseString);
		Log.e("GD", "数据拉取出了问题["+throwable.getMessage()+"]");
	}

	
	public abstract void doDataBack(RetData data);
	public abstract void doFail(int flag,String msg);
}
