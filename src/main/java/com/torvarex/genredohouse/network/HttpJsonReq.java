/*
 * Wraps a function number, the app version, a "sec" field of "0" and the caller's parameters
 * (under "data") into one JSON object. It then posts that object asynchronously as the single form
 * field "param" to the configured JSON URL. The reply goes to the RetJsonHandler, never to the
 * return value. The return value is 0 once the post is started, or -1 if building the JSON failed.
 */
package com.torvarex.genredohouse.network;

import android.util.Log;

import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DataRow;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.Iterator;

import org.json.JSONObject;

public class HttpJsonReq
{
	/**
	 * 发送HTTP请求
	 * @param funcNo 请求功能号
	 * @param params 请求参数哈希表
	 * @param jsonHandler 回调方法
	 * @return 结果
	 */
    public static int doRequest(String funcNo, DataRow params, RetJsonHandler jsonHandler)
    {
    	return doRequest(funcNo,params, jsonHandler, 5000);
    }
    
	/**
	 * 发送HTTP请求
	 * @param funcNo 请求功能号
	 * @param params 请求参数哈希表
	 * @param jsonHandler 回调方法
	 * @param timeout 请求超时时间，单位ms
	 * @return 结果，参数组装失败时为-1
	 */
    public static int doRequest(String funcNo, DataRow params, RetJsonHandler jsonHandler, int timeout)
    {
    	AsyncHttpClient client = new AsyncHttpClient();
    	
    	String url = Configuration.getJSONUrl();
    	
    	JSONObject paramJson = new JSONObject();
    	try
    	{
	    	paramJson.put("func", funcNo);
	    	paramJson.put("ver", Configuration.APP_VERSION);
	    	paramJson.put("sec", "0");
	    	JSONObject dataObj = new JSONObject();
	    	
	    	// Each DataRow entry is copied unchanged into "data". A key or value that
	    	// JSONObject.put rejects throws here, so the method returns -1 before any request is
	    	// sent.
	    	Iterator<String> it = params.keySet().iterator();
	    	while(it.hasNext())
	    	{
	    		String key = it.next();
	    		Object value = params.get(key);
	    		dataObj.put(key, value);
	    	}
	    	paramJson.put("data", dataObj);
    	}catch(Exception ex)
    	{
    		Log.e("GD", ex.getMessage());
    		return -1;
    	}
    	
    	RequestParams param = new RequestParams();
    	param.add("param", paramJson.toString());
    	
    	client.setTimeout(timeout);
    	client.setConnectTimeout(timeout);
    	client.post(url, param, jsonHandler);
    	
        return 0;
    }
}
