/*
 * Fills each row of an application list from a DataRow, in one of two modes fixed at construction:
 * received (isRecive true) or sent. getView reuses rows through a ViewHolder kept in the view's
 * tag. It then writes the type, a relative creation time, the price, an HTML summary, the face
 * image, a status label and a new-message marker. The list is held by reference, so callers change
 * it in place and then call notifyDataSetChanged.
 */
package com.torvarex.genredohouse.activity.todo;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvarex.genredohouse.PushMessagesManager;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.network.ImageHttpHelper;

import java.util.List;

public class OrderApplyItemAdapter extends BaseAdapter{
	/**
	 * Same list object the owning fragment fills; each element is cast to DataRow in getView.
	 */
	List dataList;
	private Context context;
	/**
	 * 是否是接收
	 */
	private boolean isRecive=false;
	private LayoutInflater inflater;
	public OrderApplyItemAdapter(Context mContext, List datas,boolean isRecive) {
		dataList = datas;
		context = mContext;
		// Chooses which side's face and name are shown, the price title, and which push-message
		// key is checked.
		this.isRecive = isRecive;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int index) {
		return dataList.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so an id refers to a place in the list, not to an
		// application.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row is inflated and its child views are looked up once and cached in the tag; a
		// recycled row reuses the cached holder.
		if (convertView == null) { 
			convertView = inflater.inflate(R.layout.fragment_apply_list_item, null);
			holder = new ViewHolder(); 
			holder.face = ((ImageView) convertView.findViewById(R.id.apply_item_face));
			holder.typeText = ((TextView) convertView
					.findViewById(R.id.apply_item_type));
			holder.priceText = ((TextView) convertView
					.findViewById(R.id.apply_item_price));
			holder.bzText = ((TextView) convertView
					.findViewById(R.id.apply_item_bz));
			holder.createText = ((TextView) convertView
					.findViewById(R.id.apply_item_create_date));
			holder.stateText = ((TextView) convertView
					.findViewById(R.id.apply_item_btn));
			holder.notice = ((TextView) convertView
					.findViewById(R.id.apply_item_mark));
			holder.priceTitleText = ((TextView) convertView
					.findViewById(R.id.apply_item_price_type));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try{
			DataRow temp = (DataRow) dataList.get(index);
			String typeStr;
			// Any type other than "1" is shown as exchange, including a missing value.
			if ("1".equals(temp.getString("type"))) { // 做客
				typeStr="旅行做客";
			} else { //交换居住
				typeStr="交换居住";
			}
			holder.typeText.setText(typeStr);
			String createDateStr = temp.getString("create_date");
			holder.createText.setText(DateHelper.friendly_time(createDateStr));
			String priStr = temp.getString("price");
			holder.priceText.setText(priStr+"串");

			String bzStr = temp.getString("bz");
			String face_url;

			if(isRecive)
			{
				face_url = temp.getString("user_face");
				// The received text names the applicant and the sent text names the host; both end
				// with the row's own bz text as the remark, and the result is rendered as HTML
				// further down.
				bzStr="&nbsp;&nbsp;&nbsp;&nbsp; <font color='#ffa000'>"+temp.getString("user_name")+"</font>申请"+typeStr+"，人数："
						+ temp.getString("person") +",<br>"
						+ "时间：" + temp.getString("start_date") + "到达~"+ temp.getString("end_date") +"离开。<br>备注："+bzStr;
				holder.priceTitleText.setText("对方支付：");
			}else{
				face_url = temp.getString("target_face");
				bzStr="&nbsp;&nbsp;&nbsp;&nbsp; 申请去<font color='#ffa000'>"+temp.getString("target_name")+"</font>家"+typeStr+"，人数："
						+ temp.getString("person") +",<br>"
						+ "时间：" + temp.getString("start_date") + "到达~"+ temp.getString("end_date") +"离开。<br>备注："+bzStr;

				holder.priceTitleText.setText("需要支付：");
			}

			// 用户头像
			ImageHttpHelper.getInstance().setFaceImg( face_url,holder.face);

			holder.bzText.setText(Html.fromHtml(bzStr));
			int bzjNeed = temp.getInt("bzj_need");
			int userBzj = temp.getInt("user_bzj");
			int targetBzj = temp.getInt("target_bzj");
			String bzjStr="";
			String stateStr = temp.getString("status");
			// For approved rows the deposit check picks the label. For example, type "2" with
			// bzj_need 100, user_bzj 100 and target_bzj 50 fails the second test and shows the
			// waiting-for-deposit text. Type "1" with the same numbers shows the normal status,
			// because only the user's deposit counts.
			if("2".equals(stateStr))//审核通过
			{
				if(userBzj >= bzjNeed ){
					bzjStr="";
				}else{
					bzjStr="等待缴纳保证金";
				}
				//交换居住
				if(!"1".equals(temp.getString("type"))){
					if( userBzj >= bzjNeed && targetBzj >= bzjNeed){
						bzjStr="";
					}else{
						bzjStr="等待缴纳保证金";
					}
				}
			}

			// An empty bzjStr means no deposit is outstanding, which is the case for every status
			// "1" row, so the configured status name is shown.
			if("1".equals(stateStr)||"2".equals(stateStr)) //待审核
			{
				holder.stateText.setTextColor(context.getResources().getColor(R.color.color_txt3));
				if(StringHelper.isEmpty(bzjStr)){
					holder.stateText.setText(Configuration.getOrderApplyState(stateStr));
				}else{
					holder.stateText.setText(bzjStr);
				}
			}else if("10".equals(stateStr))//完成的
			{
				holder.stateText.setTextColor(context.getResources().getColor(R.color.color_txt2));
				holder.stateText.setText(Configuration.getOrderApplyState(stateStr));
			}else if("98".equals(stateStr)||"99".equals(stateStr)){//取消申请，拒绝申请
				holder.stateText.setTextColor(context.getResources().getColor(R.color.color_txt2));
				holder.stateText.setText(Configuration.getOrderApplyState(stateStr));
			}
			String apply_id = temp.getString("apply_id");
			// Key "2" for received and "3" for sent must match the keys the fragments clear on
			// click, or the marker stays visible.
			if(PushMessagesManager.getInstance().haveStringMessage(isRecive?"2":"3", apply_id)){
				holder.notice.setVisibility(View.VISIBLE);
			}else{
				holder.notice.setVisibility(View.INVISIBLE);
			}
		}catch(Exception e){
			// A failure on any field is logged here; fields set before it keep their values and
			// the row is still returned.
			Log.e("申请列表", e.getMessage());
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView face;
		TextView typeText;
		TextView priceText;
		TextView bzText;
		TextView createText;
		TextView stateText;
		TextView notice;
		TextView priceTitleText;
	}

}
