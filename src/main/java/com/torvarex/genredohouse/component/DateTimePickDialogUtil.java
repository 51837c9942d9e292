/*
 * Shows a date-only picker in an AlertDialog and writes the chosen value, formatted yyyy-MM-dd,
 * into a caller's TextView. dateTimePicKDialog builds the views and seeds the picker from the
 * initial string or today; onDateChanged keeps dateTime and the title in step with the picker. OK
 * writes dateTime and notifies the optional delegate, while Cancel restores the initial text or a
 * configured empty value. setCancelReturn uses cancelBtn, which exists only after
 * dateTimePicKDialog has run, so it must be called afterwards.
 */
package com.torvarex.genredohouse.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.StringHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 提供Dialog形式显示的datetimepick
 * 
 * @ClassName: DateTimePickDialogUtil
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener {
	private DatePicker datePicker;
	private AlertDialog ad;
	private Activity activity;
	private String initDateTime;
	
	TextView titleView;
	TextView okBtn;
	TextView cancelBtn;
	
	private String dateTime;
	
	private String emptyTime;
	
	// 选择完成后委托
	private DateTimePickDelegate delegate;

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this(activity, initDateTime, null);
	}
	public DateTimePickDialogUtil(Activity activity, String initDateTime, DateTimePickDelegate dele) {
		this.activity = activity;
		this.initDateTime = initDateTime;
		this.delegate = dele;
	}
	
	/**
	 * 设置取消时的空数据清除文本的显示效果
	 * @param emptyValue 空数据时的取值
	 * @param cancelTitle 空数据时显示的提示文本
	 */
	public void setCancelReturn(String emptyValue, String cancelTitle) {
		emptyTime = emptyValue;
		cancelBtn.setText(cancelTitle);
	}
	
	public void init(DatePicker datePicker) {
		Calendar calendar = Calendar.getInstance();
		// A null or empty start value falls back to today and is normalised to "", which Cancel
		// later writes back.
		if (initDateTime != null && !"".equals(initDateTime)) {
			calendar = getCalendarByInintData(initDateTime);
		} else {
			initDateTime = "";
		}

		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				this);
	}

	public AlertDialog dateTimePicKDialog(final TextView inputDate) {

		LinearLayout dateTimeLayout = (LinearLayout) activity.getLayoutInflater()
				.inflate(R.layout.component_datepicker, null);
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.comp_date_picker);
		titleView = (TextView)dateTimeLayout.findViewById(R.id.comp_date_picker_title);
		okBtn = (TextView)dateTimeLayout.findViewById(R.id.comp_date_picker_ok);
		cancelBtn = (TextView)dateTimeLayout.findViewById(R.id.comp_date_picker_cancel);
		init(datePicker);

		// 完成的时候处理
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dateTime is already filled by the manual onDateChanged call at the end of
				// dateTimePicKDialog, so OK never writes an unset value.
				inputDate.setText(dateTime);
				if (delegate != null) {
					delegate.onChooseDateOption(dateTime);
				}
				ad.dismiss();
			}
		});
		// 取消的时候处理
		cancelBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// emptyTime, set through setCancelReturn, takes precedence; without it Cancel
				// restores the starting text.
				if (StringHelper.isEmpty(emptyTime)) {
					inputDate.setText(initDateTime);
				} else {
					inputDate.setText(emptyTime);
				}
				ad.dismiss();
			}
		});		
		
		ad = new AlertDialog.Builder(activity).create();
		ad.show();
		ad.setContentView(dateTimeLayout);
		// The listener fires only on picker changes, so it is called once by hand to fill dateTime
		// and the title with the initial date; its arguments are ignored.
		onDateChanged(null, 0, 0, 0);
		return ad;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Values are read from the picker, not the parameters, which is what lets the manual call
		// pass null and zeros; month is zero-based in both DatePicker and Calendar, so it passes
		// through unchanged.
		calendar.set(datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDayOfMonth(), 0, 0);
		
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		 dateTime = sdf.format(calendar.getTime());
		 titleView.setText(dateTime);
	}

	/**
	 * 将yyyy-MM-dd格式的初始日期解析后赋值给calendar，解析失败时使用当前日期
	 * 
	 * @param initDateTime
	 *            初始日期时间值 字符串型
	 * @return Calendar
	 */
	private Calendar getCalendarByInintData(String initDateTime) {
		Calendar calendar = Calendar.getInstance();
		
		// An unparsable string, for which DateHelper gives null, falls back to the current date
		// instead of failing.
		Date curDate = DateHelper.parseString(initDateTime, "yyyy-MM-dd");
		if (curDate == null) {
			curDate = new Date();
		}
		// 赋值
		calendar.setTime(curDate);

		return calendar;
	}
}
