/*
 * Handles one image download. The superclass accepts only PNG and JPEG content types. A successful
 * body is decoded, scaled by showCompress and shown in the optional ImageView. It is then passed
 * to the subclass's doLoadImgDone, and the raw bytes are stored under the URL through BaseDao.
 * Failures are only logged together with the URL.
 */
package com.torvarex.genredohouse.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.torvarex.genredohouse.base.ImageHelper;
import com.torvarex.genredohouse.dataManage.BaseDao;
import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.Header;

public abstract class ImageHttpHandler extends BinaryHttpResponseHandler
{
	private Context context;
	private String url;
	private ImageView imageView = null;
	/**
	 * Scale factor passed to ImageHelper.zoomImage; it stays 1.0 unless the four-argument
	 * constructor sets it.
	 */
	float showCompress = 1.0f;
	
	public ImageHttpHandler(Context ctt, String url_str)
	{
		super(new String[] { 	"image/png; charset=UTF-8",
								"image/jpeg; charset=UTF-8",
								"image/jpeg",
								"image/png"});
		context = ctt;
		url = url_str;
	}
	
	public ImageHttpHandler(Context ctt, String url_str, ImageView imgView)
	{
		super(new String[] { 	"image/png; charset=UTF-8",
				"image/jpeg; charset=UTF-8",
				"image/jpeg",
				"image/png"});
		context = ctt;
		url = url_str;
		imageView = imgView;
	}

	public ImageHttpHandler(Context ctt, String url_str, ImageView imgView, float compress)
	{
		super(new String[] { 	"image/png; charset=UTF-8",
				"image/jpeg; charset=UTF-8",
				"image/jpeg",
				"image/png"});
		context = ctt;
		url = url_str;
		imageView = imgView;
		showCompress = compress;
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody,	Throwable error)
	{
		Log.e("IMG_HTTP", error.getMessage()+"-"+url);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] bytes) 
	{
		Bitmap img = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// A body that does not decode is neither shown nor cached.
		if(img == null)
			return;
		
		//缩小图像
		img = ImageHelper.zoomImage(img, showCompress);
		
		if(imageView != null)
		{
			imageView.setImageBitmap(img);
			// An empty-string tag marks the view as showing a downloaded bitmap.
			// ImageHttpHelper.recycle then treats it as recyclable, because the tag contains no
			// "default".
			imageView.setTag("");
		}
		doLoadImgDone(img);
		
		//更新存储入库
		BaseDao dao = new BaseDao(context);
		// The undecoded downloaded bytes are stored, not the scaled bitmap, so a later database
		// read gets the full-size image data.
		dao.addImgToDB(url, bytes);
		
		if(!img.isRecycled())
		{
		}
	}
	
	public abstract void doLoadImgDone(Bitmap img);
}
