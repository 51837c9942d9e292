/*
 * Single shared image loader, created lazily from DeviceHelper.appContext. It looks a URL up first
 * in an in-memory map, then in the database through the inherited getImgFromDB. Only then does it
 * start an asynchronous GET, whose ImageHttpHandler fills the view and stores the bytes when they
 * arrive. setNetImg and setFaceImg wrap this lookup with default drawables, and they tag each
 * ImageView so recycle can tell bundled images from downloaded ones. uploadImg posts a JPEG of a
 * bitmap with the current user's id and sec.
 */
package com.torvarex.genredohouse.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.dataManage.BaseDao;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

public class ImageHttpHelper extends BaseDao
{
	private static ImageHttpHelper INSTANCE;

	Context _context;
	/**
	 * Once the map holds more than this many entries, setImgCache removes 15/2 = 7 entries before
	 * adding the new one.
	 */
	final int imgCacheMaxCount = 15;	//缓存数量
	
	DataRow imgCache = new DataRow();
	
	private ImageHttpHelper(Context context)
	{
		super(context);
		_context = context;
	}
	
	public static ImageHttpHelper getInstance() 
	{
        if (INSTANCE == null) {
        	INSTANCE = new ImageHttpHelper(DeviceHelper.appContext);
        }
        return INSTANCE;
    }
	
	/**
	 * 获取网络图片
	 * @param url 图片URL（可包含域名）
	 * @param handle 回调类
	 * @return 结果（可能为NULL）
	 */
	public Bitmap getImg(String url, ImageHttpHandler handle, float compress)
	{
		// A hit in the memory map or the database returns at once, and handle is never used. When
		// both miss, this returns null and the image arrives later through handle.
		Bitmap img = (Bitmap)imgCache.get(url);
		if(img == null)
		{
			img = getImgFromDB(url, compress);
			
			//获取服务器图片
			if(img == null)
			{
				AsyncHttpClient client = new AsyncHttpClient();
				
				String finalUrl = url;			
				
				// A URL containing "http" anywhere counts as absolute; any other URL gets the
				// image base URL prefixed, e.g. "/a.jpg" becomes base + "/a.jpg". The handler
				// still keys its stored bytes by the unprefixed url it was built with.
				if(finalUrl.indexOf("http") < 0)
				{
					finalUrl = Configuration.getIMGBaseUrl() + url;
				}
				
				client.get(finalUrl, handle);
			}	
		}

        return img;
	}
	
	/**
	 * 上传图片
	 * @param img 图片对象
	 * @param isFace 是否用做头像
	 * @param handler 回调方法
	 */
	public void uploadImg(Bitmap img, String isFace, JsonHttpResponseHandler handler)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// JPEG quality 60 of 100; the result is sent as a file part named houseImg.jpg, with a 30
		// s timeout.
		img.compress(Bitmap.CompressFormat.JPEG, 60, stream);
		byte[] bytes = stream.toByteArray();
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		String finalUrl = Configuration.getIMGBaseUrl() + "/upload";
		
