/*
 * Counts daily app-usage events (opens, total seconds of use, house clicks, applications,
 * invitations, review submits and opens) plus the longest session's start and end times, and keeps
 * them in a private SharedPreferences file. share() returns the single instance, loading stored
 * values on first use and, when the stored day differs from today, uploading that day's totals
 * through LogService before starting a fresh day. addOpen and addClose bracket a session, and only
 * addClose writes the counters back, so events counted after the last addClose live only in memory
 * until the next one. Upload results come back through serviceDataBack.
 */
package com.torvarex.genredohouse.base;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.LogService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import java.util.Date;

/**
 * 行为日志数据收集类
 * 
 * @ClassName: LogHelper
 */
public class LogHelper implements ServiceDelegate {

	/**
	 * 常量
	 */
	public static final String USER_DATA_CACHE_FILE = "torvarex-home-log-simple";

	/**
	 * 单件实例
	 */
	private static LogHelper instance;

	/**
	 * 日志服务
	 */
	private LogService service = new LogService(1,
			this);

	/**
	 * 日志单件获取，跨天时上传前一天的日志并开始新的记录
	 * 
	 * @return
	 */
	public static LogHelper share() {
		if (instance == null) {
			instance = new LogHelper();
		}
		// create_date is empty only before the first load in this process, so preferences are read
		// once; loadLog itself starts a new day when nothing is stored, which makes the day check
		// below false and skips the upload.
		if (StringHelper.isEmpty(instance.create_date)) {
			loadLog();
		}
		
		String now = DateHelper.getNowYYYYMMDD();
		if (!now.equals(instance.create_date)) {		
			// The upload is started before newLog wipes the fields, so it carries the previous
			// day's values, with each counter sent as its decimal string.
			instance.service.requestForUploadLogSimple(
					instance.create_date, instance.open_num + "",
					instance.last_time + "", instance.click_house + "",
					instance.friend_apply + "", instance.invite_apply + "",
					instance.comm_submit + "", instance.comm_open + "",
					instance.max_usage);			
			
			newLog();			
		}

		return instance;
	}

	private LogHelper() {
	}

	/**
	 * 加载本地日志
	 */
	private static void loadLog() {

		SharedPreferences settings = DeviceHelper.appContext
				.getSharedPreferences(USER_DATA_CACHE_FILE,
						Activity.MODE_PRIVATE);
		instance.create_date = settings.getString("create_date", null);
		instance.open_num = settings.getInt("open_num", 0);
		instance.last_time = settings.getInt("last_time", 0);
		instance.click_house = settings.getInt("click_house", 0);
		instance.friend_apply = settings.getInt("friend_apply", 0);
		instance.invite_apply = settings.getInt("invite_apply", 0);
		instance.comm_submit = settings.getInt("comm_submit", 0);
		instance.comm_open = settings.getInt("comm_open", 0);
		instance.max_usage = settings.getString("max_usage", null);

		// Nothing stored yet (first run, or after a reset) starts today's log instead of keeping a
		// null date.
		if (StringHelper.isEmpty(instance.create_date)) {
			newLog();
		}
	}

	/**
	 * 开始一轮新的日志记录，清除原来保存的所有数据
	 */
	private static void newLog() {
		// 创建日期为当天
		instance.create_date = DateHelper.getNowYYYYMMDD();
		instance.open_num = 0;
		instance.last_time = 0;
		instance.click_house = 0;
		instance.friend_apply = 0;
		instance.invite_apply = 0;
		instance.comm_submit = 0;
		instance.comm_open = 0;
		instance.max_usage = "";

		SharedPreferences settings = DeviceHelper.appContext
				.getSharedPreferences(USER_DATA_CACHE_FILE,
						Activity.MODE_PRIVATE);
		Editor editor = settings.edit();
		// Removing every stored key means a later loadLog before the next saveLog finds no
		// create_date and starts today again rather than reloading the day just uploaded.
		editor.clear();
		editor.commit();
	}

