/*
 * Hosts three child fragment pages in a ViewPager under a tab header. It keeps the selected tab
 * text, the dividers and the publish button's icon in step with the current page. Pages are in the
 * order recommend (0), requirement (1), dynamic (2), and both the tab click listeners and
 * onPageSelected map indices to this order. onCreateView must call initTextView before
 * initViewPager, because initViewPager calls showRecommend, which uses views found in
 * initTextView. The publish button sends users who are not logged in to the login screen;
 * otherwise it opens the editor for the current page.
 */
package com.torvarex.genredohouse.activity.recommend;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.discovery.MapActivity;
import com.torvarex.genredohouse.activity.user.HouseImageEditAct;
import com.torvarex.genredohouse.activity.user.LoginActivity;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.service.HouseInfoService;

import java.util.ArrayList;

public class RecommendFragment extends Fragment 
{
	private View view;
	private MainContentActivity mParentActivity;
	private Fragment mRecommendFragment;
	private Fragment mDynamicFragment;
	private Fragment mRequirementFragment;
	private TextView mTextViewDynamic;
	private TextView mTextViewRecommend;
	private TextView mTextViewReq;
	private View mDynamicDivider;
	private View mRecommendDivider;
	private View mReqDivider;
	/**
	 * Its order sets the page positions that MyOnClickListener and onPageSelected rely on.
	 */
	private ArrayList<Fragment> fragmentsList;
	private ViewPager mPager;

