/*
 * Caches screen size and the application context at startup, then uses that context for dp/px
 * conversion and version lookup. init must run before any other method, since each one reads
 * appContext.
 */
package com.torvarex.genredohouse.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.WindowManager;

public class DeviceHelper {
	public static int ScreenHeight;// 屏幕高度
	public static int ScreenWidth;// 屏幕宽度
	public static Context appContext;
	
	public static void init(Context ctt){
		 WindowManager wm = (WindowManager) ctt.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		 ScreenHeight = wm.getDefaultDisplay().getHeight();
		 ScreenWidth = wm.getDefaultDisplay().getWidth();
		 // Stores the application context, not the passed one, so the static field outlives any
		 // single screen.
		 appContext = ctt.getApplicationContext();
		 
		 Log.i("属性", "width="+ScreenWidth+",height="+ScreenHeight);
	}
	
	/**根据手机的分辨率从 dp 的单位 转成为 px(像素)*/  
	public static int dip2px(float dpValue) {  
	     float scale = appContext.getResources().getDisplayMetrics().density;  
	     // Adding 0.5 before the int cast rounds positive values to nearest: 3 dp at density 1.5
	     // gives 4.5 + 0.5 = 5 px.
	     return (int) (dpValue * scale + 0.5f);  
	}  
	/**根据手机的分辨率从 px(像素) 的单位 转成为 dp*/  
	public static int px2dip(float pxValue) {  
	     float scale = appContext.getResources().getDisplayMetrics().density;  
	     // Same rounding in reverse: 5 px at density 1.5 gives 3.33 + 0.5, truncated to 3 dp.
	     return (int) (pxValue / scale + 0.5f);  
	}
	
	public static String  getVersionName() {  
        return getPackageInfo(appContext).versionName;  
	}  
	public static int  getVersionCode() {  
        return getPackageInfo(appContext).versionCode;  
	}  
	  
    private static PackageInfo getPackageInfo(Context context) {  
        PackageInfo pi = null;  
  
        try {    
            PackageManager pm = context.getPackageManager();    
            pi = pm.getPackageInfo(context.getPackageName(),    
            PackageManager.GET_CONFIGURATIONS);    
              
        } catch (Exception e) {    
            e.printStackTrace();    
        }    
  
        // Returns null if the lookup throws.
        return pi;    
    }

}
