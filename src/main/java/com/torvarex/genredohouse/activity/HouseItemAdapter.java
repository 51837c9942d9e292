/*
 * Binds each house listing row (a DataRow) to a recycled list item view. getView inflates the row
 * layout once, caches its child views in a ViewHolder kept as the view's tag, and on every call
 * resets all shown fields from the row at that position, because a recycled view still shows the
 * previous row. Display values come from the row's string and int fields. The heart image depends
 * on LocalHelper.alreadyConcern, and ImageHttpHelper loads the face and house images.
 */
package com.torvarex.genredohouse.activity;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.network.ImageHttpHelper;

import java.util.List;

public class HouseItemAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Held by reference, not copied. Items must be DataRow because getView casts them, and changes
	 * only appear after notifyDataSetChanged.
	 */
	private List dataList;
	private Context context;

	public HouseItemAdapter(Context context, List datas) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		dataList = datas;
	}

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The view is inflated without a parent, so the row's root layout params are not
			// applied. The holder lookups below run only for new views.
			convertView = inflater.inflate(R.layout.activity_recommend_item, null);
			holder = new ViewHolder();
			holder.city = (TextView) convertView.findViewById(R.id.recommend_city);
			holder.address = (TextView) convertView.findViewById(R.id.recommend_address);
			holder.priceTag = (TextView) convertView.findViewById(R.id.recommend_housetag);
			holder.want = (TextView) convertView.findViewById(R.id.recommend_userwant);
			holder.love_img = (ImageView) convertView.findViewById(R.id.recommend_love_img);
			holder.love_count = (TextView) convertView.findViewById(R.id.recommend_love_count);
			holder.name = (TextView) convertView.findViewById(R.id.recommend_username);
			holder.sex = (ImageView) convertView.findViewById(R.id.recommend_usersex);
			holder.img = (ImageView) convertView.findViewById(R.id.recommend_houseimg);
			holder.face = (ImageView) convertView.findViewById(R.id.recommend_userface);
			holder.keyLayout = (LinearLayout) convertView.findViewById(R.id.recommend_family_keyword_layout);
			holder.userState = (TextView) convertView.findViewById(R.id.recommend_userstate);
			holder.commText = (TextView) convertView.findViewById(R.id.recommend_comm);
			holder.validateText = (ImageView) convertView.findViewById(R.id.recommend_user_validate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DataRow temp = (DataRow) dataList.get(position);
		String sex = temp.getString("user_sex");
		if ("男".equals(sex)) {
			holder.sex.setImageResource(R.drawable.body_boy);
		} else {
			holder.sex.setImageResource(R.drawable.body_girl);
		}
		// The height is 9/16 of the screen width with integer division, e.g. a width of 1080 gives
		// 1080*9/16 = 607.
		LayoutParams params = new LayoutParams(DeviceHelper.ScreenWidth, DeviceHelper.ScreenWidth * 9 / 16);
		holder.img.setLayoutParams(params);

		// 城市
		holder.city.setText(temp.getString("city"));
		// 位置
		String addrTemp = temp.getString("location");
		// Keeps only the text from the last | onward. A location of A|B|C becomes |C and is shown
		// as area + " - C". With no |, or a single one at index 0, only the area is shown.
		if (addrTemp.lastIndexOf("|") > 0) {
			addrTemp = addrTemp.substring(addrTemp.lastIndexOf("|"));
		} else {
			addrTemp = "";
		}
		holder.address.setText(temp.getString("area") + addrTemp.replace("|", " - "));

		// 标价
		String houseMakeup = temp.getString("house_makeup");
		int pri = temp.getInt("price");
		if (StringHelper.isEmpty(houseMakeup)) {
		}

		holder.priceTag.setText(pri + "串/天");

		// 用户状态
		String userState = temp.getString("owner_state");
		if (StringHelper.isEmpty(userState)) {
			userState = "状态保密";
		}
		holder.userState.setText(userState);
		// 想去
		String wish = temp.getString("wish");
		if (StringHelper.isEmpty(wish)) {
			wish = "保密";
		}
		// When LocalHelper's enum data treats the owner state as traffic, addr_want is shown
		// instead of wish. Text up to the first 省 is dropped and the city name is removed, e.g.
		// 广东省深圳市南山 with city 深圳市 gives 南山. A 省 at index 0, or none at all, leaves the text whole.
		if (LocalHelper.share().enumData.getData().isStateTraffic(userState)) {
			String tempAddr = temp.getString("addr_want");
			if (tempAddr.indexOf("省") > 0) {
				tempAddr = tempAddr.substring(tempAddr.indexOf("省") + 1);
				tempAddr = tempAddr.replace(temp.getString("city"), "");
			}
			holder.want.setText(Html.fromHtml("<font color='#ffa000'>想去：</font>" + tempAddr));
		} else {
			// Commas become three non-breaking spaces, which Html.fromHtml renders as gaps, and
			// every 市 is removed.
			holder.want.setText(Html.fromHtml("<font color='#ffa000'>想去：</font>" + wish.replace(",", "&nbsp;&nbsp;&nbsp;").replace("市", "")));
		}

		holder.name.setText(temp.getString("user_name"));

		// 心
		if (LocalHelper.share().alreadyConcern(temp.getString("user_id"))) {
			holder.love_img.setImageResource(R.drawable.body_like_off);
		} else {
			holder.love_img.setImageResource(R.drawable.body_like_on);
		}
		holder.love_count.setText(temp.getInt("concern") + "");
		holder.commText.setText(temp.getInt("comm") + "评");
		String imgUrl = temp.getString("house_img");
		String faceUrl = temp.getString("face");
		ImageHttpHelper.getInstance().setFaceImg(faceUrl, holder.face);
		ImageHttpHelper.getInstance().setNetImg(imgUrl, holder.img);
		
		if ("1".equals(temp.getString("validate_user"))) {
			holder.validateText.setVisibility(View.VISIBLE);
		} else {
			holder.validateText.setVisibility(View.GONE);
		}

		// 添加关键字
		holder.keyLayout.removeAllViews();
		String[] keys = StringHelper.split(temp.getString("family_keyword"), ",");
		// At most four chips are added. The fourth is replaced by 更多... and the loop then stops,
		// so a,b,c,d,e shows a, b, c, 更多....
		for (int i = 0; i < keys.length; i++) {
			if (i == 3) {
				keys[i] = "更多...";
			}
			TextView tempKey = new TextView(context);
			tempKey.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			tempKey.setText(keys[i]);
			tempKey.setBackgroundResource(R.drawable.body_btn1);
			tempKey.setTextColor(context.getResources().getColor(R.color.white_text));
			tempKey.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			tempKey.setGravity(Gravity.CENTER);
			tempKey.setPadding(3, 3, 3, 3);
			holder.keyLayout.addView(tempKey);
			if (i == 3) {
				break;
			}
		}

		return convertView;
	}

	/**
	 * Caches the child views found once per inflated row, so getView skips findViewById on
	 * recycled rows.
	 */
	static class ViewHolder {
		TextView city, address, priceTag, want, love_count, name, commText, userState;
		ImageView love_img, sex, img, face, validateText;

		LinearLayout keyLayout;
	}
}
