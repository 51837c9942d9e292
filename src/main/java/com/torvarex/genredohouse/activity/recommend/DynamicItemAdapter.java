/*
 * Binds each DataRow of a shared list to a recycled row showing a sex icon, nickname, text,
 * friendly time, comment count, avatar and images. Row views are inflated once and their child
 * views are cached in a ViewHolder stored as the tag, so every bind must reset the visibility,
 * content and listeners of reused views. The comma-separated img_list field becomes either one
 * full-width image or a grid of square thumbnails, three per row. Tapping the images opens the
 * image list screen, and tapping the avatar opens the detail screen with a DataRow holding only
 * user_id. The adapter keeps the caller's list, so the owner's changes show after
 * notifyDataSetChanged.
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
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.network.ImageHttpHelper;

import java.util.ArrayList;
import java.util.List;

public class DynamicItemAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private List dataList;
	private Activity parent;
	/**
	 * Number of thumbnails in each grid row.
	 */
	private static final int DYNAMIC_IMG_ONELINE=3;
	public DynamicItemAdapter(Activity context,List datas){
		parent=context;
		inflater=LayoutInflater.from(context);
		dataList=datas;
		
	}
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return dataList.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if( convertView==null ){
			// With a null parent, layout parameters on the row's root element in XML are not
			// applied.
			convertView=inflater.inflate(R.layout.activity_dynamic_item, null);
			holder=new ViewHolder();
			holder.name=(TextView)convertView.findViewById(R.id.dynamic_item_username);
			holder.content =(TextView)convertView.findViewById(R.id.dynamic_item_content);
			holder.time=(TextView)convertView.findViewById(R.id.dynamic_item_time);
			holder.comment =(TextView)convertView.findViewById(R.id.dynamic_item_comment);
			holder.sex=(ImageView) convertView.findViewById(R.id.dynamic_item_usersex);
			holder.img =(LinearLayout) convertView.findViewById(R.id.dynamic_item_image);
			holder.face =(ImageView)convertView.findViewById(R.id.dynamic_item_face);
			convertView.setTag(holder);

		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		DataRow temp=(DataRow)dataList.get(position);
		//设置性别标识
		String sex=temp.getString("sex");
		// Any other value, including a missing one, gets the body_girl icon.
		if( "男".equals(sex) ){
			holder.sex.setImageResource(R.drawable.body_boy);
		}else{
			holder.sex.setImageResource(R.drawable.body_girl);
		}
		//显示用户名
		holder.name.setText(temp.getString("nick_name"));
		//显示内容
		String msg=temp.getString("content");
		if( StringHelper.isEmpty(msg) ){
			holder.content.setVisibility(View.GONE);
		}else{
			holder.content.setVisibility(View.VISIBLE);
		}
		// The text is set even when the view is hidden, so a recycled row never keeps the previous
		// row's text.
		holder.content.setText(msg);
		holder.time.setText(DateHelper.friendly_time(temp.getString("create_date")));
		// The commentnum resource is a format pattern filled with comm_num, and the result is then
		// parsed as HTML.
		holder.comment.setText(Html.fromHtml(String.format(parent.getResources().getString(R.string.commentnum), temp.getString("comm_num"))));
		String imgUrl=temp.getString("img_list");
		
		String faceUrl=temp.getString("user_face");
		ImageHttpHelper.getInstance().setFaceImg(faceUrl, holder.face);
		// A new listener on each bind captures this row's user_id and replaces the one left by the
		// row this view showed before.
		holder.face.setOnClickListener(new FaceOnClick(temp.getString("user_id")));
		if( StringHelper.isEmpty(imgUrl) ){
			// When hidden, old images stay on the layout unseen; showDynamicImages clears them
			// before the layout is next shown.
			holder.img.setVisibility(View.GONE);
		}else{
			holder.img.setVisibility(View.VISIBLE);
			showDynamicImages(imgUrl,holder.img);
			holder.img.setOnClickListener(new ImageOnClick(imgUrl));
		}
		return convertView;
	}
	//刷新图片信息
	private void showDynamicImages(String url,LinearLayout imgLayout ){
		if( StringHelper.isEmpty(url) ) return;
		// Example: "a,b,c,d" gives 4 items, while a single URL with no comma takes the full-width
		// branch below.
		String [] item=url.split(",");
		List<LinearLayout> layoutList=new ArrayList<LinearLayout>();
		// Removes the images of the row this recycled view last showed.
		imgLayout.removeAllViews();
		if( item.length ==1 ){
			ImageView img=new ImageView(parent); 
			LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			img.setLayoutParams(layout);
			// A lone image keeps its aspect ratio through adjustViewBounds and is capped at 300
			// dip high.
			img.setMaxHeight(DeviceHelper.dip2px(300));
			img.setAdjustViewBounds(true);
			ImageHttpHelper.getInstance().setNetImg(url, img);
			imgLayout.addView(img); 
		}else{
			// Each thumbnail is a square a third of (screen width minus 80) px wide. On a 1080 px
			// screen that is 333 px, plus a 5 px margin on each side.
			int width=(DeviceHelper.ScreenWidth-80)/DYNAMIC_IMG_ONELINE;
			
			for(int i=0;i<item.length;i++){
				// Example: with 5 items, i=0 starts row 0 (items 0–2) and i=3 starts row 1 (items
				// 3–4); i / 3 selects the row.
				if( i % DYNAMIC_IMG_ONELINE==0 ){
					LinearLayout l=new LinearLayout(parent);
					l.setOrientation(LinearLayout.HORIZONTAL);
					layoutList.add(l);
				}
				layoutList.get(i / DYNAMIC_IMG_ONELINE).addView(newImageView(item[i],width,width));
			}
			for(LinearLayout l : layoutList  ){
				imgLayout.addView(l); 
			}
		}
	}
	//加载图片
	private ImageView newImageView(String url,int w,int h){
		if( url==null ) return null;
		ImageView img=new ImageView(parent); 
		LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(w,h);
		layout.setMargins(5,5,5,5);
		img.setLayoutParams(layout);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageHttpHelper.getInstance().setNetImg(url,img,0.3f); 
		return img;
	}
	class ImageOnClick implements  View.OnClickListener{
		String url ="";
		public ImageOnClick(String u){
			url=u;
		}
		@Override
		public void onClick(View arg0) {
			// url is the whole comma-separated list, passed unchanged under "img_url".
			if( !StringHelper.isEmpty(url) ){
				Intent intent = new Intent();
				intent.setClass(parent, ImageListAct.class);  
				intent.putExtra("img_url", url);
				parent.startActivity(intent); 
			}
		}

	}
	class FaceOnClick implements  View.OnClickListener{
		String user_id="";
		public FaceOnClick(String u){
			user_id=u;
		}
		@Override
		public void onClick(View arg0) {
			if( !StringHelper.isEmpty(user_id) ){
				// The detail screen gets a row that holds only user_id, under the same "data" key
				// that DynamicFragment uses for its detail intent.
				DataRow thisData=new DataRow();
				thisData.set("user_id", user_id);
				Intent itt=new Intent(parent,HouseDetailActivity.class);
				Bundle bundle = new Bundle();  
				bundle.putSerializable("data", thisData);  
				itt.putExtras(bundle);
				parent.startActivity(itt); 
				parent.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

			}
		}

	}
	/**
	 * Child views of one row, found once at inflation and reused through the row's tag.
	 */
	static class ViewHolder{ 
		TextView name; //用户名称
		TextView content;//信息
		TextView time;//时间
		TextView comment;//评论
		ImageView sex;//性别图片
		LinearLayout img;//描述图片
		ImageView face;//用户头像
	}
}