	private TextView mPublishDynamic;
	private Dialog mDialog;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParentActivity = (MainContentActivity) getActivity();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Closes a dialog still on screen when the fragment comes back to the foreground.
		if (mDialog != null && mDialog.isShowing())
		{
			mDialog.dismiss();
		}
	}

	/**
	 * Initialize TextView
	 */
	private void initTextView(View parentView)
	{
		mTextViewDynamic = (TextView) parentView.findViewById(R.id.tv_tab_1);
		mTextViewRecommend = (TextView) parentView.findViewById(R.id.tv_tab_2);
		mTextViewReq = (TextView) parentView.findViewById(R.id.tv_tab_0);

		mDynamicDivider = parentView.findViewById(R.id.tv_tab1_divider);
		mRecommendDivider = parentView.findViewById(R.id.tv_tab2_divider);
		mReqDivider = parentView.findViewById(R.id.tv_tab0_divider);

		// Tab ids do not follow page indices: tv_tab_1 goes to page 2, tv_tab_2 to page 0 and
		// tv_tab_0 to page 1.
		mTextViewDynamic.setOnClickListener(new MyOnClickListener(2));
		mTextViewRecommend.setOnClickListener(new MyOnClickListener(0));
		mTextViewReq.setOnClickListener(new MyOnClickListener(1));

		ImageView mapBtn =(ImageView) parentView.findViewById(R.id.recommend_search_map);
		mapBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent itent=new Intent(mParentActivity,MapActivity.class);
				startActivity(itent); 
				mParentActivity.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			}
		});
		mPublishDynamic =(TextView) parentView.findViewById(R.id.recommend_camera);
		mPublishDynamic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// mPager is read below, so this handler needs initViewPager to have run before any
				// click.
				if(!LocalHelper.share().isLogined()){ //如果未登录则跳转到登录界面
					Intent itt=new Intent(mParentActivity,LoginActivity.class);
					mParentActivity.startActivity(itt); 
					mParentActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					mParentActivity.showMsg("请先登录");
				}
				else {
					// Page 0 opens the house image editor directly. Pages 1 and 2 first blank the
					// stored last-publish image URL and text, then open their own editors.
					if( mPager.getCurrentItem()==0){
						Intent itt=new Intent(mParentActivity,HouseImageEditAct.class);
						mParentActivity.startActivity(itt); 
						mParentActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else if( mPager.getCurrentItem()==1 ){
						// Created with no delegate and used here only for saveToFile.
						HouseInfoService srv=new HouseInfoService(1,null);
						srv.saveToFile("key_last_dynamic_publish_img_url", "");
						srv.saveToFile("key_last_dynamic_publish_param_text", "");
						Intent itt=new Intent(mParentActivity,AddRequirementActivity.class);
						mParentActivity.startActivity(itt); 
						mParentActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}else{
						HouseInfoService srv=new HouseInfoService(1,null);
						srv.saveToFile("key_last_dynamic_publish_img_url", "");
						srv.saveToFile("key_last_dynamic_publish_param_text", "");
						Intent itt=new Intent(mParentActivity,AddDynamicActivity.class);
						mParentActivity.startActivity(itt); 
						mParentActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			}
		});
	}

	private void initViewPager(View parentView){
		mPager=(ViewPager)parentView.findViewById(R.id.pager);

		fragmentsList = new ArrayList<Fragment>();

		mRecommendFragment =new CopyOfRecommendFragment();
		mDynamicFragment = new DynamicFragment();
		mRequirementFragment =new ReqFragment();

		fragmentsList.add(mRecommendFragment);
		fragmentsList.add(mRequirementFragment);
		fragmentsList.add(mDynamicFragment);

		// The child fragment manager ties the pages to this fragment's lifecycle rather than the
		// activity's.
		mPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), fragmentsList));
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());


		// The pager already starts at page 0, so selecting it raises no page-change callback;
		// showRecommend sets the header directly.
		mPager.setCurrentItem(0);
		showRecommend();
	}


	private void showRecommend()
	{
		mTextViewRecommend.setSelected(true);
		mRecommendDivider.setVisibility(View.VISIBLE);

		mTextViewDynamic.setSelected(false);
		mDynamicDivider.setVisibility(View.INVISIBLE);
		mTextViewReq.setSelected(false);
		mReqDivider.setVisibility(View.INVISIBLE);
		// The recommend page uses the titlebar_xc icon, and the other two pages use
		// titlebar_photo.
		mPublishDynamic.setBackgroundResource(R.drawable.titlebar_xc);
	}

	private void showShare()
	{
		mTextViewRecommend.setSelected(false);
		mRecommendDivider.setVisibility(View.INVISIBLE);

		mTextViewDynamic.setSelected(true);
		mDynamicDivider.setVisibility(View.VISIBLE);
		mTextViewReq.setSelected(false);
		mReqDivider.setVisibility(View.INVISIBLE);
		mPublishDynamic.setBackgroundResource(R.drawable.titlebar_photo);
	}
	private void showRequirement()
	{
		mTextViewRecommend.setSelected(false);
		mRecommendDivider.setVisibility(View.INVISIBLE);

		mTextViewDynamic.setSelected(false);
		mDynamicDivider.setVisibility(View.INVISIBLE);
		mTextViewReq.setSelected(true);
		mReqDivider.setVisibility(View.VISIBLE);
		mPublishDynamic.setBackgroundResource(R.drawable.titlebar_photo);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.fragment_tab1, container, false);
		initTextView(view);
		initViewPager(view);
		return view;
	}

	/**
	 * A tab click only moves the pager; the header then updates through onPageSelected.
	 */
	public class MyOnClickListener implements View.OnClickListener
	{
		private int index = 0;

		public MyOnClickListener(int i)
		{
			index = i;
		}

		public void onClick(View v)
		{
			mPager.setCurrentItem(index);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
	{

		public void onPageScrollStateChanged(int arg0)
		{
		}

		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}

		/**
		 * Indices outside 0–2 fall to default and leave the header unchanged.
		 */
		public void onPageSelected(int arg0)
		{
			switch (arg0)
			{
			case 0:
				showRecommend();
				break;
			case 1:
				showRequirement();
				break;
			case 2:
				showShare();
				break;
			default:
				break;
			}
		}
	}
}
