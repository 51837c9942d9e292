package com.torvarex.genredohouse;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.CustService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.Date;
import java.util.List;

/**
 * 继承 BroadcastReceiver，用于接收推送的 intent 消息。
 * 
 */
public class MyPushReceiver extends BroadcastReceiver {
	/**
	 * One fixed id, so each new notification replaces the previous one. It is also the
	 * PendingIntent request code.
	 */
	private static final int NOTIFICATION_ID = 0;

	public static StringBuffer clientid = new StringBuffer();

	@Override
	public void onReceive(final Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
		Log.d("MyPushReceiver", "onReceive() action=" + bundle.getInt("action"));

		// Action 10001 carries a payload and 10002 carries the client id. Any other action is
		// ignored.
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传（payload）数据
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				String data = new String(payload);
				Log.d("MyPushReceiver", "receive payload : " + data);
				parseData(context, data);
			}
			break;

		case 10002:
			// 获取ClientID(CID)，并上传到服务器
			String cid = bundle.getString("clientid");
			if (cid != null) {
				clientid.append(cid);
				// The callback only logs results for function type tUSER_TOCKEN. Other function types
				// are ignored.
				CustService service = new CustService(1, new ServiceDelegate() {
					@Override
					public void serviceDataBack(RetData reData,
							boolean success, String errInfo, int serviceNum,
							int funType) {
						if (funType == CustService.tUSER_TOCKEN) {
							if (success) {
								Log.d("MyPushReceiver", "上传成功: clientid="
										+ clientid.toString());
							} else
								Log.d("MyPushReceiver", "上传clientid失败: "
										+ errInfo);
						}
					}
				});
				// Sends the id to the server. The outcome arrives in the delegate above.
				service.requestForTocken(cid);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The payload format is "type|||userid", for example "2|||123" saves user 123 under type 2.
	 * Fields after the second are ignored, and a payload without the separator is dropped.
	 */
	private void parseData(Context context, String data) {
		if(!StringHelper.isEmpty(data))
		{
			String[] split=data.split("\\|\\|\\|");
			if(split.length>1)
			{
				String messagetype=split[0];
				String messageuserid=split[1];
				PushMessagesManager.getInstance().saveMessage(messagetype,messageuserid);	
				// The message is always stored. A notification is shown only while another app's
				// task is on top.
				if(isBackground(context))
					showNotification(context,messagetype);
			}
		}
		
	}
	
	/**
	 * Types 1, 2, 3 and 99 get fixed texts. Any other type still posts a notification, with empty
	 * title, ticker and content.
	 */
	public static void showNotification(Context cxt,String messagetype) {
		String tickerText="";
		String notificationTitle="";
		String notificationContent="";
			if(Configuration.PUSH_MSG_TYPE_FRIEND_APPLY.equals(messagetype))
			{
				tickerText="您有新的好友申请";
				notificationTitle="好友申请";
				notificationContent="申请加你为好友";
			}
			else if(Configuration.PUSH_MSG_TYPE_VISIT_APPLY_RECIVE.equals(messagetype))
			{
				tickerText="您收到的申请有了新的变化";
				notificationTitle="收到申请";
				notificationContent="您收到的申请有了新的变化";
			}
			else if(Configuration.PUSH_MSG_TYPE_VISIT_APPLY_SEND.equals(messagetype))
			{
				tickerText="您发出的申请有了新的变化";
				notificationTitle="发出申请";
				notificationContent="您发出的申请有了新的变化";
			}
			else if(Configuration.PUSH_MSG_TYPE_GET_SYS_MSG.equals(messagetype))
			{
				tickerText="您有新的系统消息";
				notificationTitle="系统消息";
				notificationContent="新的系统消息";
			}
		
		NotificationManager mNotificationManager = (NotificationManager) cxt
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(cxt);
		RemoteViews mRemoteViews=new RemoteViews(cxt.getPackageName(), R.layout.notification_view);
		
		//0.设置自定义的Notification的布局界面
		mRemoteViews.setImageViewResource(R.id.getui_notification_icon, R.drawable.push);
		mRemoteViews.setTextViewText(R.id.getui_notification_title, notificationTitle);
		mRemoteViews.setTextViewText(R.id.getui_notification_content, notificationContent);
		mRemoteViews.setTextViewText(R.id.getui_notification_date,DateHelper.formatDate(new Date(), "HH:mm"));
		
		// With FLAG_UPDATE_CURRENT, the PendingIntent for request code 0 is reused and its extras
		// are replaced.
		Intent notificationIntent = new Intent(cxt, MainContentActivity.class);
		PendingIntent contentIntent = PendingIntent
				.getActivity(cxt, NOTIFICATION_ID, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

		// Builds a bare notification, then sets the custom layout and the remaining fields
		// directly on it.
		Notification mNotification = mBuilder.build();
		 //1.设置其对应的RemoteViews
		mNotification.contentView=mRemoteViews;
		mNotification.icon = R.drawable.push;
		mNotification.tickerText = tickerText;
		mNotification.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE;
		//2.点击后打开MainContentActivity
		mNotification.contentIntent = contentIntent;
		//3.点击后自动清除
		mNotification.flags=Notification.FLAG_AUTO_CANCEL;
		// 发出通知
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	
	/**
	 * The app counts as background only when the top task belongs to another package. An empty
	 * task list counts as foreground.
	 */
	private boolean isBackground(Context context) {
		boolean isBackground=false;
		 ActivityManager am = (ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	     List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	     if (!tasks.isEmpty()) {
	    	 ComponentName topActivity = tasks.get(0).topActivity; 
	         if (!topActivity.getPackageName().equals(context.getPackageName())) {
	        	 isBackground = true;
	         }
	    }
		return isBackground;
    }
	
}
