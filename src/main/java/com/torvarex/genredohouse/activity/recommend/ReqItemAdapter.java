/*
 * Binds DataRow entries from a shared list to requirement item rows, reusing each row's child
 * views through a ViewHolder kept as the view's tag. Each bind sets the user, content, time,
 * comment count and face image, then builds a grid of square thumbnails from the comma-separated
 * img_list, three per line, and lets the type field choose the title and address label. Face and
 * image taps are handled by listener objects that capture the row's user id or image string and
 * open HouseDetailActivity or ImageListAct.
 */
package com.torvarex.genredohouse.activity.recommend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.HouseDetailActivity;
import com.torvarex.genredohouse.activity.ImageListAct;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DateHelper;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.network.ImageHttpHelper;

import java.util.ArrayList;
import java.util.List;

public class ReqItemAdapter extends BaseAdapter {
	private Activity parent;
	private LayoutInflater inflater;
	/**
	 * Same list object the fragment mutates, so count and items are read live on each call.
	 */
	private List dataList;
	/**
	 * Number of thumbnails placed on each horizontal line of the image grid.
	 */
	private static final int DYNAMIC_IMG_ONELINE = 3;

	public ReqItemAdapter(Activity context, List datas) {
		parent = context;
		inflater = LayoutInflater.from(context);
		dataList = datas;
	}

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int arg0) {
		return dataList.get(arg0);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Recycled views keep the previous row's state, so every field, listener and visibility is set
	 * again on each call.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_requirement_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.dynamic_item_username);
			holder.content = (TextView) convertView
					.findViewById(R.id.dynamic_item_content);
			holder.time = (TextView) convertView
					.findViewById(R.id.dynamic_item_time);
			holder.comment = (TextView) convertView
					.findViewById(R.id.dynamic_item_comment);
			holder.sex = (ImageView) convertView
					.findViewById(R.id.dynamic_item_usersex);
			holder.img = (LinearLayout) convertView
					.findViewById(R.id.dynamic_item_image);
			holder.face = (ImageView) convertView
					.findViewById(R.id.dynamic_item_face);
			holder.titleText = (TextView) convertView.findViewById(R.id.dynamic_item_title);
			holder.fromPlaceText = (TextView) convertView.findViewById(R.id.dynamic_item_from_place);
			holder.toPlaceTag = (TextView) convertView.findViewById(R.id.dynamic_item_to_place_tag);
			holder.toPlaceText = (TextView) convertView.findViewById(R.id.dynamic_item_to_place);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DataRow temp = (DataRow) dataList.get(position);
		
		String sex = temp.getString("sex");
		// Any value other than the male string, including null, gets the girl icon.
		if("男".equals(sex)){
			holder.sex.setImageResource(R.drawable.body_boy);
		}else{
			holder.sex.setImageResource(R.drawable.body_girl);
		}
		holder.name.setText(temp.getString("nick_name"));
		String msg = temp.getString("content");
		if(StringHelper.isEmpty(msg)){
			holder.content.setText("无");
		}else{
			holder.content.setText(msg);
		}
		holder.time.setText(DateHelper.friendly_time(temp.getString("create_date")));
		// 评论内容
		holder.comment.setText(Html.fromHtml(String.format(parent
				.getResources().getString(R.string.commentnum), temp
				.getString("comm_num"))));
		// 图片
		String imgUrl = temp.getString("img_list");
		String faceUrl = temp.getString("user_face");
		ImageHttpHelper.getInstance().setFaceImg(faceUrl,holder.face);
		// A new listener per bind, so a recycled row opens the user of the row now shown, not the
		// earlier one.
		holder.face.setOnClickListener(new FaceOnClick(temp.getString("user_id")));
		// Hiding the container keeps thumbnails from an earlier row out of a recycled view when
		// this row has no images.
		if(StringHelper.isEmpty(imgUrl)){
			holder.img.setVisibility(View.GONE);
		}else{
			holder.img.setVisibility(View.VISIBLE);
			showDynamicImages(imgUrl, holder.img);
			holder.img.setOnClickListener(new ImageOnClick(imgUrl));
		}
		String type = temp.getString("type");
		// Types "1", "2" and "3" take entries 0, 1 and 2 of this array, so it needs at least three
		// entries.
		String [] types = LocalHelper.share().enumData.getData().requirement_type_arr;
		String fromStr = temp.getString("from_place");
		String toStr = temp.getString("to_place");
		String city = temp.getString("city");
		if(StringHelper.isEmpty(fromStr)){
			fromStr = "未知";
		}
		if(StringHelper.isEmpty(toStr)){
			toStr = "---";
		}
		if(StringHelper.isEmpty(city)){
			city = "保密";
		}
		// Types 1 and 3 label the second place as destination, type 2 as house address; any other
		// type, including null, shows a fixed title, no origin and the city.
		if("1".equals(type)){
			holder.titleText.setText(types[0]);
			holder.fromPlaceText.setText(fromStr);
			holder.toPlaceTag.setText("目的地址");
			holder.toPlaceText.setText(toStr);
		}else if("2".equals(type)){
			holder.titleText.setText(types[1]);
			holder.fromPlaceText.setText(fromStr);
			holder.toPlaceTag.setText("房屋地址");
			holder.toPlaceText.setText(toStr);
		}else if("3".equals(type)){
			holder.titleText.setText(types[2]);
			holder.fromPlaceText.setText(fromStr);
			holder.toPlaceTag.setText("目的地址");
			holder.toPlaceText.setText(toStr);
		}else{//其他
			holder.titleText.setText("我有话说");
			holder.fromPlaceText.setText("");
			holder.toPlaceTag.setText("目的地址");
			holder.toPlaceText.setText("我在 "+city);
		}
		return convertView;
	}

	class FaceOnClick implements View.OnClickListener{
		/**
		 * Empty user id makes the tap do nothing; otherwise a DataRow holding only user_id is
		 * passed as "data".
		 */
		String user_id = "";
		public FaceOnClick(String u){
			user_id = u;
		}
		@Override
		public void onClick(View arg0) {
			if(!StringHelper.isEmpty(user_id)){
				DataRow thisData = new DataRow();
				thisData.set("user_id", user_id);
				Intent itt = new Intent(parent, HouseDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", thisData);
				itt.putExtras(bundle);
				parent.startActivity(itt);
				parent.overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		}
	}
	class ImageOnClick implements View.OnClickListener{
		String url = "";
		public ImageOnClick(String u){
			url = u;
		}
		@Override
		public void onClick(View arg0) {
			if(!StringHelper.isEmpty(url)){
				Intent intent = new Intent();
				intent.setClass(parent, ImageListAct.class);
				// The whole comma-separated string is passed on, not a single image.
				intent.putExtra("img_url", url);
				parent.startActivity(intent);
			}
		}
	}
	
	private void showDynamicImages(String url,LinearLayout imgLayout){
		if(!StringHelper.isEmpty(url)){
			String [] item = url.split(",");
			List<LinearLayout> layoutList = new ArrayList<LinearLayout>();
			imgLayout.removeAllViews();
			int width = (DeviceHelper.ScreenWidth-80)/DYNAMIC_IMG_ONELINE;
			for(int i=0;i<item.length;i++){
				if(i%DYNAMIC_IMG_ONELINE==0){
					LinearLayout l = new LinearLayout(parent);
					l.setOrientation(LinearLayout.HORIZONTAL);
					layoutList.add(l);
				}
				layoutList.get(i/DYNAMIC_IMG_ONELINE).addView(newImageView(item[i],width,width));
			}
			for(LinearLayout l : layoutList){
				imgLayout.addView(l);
			}
		}
	}
	private ImageView newImageView(String url,int width,int height){
		// split never yields null elements, so calls from showDynamicImages always get an
		// ImageView.
		if(url == null){
			return null;
		}
		
		ImageView img = new ImageView(this.parent);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width,height);
		// 5 px on each side, so three 333 px images take 1029 px of the 1080 px width.
		layout.setMargins(5, 5, 5, 5);
		img.setLayoutParams(layout);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageHttpHelper.getInstance().setNetImg(url,img,0.3f);  
		return img;
	}

	/**
	 * Caches the child lookups so findViewById runs only when a row view is first inflated.
	 */
	static class ViewHolder {
		TextView name;
		TextView content;
		TextView time;
		TextView comment;
		ImageView sex;
		ImageView face;
		LinearLayout img;
		TextView titleText;//标题
		TextView fromPlaceText;
		TextView toPlaceTag;//标签
		TextView toPlaceText;
	}

}
