/*
 * Shows a swipeable pager of images in one of two modes, chosen from the launching intent. A
 * comma-separated img_url extra is turned into rows locally; otherwise a house_id extra triggers
 * request 10005, whose result rows are appended. The activity and its ImgAdapter share one
 * dataList, so each change is followed by notifyDataSetChanged and a page counter update. In house
 * mode, initAdmin may show a delete button that sends request 30002 for the current image and
 * removes it from the list on success. beginWait and endWait wrap each request in a progress
 * dialog.
 */
package com.torvarex.genredohouse.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.network.HttpJsonReq;
import com.torvarex.genredohouse.network.ImageHttpHelper;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.network.RetJsonHandler;
import com.torvarex.genredohouse.view.AlbumViewPager;
import com.torvarex.genredohouse.view.MatrixImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageListAct extends Activity {

	private AlbumViewPager page;
	private TextView pageText;
	private Button delBtn;
	private ImgAdapter adap;
	private boolean isHouseImg = false;
	private ProgressDialog pd;
	/**
	 * Shared by reference with the adapter. Rows carry img_url and, in house mode, the img_id and
	 * user_id fields that the delete request reads.
	 */
	private List<DataRow> dataList = new ArrayList<DataRow>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_list);

		// Must run first, since the branches below use adap and pageText, which it sets up.
		initView();
		String img_url = this.getIntent().getStringExtra("img_url");
		if (!StringHelper.isEmpty(img_url)) {
			String[] item = img_url.split(",");
			for (int i = 0; i < item.length; i++) {
				// Skips blank pieces, so a,,b or a trailing comma yields only the non-empty
				// images.
				if (StringHelper.isEmpty(item[i])) {
					continue;
				}
				DataRow d = new DataRow();
				d.set("img_url", item[i]);
				dataList.add(d);
			}
			adap.notifyDataSetChanged();
			pageText.setText("1/" + dataList.size());
			isHouseImg = false;
		} else {
			String houseId = this.getIntent().getStringExtra("house_id");
			if (StringHelper.isEmpty(houseId)) {
				// With neither extra given, the pager stays empty showing -/- and no delete button
				// is set up.
				return;
			}
			loadData(houseId);
			isHouseImg = true;
		}
		delBtn = (Button) findViewById(R.id.img_view_del);

		// initAdmin reads isHouseImg, so it has to follow the branch that sets it.
		initAdmin();
	}

	private void initView() {
		pageText = (TextView) findViewById(R.id.pageNumText);
		page = (AlbumViewPager) findViewById(R.id.activity_img_pager);
		adap = new ImgAdapter(this, dataList);
		page.setAdapter(adap);
		Button backBtn = (Button) findViewById(R.id.back_button);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();
			}
		});
		pageText.setText("-/-");
		page.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				pageText.setText((position + 1) + "/" + dataList.size());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void initAdmin() {
		if (isHouseImg) {
			String uid = LocalHelper.share().user.getData().user_id;
			if (StringHelper.isNotEmpty(uid) && Integer.parseInt(uid) < 10) {
				delBtn.setVisibility(View.VISIBLE);
				delBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int curIndex = page.getCurrentItem();
						// Guards against an empty list or a stale index before the current row is
						// read.
						if (dataList.size() > curIndex) {
							DataRow imgTemp = dataList.get(curIndex);
							beginWait("开始删除图片");
							DataRow param = new DataRow();
							param.set("user_id", LocalHelper.share().user.user_id);
							param.set("sec", LocalHelper.share().user.sec);
							param.set("img_id", imgTemp.getString("img_id"));
							param.set("target_user_id", imgTemp.getString("user_id"));
							HttpJsonReq.doRequest("30002", param, new RetJsonHandler() {
								@Override
								public void doFail(int flag, String msg) {
									endWait();
									Toast.makeText(ImageListAct.this, "删除图片失败[" + flag + ":" + msg + "]", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void doDataBack(RetData data) {
									if (data.isSuccess()) {
										Toast.makeText(ImageListAct.this, "删除图片成功", Toast.LENGTH_SHORT).show();
										// The deleted image leaves the pager, and the counter follows.
										dataList.remove(imgTemp);
										adap.notifyDataSetChanged();
										pageText.setText(dataList.isEmpty() ? "-/-" : (page.getCurrentItem() + 1) + "/" + dataList.size());
									} else {
										Toast.makeText(ImageListAct.this, "加载图片失败[" + data.getErrInfo() + "]", Toast.LENGTH_SHORT).show();
									}
									endWait();
								}
							});
						}
					}
				});
			}
		}
	}

	public void loadData(String house_id) {
		beginWait("开始加载图片");
		DataRow param = new DataRow();
		param.set("house_id", house_id);
		HttpJsonReq.doRequest("10005", param, new RetJsonHandler() {
			@Override
			public void doFail(int flag, String msg) {
				endWait();
				Toast.makeText(ImageListAct.this, "加载图片失败[" + flag + ":" + msg + "]", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void doDataBack(RetData data) {
				if (data.isSuccess()) {
					// Appends the returned rows to the list the adapter shares, then redraws the
					// pages.
					dataList.addAll(data.getData());
					adap.notifyDataSetChanged();
					pageText.setText("1/" + dataList.size());
				} else {
					Toast.makeText(ImageListAct.this, "加载图片失败[" + data.getErrInfo() + "]", Toast.LENGTH_SHORT).show();
				}
				endWait();
			}
		});
	}

	public class ImgAdapter extends PagerAdapter {
		private List<DataRow> imgList;
		private Context context;

		public ImgAdapter(Context cx, List<DataRow> datas) {
			// The image views this adapter creates are built on the application context.
			context = cx.getApplicationContext();
			imgList = datas;
		}

		@Override
		public int getCount() {
			return imgList.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages are rebuilt after a delete, so none keeps a removed image.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a fresh MatrixImageView, wired to the pager through
			// setOnMovingListener.
			MatrixImageView iv = new MatrixImageView(context, null);
			iv.setOnMovingListener(page);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			iv.setLayoutParams(params);
			// A failed lookup or load is only logged, so the view is still added and returned as
			// an empty page.
			try {
				DataRow imgData = imgList.get(position);
				ImageHttpHelper.getInstance().setNetImg(imgData.getString("img_url"), iv, 0.0F);
			} catch (Exception e) {
				Log.e("imgPage", e.getMessage());
			}
			((ViewPager) container).addView(iv, 0);
			// The view itself is the page key, which isViewFromObject compares by identity and
			// destroyItem removes.
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	public void beginWait(String msg) {
		// Each call replaces pd, so endWait dismisses only the most recent dialog.
		pd = ProgressDialog.show(this, "提示", msg);
	}

	public void endWait() {
		if (pd != null) {
			pd.dismiss();
		}
	}
}
