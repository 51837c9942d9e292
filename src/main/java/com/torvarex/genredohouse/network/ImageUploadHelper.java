/*
 * Uploads the signed-in user's image bytes or files either to an OSS bucket or to the app's own
 * /upload endpoint, and reports results through an ImageUploadHandler. The constructor that takes
 * a handler runs init until one init has succeeded. init reads the user's oss_key, decodes its two
 * parts into the static AK and SK, and configures the shared OSS service with a token generator
 * that signs each request with them. Byte uploads to OSS report back through ossHandler messages 2
 * and 3. File and server uploads call the ImageUploadHandler directly from their callbacks.
 */
package com.torvarex.genredohouse.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSData;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.alibaba.sdk.android.oss.util.OSSToolKit;
import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.SecurityHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class ImageUploadHelper {
	OSSService ossService;
	/**
	 * Every OSS upload in this class targets this one bucket.
	 */
	private static final String bucketName = "chuanmenerqu";		//存储图片空间
	/**
	 * Set by init and read by the token generator each time a request is signed.
	 */
	private static String AK = "";
	private static String SK = "";
	private static final String decode_key = "DECODE_KEY_PLACEHOLDER";	//加解密种子
	
	/**
	 * Set only at the end of a complete init. A missing or malformed oss_key leaves it false, so
	 * every later constructor tries init again.
	 */
	static boolean isInit = false;
	
	private ImageUploadHelper()
	{
		ossService = OSSServiceProvider.getService();
	}
	
	public ImageUploadHelper(ImageUploadHandler hand)
	{
		ossService = OSSServiceProvider.getService();
		handler = hand;
		
		if(!isInit)
		{
			init();
		}
	}
	
	/**
	 * 上传图片数据
	 * @param objName 目标文件名
	 * @param ctt 数据内容
	 */
	public boolean uploadData(String objName, byte[] ctt)
	{
		// Returns true once an upload has been started for a signed-in user; the outcome comes
		// later through the handler. With no user_id nothing is sent and false is returned.
		boolean hasResult = false;
		
		//判断用户是否存在
		String user_id = LocalHelper.share().user.getData().user_id;
		if(StringHelper.isEmpty(user_id))
		{
			//用户不存在
		}
		else
		{
			hasResult = true;
			
			//生成objName
			if(StringHelper.isEmpty(objName))
			{
				// For user "42" the name is "42_", then DateHelper's formatted current time, then
				// six random characters, then ".jpg".
				objName = generateImgPath(user_id) + ".jpg";
			}
			
			//上传到阿里OSS
			uploadDataToOSS(objName, ctt);
		}
		
		
		return hasResult;
	}
	
	public void uploadFile(String objName, String path)
	{
		
	}
	
	public void uploadDataToOSS(String objName, byte[] ctt)
	{
		OSSBucket bucket = ossService.getOssBucket(bucketName);
		
		OSSData data = ossService.getOssData(bucket, objName);
		String cttType = "image/jpeg";
		// The check uses indexOf > 0. A name containing "png" after its first character, such as
		// "a.png", is sent as image/png; a name starting with "png" stays image/jpeg.
		if(objName.indexOf("png") > 0) cttType = "image/png";
		data.setData(ctt, cttType);
		// SDK results are turned into Messages for ossHandler, so the ImageUploadHandler runs on
		// the thread whose looper ossHandler is bound to, not inside the SDK callback.
		data.uploadInBackground(new SaveCallback() {
			@Override
			public void onProgress(final String objKey, int bytes, int totalBytes) {

			}
			@Override
			public void onFailure(final String objName, OSSException ex) {
				Message message = new Message();
				message.what = 3;
				
				Bundle bd = new Bundle();
				bd.putString("key", objName);
				bd.putString("ex", ex.getMessage());
				message.setData(bd);
				ossHandler.sendMessage(message);
				
				Log.e("OSS上传", objName+"-"+ex.getMessage());
			}
			@Override
			public void onSuccess(final String objName) {
				Message message = new Message();
				message.what = 2;
				
				Bundle bd = new Bundle();
				bd.putString("key", objName);
				message.setData(bd);
				ossHandler.sendMessage(message);
			}
		});
	}
	
	public void uploadFileToOSS(String objName, String path)
	{
		OSSBucket bucket = ossService.getOssBucket(bucketName);
		
		OSSFile file = ossService.getOssFile(bucket, objName);
		String cttType = "image/jpeg";
		if(objName.indexOf("png") > 0) cttType = "image/png";
		try {
			// A missing file is only logged, and the upload below is still started.
			file.setUploadFilePath(path, cttType);
		} catch (FileNotFoundException e) {
			Log.e("上传图片文件错误",e.getMessage());
		}
		// These callbacks call the handler directly, forwarding progress, and report the URL as
		// "/" + objName.
		file.uploadInBackground(new SaveCallback() {
			@Override
			public void onProgress(final String objKey, int bytes, int totalBytes) {
				if(handler != null)
				{
					handler.onUploadProgress(objKey, bytes, totalBytes);
				}
			}
			@Override
			public void onFailure(final String objName, OSSException ex) {
				if(handler != null)
				{
					handler.onUploadFailure(objName, -1, ex.getMessage());
				}
			}
			@Override
			public void onSuccess(final String objName) {
				if(handler != null)
				{
					handler.onUploadSuccess(objName, "/"+objName);
				}
			}
		});
	}
	
	public void uploadDataToSrv(String objName, byte[] ctt)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		String finalUrl = Configuration.getIMGBaseUrl() + "/upload";
		
		RequestParams params = new RequestParams();
		params.put("file", new ByteArrayInputStream(ctt) , "houseImg.jpg");
		params.put("user_id", LocalHelper.share().user.getData().user_id );
		params.put("sec", LocalHelper.share().user.getData().sec);
		params.put("is_face", "4");	//判断用途
		client.setTimeout(30000);
		client.post(finalUrl, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				//解析 {Key, URL}
				if(statusCode == 200)
				{
					// Success needs status 200 and err_no "0". The "url" of the first result row
					// is then passed as both the name and the URL.
					RetData data = new RetData(response);
					if(data.isSuccess() && data.getData() != null)
					{
						DataRow urlData = data.getData().get(0);
						
						//返回通知
						if(handler != null)
							handler.onUploadSuccess(urlData.getString("url"), urlData.getString("url"));
					}
					else
					{
						if(handler != null)
							handler.onUploadFailure("", -1, data.getErrInfo());
					}
				}
				else
				{
					if(handler != null)
						handler.onUploadFailure("", -1, "网络错误");
					Log.e("GD上传", "上传状态出错:"+statusCode);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.e("GD上传", throwable.getMessage());
				if(handler != null)
					handler.onUploadFailure("", -1, throwable.getMessage());
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				Log.e("GD上传", "上传出现问题。["+statusCode+"]");
				if(handler != null)
					handler.onUploadFailure("", -1, throwable.getMessage());
			}
		});
	}
	
	public void uploadFileToSrv(String objName, byte[] ctt)
	{
		
	}
	
	public static String generateImgPath(String user_id)
	{
		return user_id + "_" + DateHelper.formatDateTimeLong(new Date()) + StringHelper.getRandomStr(6);
	}
	
	/**
	 * 初始化AK，SK密钥
	 */
	public static void init()
	{
		String ossKey = LocalHelper.share().user.getData().oss_key;
		if(!StringHelper.isEmpty(ossKey))
		{
			//解密key
			String[] temp = StringHelper.split(ossKey, "|||");
			
			if(temp.length >= 2)
			{
				String ak_enc = temp[0];
				String sk_enc = temp[1];
				if(StringHelper.isNotBlank(ak_enc) && StringHelper.isNotEmpty(sk_enc))
				{
					AK = SecurityHelper.decodeWithBF(ak_enc, decode_key);
					SK = SecurityHelper.decodeWithBF(sk_enc, decode_key);
					
					OSSService ossService = OSSServiceProvider.getService();  
					ossService.setApplicationContext(DeviceHelper.appContext);
					ossService.setGlobalDefaultHostId(Configuration.OSS_HOST_URL);
					ossService.setAuthenticationType(AuthenticationType.ORIGIN_AKSK);
					ossService.setGlobalDefaultTokenGenerator(new TokenGenerator() {  
						@Override  
						public String generateToken(String httpMethod,String md5,  
								String type, String date,  
								String ossHeaders, String resource) {  
							// The string to sign is method, MD5, content type and date, each
							// followed by a newline, then the OSS headers and the resource joined
							// directly.
							String content = httpMethod + "\n"+ md5 
									+ "\n"+ type + "\n"+ date + "\n" 
									+ ossHeaders + resource;  
							return OSSToolKit.generateToken(AK, SK, content);  
						}  
					});  
					// Gives the SDK the device clock in epoch seconds; integer division drops the
					// milliseconds, e.g. 12345678 ms becomes 12345.
					ossService.setCustomStandardTimeWithEpochSec(System.currentTimeMillis() / 1000);

					ClientConfiguration conf = new ClientConfiguration();
					conf.setConnectTimeout(15 * 1000);
					conf.setSocketTimeout(15 * 1000);
					conf.setMaxConnections(50);
					
					ossService.setClientConfiguration(conf);
					
					isInit = true;
				}
				else
				{
					Log.e("图片上传异常", "AK,SK数据不存在，无法连接");
				}
			}
		}
	}
	
	ImageUploadHandler handler;
	/**
	 * Bound to the looper of the thread that creates the instance. Code 1 does nothing. Code 2
	 * reports success with "/" + key. Code 3 reports failure with a fixed message asking the user
	 * to log in again.
	 */
	private Handler ossHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.what == 1)
			{
				
			}
			else if(msg.what == 2)
			{
				if(handler != null)
				{
					String objName = msg.getData().getString("key");
					handler.onUploadSuccess(objName, "/"+objName);
				}
			}
			else if(msg.what == 3)
			{
				if(handler != null)
				{
					Bundle bd = msg.getData();
					String objName = bd.getString("key");
					//FIXME 错误信息问题
					String ex = bd.getString("ex");
					handler.onUploadFailure(objName, -1, "请重新登录");
				}
			}
		}
	};
}