		RequestParams params = new RequestParams();
		params.put("file", new ByteArrayInputStream(bytes) , "houseImg.jpg");
		params.put("user_id", LocalHelper.share().user.getData().user_id );
		params.put("sec", LocalHelper.share().user.getData().sec);
		params.put("is_face", isFace);	//判断用途
		client.setTimeout(30000);
		client.post(finalUrl, params, handler);
	}
	
	/**
	 * 设置缓存对象
	 * @param url 缓存键
	 * @param img 对象值
	 */
	public void setImgCache(String url, Bitmap img)
	{
		// Trimming starts only above 15 entries. With 16 entries, the first seven keys in the
		// map's iteration order are removed, leaving 9 before the new url is set.
		if(imgCache.size() > imgCacheMaxCount)
		{
			//移除部分缓存对象
			// Evicted bitmaps are not recycled: a view may still be showing them.
			Iterator it = imgCache.keySet().iterator();
			for(int i=0; it.hasNext() && i<(imgCacheMaxCount/2); i++)
			{
				it.next();
				it.remove();
			}
		}
		imgCache.set(url, img);
	}
	
	/**
	 * 网络获取图片
	 * @param imgUrl 可不带域名地址
	 * @param imgView 需要设置图片的ImageView对象
	 */
	public void setNetImg(String imgUrl, ImageView imgView)
	{
		setNetImg(imgUrl , imgView, 0.7f);
	}
	
	/**
	 * 网络获取图片
	 * @param imgUrl 可不带域名地址
	 * @param imgView 需要设置图片的ImageView对象
	 * @param compress 压缩参数，1原图
	 */
	public void setNetImg(String imgUrl, ImageView imgView, float compress)
	{
		// An empty URL shows the default house drawable and tags the view with its resource id, so
		// recycle leaves it alone.
		if(StringHelper.isEmpty(imgUrl))
		{
			imgView.setImageResource(R.drawable.default_house);
			imgView.setTag(R.drawable.default_house);
		}
		else
		{
			Bitmap img = ImageHttpHelper.getInstance().getImg(imgUrl, new ImageHttpHandler(_context, imgUrl, imgView, compress){
				@Override
				public void doLoadImgDone(Bitmap img)
				{}
			}, compress);
			// While getImg returns null, the default picture stands in until the download handler
			// replaces it.
			if(img != null && imgView != null)
			{
				imgView.setImageBitmap(img);
				imgView.setTag("");
			}
			else
			{
				imgView.setImageResource(R.drawable.default_house);
				imgView.setTag(R.drawable.default_house);
			}
		}
	}
	
	/**
	 * 设置头像图片
	 * @param faceUrl 地址
	 * @param faceImg 图片控件对象
	 */
	public void setFaceImg(String faceUrl, ImageView faceImg)
	{
		setFaceImg(faceUrl, faceImg, 0.4f);
	}
	
	/**
	 * 设置头像图片
	 * @param faceUrl 地址
	 * @param faceImg 图片控件对象
	 */
	public void setFaceImg(String faceUrl, ImageView faceImg, float comp)
	{
		if(StringHelper.isEmpty(faceUrl))
		{
			faceUrl = "_default";
		}

		// Values shorter than 10 characters name bundled avatars: "_default" resolves to drawable
		// face_default and "3" to face3. getIdentifier returns 0 when no such drawable exists.
		if(faceUrl.length() < 10)
		{
			int id_face = _context.getResources().getIdentifier("com.torvarex.genredohouse:drawable/face" + faceUrl, null, null);
			faceImg.setImageResource(id_face);
			faceImg.setTag(id_face);
		}
		else
		{
			Bitmap img = ImageHttpHelper.getInstance().getImg(faceUrl, new ImageHttpHandler(_context, faceUrl, faceImg, comp)
			{
				@Override
				public void doLoadImgDone(Bitmap img)
				{}
			}, comp);
			// Unlike setNetImg, no placeholder is set on a miss; the view keeps its current image
			// until the download completes.
			if(img != null)
			{
				faceImg.setImageBitmap(img);
				faceImg.setTag("");
			}
		}
	}
	
	/**
	 * 释放ImageView的图片资源
	 * @param img
	 */
	public void recycle(ImageView img)
	{
		// Views tagged with the default house or default face resource id, or with a string
		// containing "default", are returned from untouched; any other view is treated as holding
		// a downloaded bitmap.
		Object tag = img.getTag();
		if(tag != null)
		{
			if(tag.getClass() == Integer.class)
			{
				int resId = (Integer)img.getTag();
				if(resId == R.drawable.default_house || resId == R.drawable.face_default)
					return;
			}
			else if(tag.getClass() == String.class)
			{
				if(((String)img.getTag()).indexOf("default") > -1)
					return;
			}
		}
		
		// Requires the view's drawable to be a BitmapDrawable.
		BitmapDrawable d = (BitmapDrawable)img.getDrawable();
		Bitmap bm = d.getBitmap();
		// A bitmap held in the memory cache is handed out again by getImg, so it stays.
		if(!bm.isRecycled() && !imgCache.containsValue(bm))
			bm.recycle();
	}
}