	/**
	 * 保存本地日志
	 */
	private void saveLog() {

		SharedPreferences settings = DeviceHelper.appContext
				.getSharedPreferences(USER_DATA_CACHE_FILE,
						Activity.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString("create_date", create_date);
		editor.putInt("open_num", open_num);
		editor.putInt("last_time", last_time);
		editor.putInt("click_house", click_house);
		editor.putInt("friend_apply", friend_apply);
		editor.putInt("invite_apply", invite_apply);
		editor.putInt("comm_submit", comm_submit);
		editor.putInt("comm_open", comm_open);
		editor.putString("max_usage", max_usage);
		editor.commit();
	}

	@Override
	public void serviceDataBack(RetData retData, boolean isSuc, String errorMessage,
			int serviceId, int taskId) {
		// Failures are only logged; the fields were already reset by share(), so that day's totals
		// are not sent again.
		if (!isSuc) {
			Log.e("行为日志", "行为日志上传失败[" + errorMessage + "]");
		}
	}

	/**
	 * 应用启动的时间戳
	 */
	long openTimeStamp;
	
	/**
	 * 应用打开时间
	 */
	String openTime;

	/**
	 * 日志-------------------------
	 */
	
	String create_date;

	// 打开app的次数
	int open_num;

	// 使用app的总时长(单位秒)
	int last_time;

	// 点击房源的次数
	int click_house;

	// 好友发起申请的次数
	int friend_apply;

	// 邀请朋友的次数
	int invite_apply;

	// 点评房源次数
	int comm_submit;

	// 打开点评内容次数
	int comm_open;

	// 最长一次使用的起止时间，"HH:mm,HH:mm"的格式
	String max_usage = "";

	/**
	 * 日志记录-------------------------
	 */

	public void addOpen() {
		open_num++;
		// The millisecond timestamp feeds the duration in addClose, and the HH:mm text feeds
		// max_usage.
		openTimeStamp = System.currentTimeMillis();
		openTime = DateHelper.formatDate(new Date(), "HH:mm");
	}
	
	public void addClose() {
		// 计算本次使用的时间差
		long lastSec = 0;
		// A zero timestamp means no addOpen since the last close, so lastSec stays 0 and last_time
		// is unchanged; resetting it keeps a repeated addClose from counting the same session
		// twice.
		if (openTimeStamp > 0) {
			lastSec = (System.currentTimeMillis() - openTimeStamp) / 1000;
			last_time += lastSec;
			openTimeStamp = 0;
		}
		
		try {
			// 计算最长使用时间
			if (StringHelper.isEmpty(max_usage)) {
				if (StringHelper.isNotEmpty(openTime)) {
					max_usage = openTime + "," + DateHelper.formatDate(new Date(), "HH:mm");
				}				
			} else {
				if (StringHelper.isNotEmpty(openTime)) {
					// 分解原值
					String[] spts = StringHelper.split(max_usage, ",");
					// 分到小时分钟
					String[] spt0 = StringHelper.split(spts[0], ":");
					// Example: a stored "09:10,09:40" gives 9*60+40 - (9*60+10) = 30 minutes; a
					// 2400 s session gives 2400/60 = 40 > 30, so max_usage becomes this session's
					// open and close times.
					String[] spt1 = StringHelper.split(spts[1], ":");
					// 原最长使用的分钟数
					int oldLast = Integer.parseInt(spt1[0]) * 60 + Integer.parseInt(spt1[1]) - (Integer.parseInt(spt0[0]) * 60 + Integer.parseInt(spt0[1]));
					// 本次的分钟数是否大于最大值
					if (lastSec / 60 > oldLast) {
						max_usage = openTime + "," + DateHelper.formatDate(new Date(), "HH:mm");
					}
				}
			}
		} catch (Exception e) {
			// A malformed stored value is caught here so saveLog below still runs and the counters
			// are kept.
			Log.e("行为日志", "addClose - 最长使用时间短计算异常[" + e.getMessage() + "]");
		}
		
		// 保存到本地
		saveLog();
	}
	
	// 点击房源
	public void addClickHouse() {
		click_house++;
	}
	// 好友邀请申请
	public void addFriendApply() {
		friend_apply++;
	}
	// 邀请申请统计
	public void addInvApply() {
		invite_apply++;
	}
	// 提交房源点评
	public void addCommSubmit() {
		comm_submit++;
	}
	// 点击房源点评
	public void addCommOpen() {
		comm_open++;
	}
}
