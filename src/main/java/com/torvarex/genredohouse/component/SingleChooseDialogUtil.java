/*
 * Shows a single-choice dialog listing string options, each with an optional description, and
 * marks the initially chosen option. All the shorter constructors funnel into the six-argument
 * one, passing null for an absent description list or delegate. A row tap hands the option to the
 * delegate, copies it into the target TextView and closes the dialog.
 */
package com.torvarex.genredohouse.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.R;

import java.util.List;

// 自定义单选对话框工具类
public class SingleChooseDialogUtil {

	// 父级
	private Activity parent;
	private String titleStr = "请选择";
	private String defaultChoose;
	private List<String> chooseOptions;
	private List<String> chooseOptionsDesc;
	/**
	 * May be null; a tap then only fills inputText.
	 */
	private SingleChooseDelegate delegate;
	private AlertDialog ad;
	private TextView chooseTitle;
	TextView inputText;
	private ChooseAdapter adapter;
	private ListView listView;
	
	public SingleChooseDialogUtil(Activity act, String initChoose, List<String> arr, String title_str ){
		this(act, initChoose, arr, null, title_str, null);
	}
	
	public SingleChooseDialogUtil(Activity act, String initChoose, List<String> arr, List<String> descs, String title_str){
		this(act, initChoose, arr, descs, title_str, null);
	}

	public SingleChooseDialogUtil(Activity act, String initChoose, List<String> arr, String title_str, SingleChooseDelegate del){
		this(act, initChoose, arr, null, title_str, del);
	}
	public SingleChooseDialogUtil(Activity act, String initChoose, List<String> arr, List<String> descs, String title_str, SingleChooseDelegate del){
		this.parent = act;
		this.defaultChoose = initChoose;
		this.chooseOptions = arr;
		this.titleStr = title_str;
		this.delegate = del;
		this.chooseOptionsDesc = descs;
	}
	
	public AlertDialog showDialog(TextView inputT)
	{
		inputText = inputT;
		LinearLayout layout = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.component_single_choose, null);
		chooseTitle = (TextView)layout.findViewById(R.id.comp_single_choose_title);
		chooseTitle.setText(titleStr);
		listView = (ListView)layout.findViewById(R.id.comp_single_choose_listview);
		adapter = new ChooseAdapter(parent, chooseOptions);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				if (chooseOptions.size() > index){
					String option = chooseOptions.get(index);
					if (delegate != null){
						delegate.onClickOption(option);
					}
					// A null TextView is allowed; the tap then reaches only the delegate.
					if (inputText != null) {
						inputText.setText(option);
					}
					ad.dismiss();
				}
			}
		});
		
		ad = new AlertDialog.Builder(parent).create();
		ad.show();
		// setContentView must follow show(), since AlertDialog sets up its own layout when shown
		// and would replace earlier content.
		ad.setContentView(layout);
		return ad;
	}
	
	static class ViewHolder {
		TextView txt;
		TextView img;
		TextView desc;
	}

	public class ChooseAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List dataList;

		public ChooseAdapter(Context context, List datas) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.dataList = datas;
		}

		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.component_single_choose_item, null);
				holder = new ViewHolder();
				holder.txt = (TextView) convertView.findViewById(R.id.comp_single_choose_item_txt);
				holder.img = (TextView) convertView.findViewById(R.id.comp_single_choose_item_img);
				holder.desc = (TextView) convertView.findViewById(R.id.comp_single_choose_item_desc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String thisStr = dataList.get(position).toString();
			holder.txt.setText(thisStr);
			// Hidden first because rows are recycled, and a reused row could otherwise keep the
			// previous row's description.
			holder.desc.setVisibility(View.GONE);
			// Descriptions pair with options by index: with three options and two descriptions,
			// the third row shows none.
			if (chooseOptionsDesc != null && chooseOptionsDesc.size() > position){
				String descStr = chooseOptionsDesc.get(position);
				holder.desc.setText(descStr);
				holder.desc.setVisibility(View.VISIBLE);
			}
			// defaultChoose must be non-null here or this throws. It is set only in the
			// constructor, so the mark always shows the initial choice, not a tapped one.
			if (defaultChoose.equals(thisStr)){
				holder.img.setText("选中");
			} else {
				holder.img.setText("");
			}
			return convertView;
		}
	}
}
