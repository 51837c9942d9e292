/*
 * Builds a multi-choice dialog over a list of string options, capped at maxChoose picks, and
 * writes the picks into a TextView. The constructor seeds chooseList from the initial choices, and
 * showDialog inflates the layout and wires the rows and buttons. Each row tap goes through
 * changeChoose, which toggles the pick, updates the count in the title and refreshes the rows. OK
 * writes getResult's comma-joined text into the TextView; cancel only closes the dialog.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvarex.genredohouse.R;

import java.util.ArrayList;
import java.util.List;

// 自定义多选的弹出窗口
public class MutiChooseDialogUtil {

	// 父级
	private Activity parent;
	private String titleStr = "请选择[多选]";
	private List<String> defaultChoose;
	private int maxChoose;
	private List<String> chooseOptions; // 所有待选项
	/**
	 * Current picks. The list lives on the instance, so picks toggled before a cancel are still
	 * there if showDialog is called again.
	 */
	private List<String> chooseList = new ArrayList<String>();
	private AlertDialog ad;
	private TextView chooseTitle;
	TextView okBtn;
	TextView cancelBtn;
	TextView inputText;
	private ChooseAdapter adapter;
	private ListView listView;
	
	public MutiChooseDialogUtil(Activity act, List<String> initChoose, List<String> arr, String title_str, int maxNum){
		this.parent = act;
		this.defaultChoose = initChoose;
		this.chooseOptions = arr;
		this.titleStr = title_str;
		this.maxChoose = maxNum;
		// Keeps only the initial choices that also appear in the options, in initChoose order; the
		// rest are dropped.
		for (int i = 0; i < defaultChoose.size(); i++){
			String temp = defaultChoose.get(i);
			if (chooseOptions.contains(temp)){
				chooseList.add(temp);
			}
		}
	}
	
	public AlertDialog showDialog(TextView inputT)
	{
		inputText = inputT;
		RelativeLayout layout = (RelativeLayout)parent.getLayoutInflater().inflate(R.layout.component_mult_choose, null);
		chooseTitle = (TextView)layout.findViewById(R.id.comp_mult_choose_title);
		// The title is titleStr plus the count, e.g. "Colors[已选 2/3]" for two picks against a cap
		// of three.
		chooseTitle.setText(titleStr + "[已选 " + chooseList.size() + "/" + maxChoose+ "]");
		okBtn = (TextView)layout.findViewById(R.id.comp_mult_ok);
		okBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String ret = getResult();
				inputText.setText(ret);
				ad.dismiss();
			}
		});
		cancelBtn = (TextView)layout.findViewById(R.id.comp_mult_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ad.dismiss();
			}
		});
		listView = (ListView)layout.findViewById(R.id.comp_mult_choose_listview);
		adapter = new ChooseAdapter(parent, chooseOptions);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				if (chooseOptions.size() > index){
					String temp = chooseOptions.get(index);
					changeChoose(temp);
				}
			}
		});
		ad = new AlertDialog.Builder(parent).create();
		ad.show();
		// setContentView comes after show() because AlertDialog installs its own layout when first
		// shown, which would replace any content set earlier.
		ad.setContentView(layout);
		return ad;
	}
	
	/**
	 * Toggles one option: a chosen one is removed, and an unchosen one is added only while fewer
	 * than maxChoose are picked. Example with maxChoose 2 and picks A, B: tapping C changes
	 * nothing, and tapping A leaves only B.
	 */
	private void changeChoose(String choose){
		boolean find = false;
		for (int i = 0; i < chooseList.size(); i++ ){
			if (chooseList.get(i).equals(choose)){
				chooseList.remove(chooseList.get(i));
				find = true;
				break;
			}
		}
		if (!find){
			// 最多只能选 maxChoose 项
			if (chooseList.size() < maxChoose ){
				chooseList.add(choose);
			}
		}
		chooseTitle.setText(titleStr + "[已选 " + chooseList.size() + "/" + maxChoose+ "]");
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Joins the picks in option-list order, not tap order. Options A, B, C with picks C then A
	 * give "A,C"; no picks give an empty string.
	 */
	private String getResult(){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < chooseOptions.size(); i++){
			String chooseTemp = chooseOptions.get(i);
			if (chooseList.contains(chooseTemp)){
				if (sb.length() > 0){
					sb.append(",").append(chooseTemp);
				} else {
					sb.append(chooseTemp);
				}
			}
		}
		return sb.toString();
	}
	
	static class ViewHolder {
		TextView txt;
		TextView img;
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
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String thisStr = dataList.get(position).toString();
			holder.txt.setText(thisStr);
			// Marks the row by testing its text against chooseList, so the mark follows each
			// changeChoose once notifyDataSetChanged runs.
			if (chooseList.contains(thisStr)){
				holder.img.setText("选中");
			} else {
				holder.img.setText("");
			}
			
			return convertView;
		}
	}
}
