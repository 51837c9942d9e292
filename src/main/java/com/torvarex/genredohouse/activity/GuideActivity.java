/*
 * Shows a three-page welcome guide. A ViewPager holds the pages, and an ImageSwitcher fades to the
 * background drawable that matches the selected page. On the last page a button and an extra title
 * become visible. Tapping the button stores the k_show_guide flag through LocalHelper, opens the
 * main screen if the user is logged in or the login screen if not, and then finishes this
 * activity.
 */
package com.torvarex.genredohouse.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.user.LoginActivity;
import com.torvarex.genredohouse.base.LocalHelper;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {

	private ViewPager mViewPage;
	private ImageSwitcher switcher;
	private TextView mBtn;
	private TextView mText=null;
	/**
	 * Holds one background drawable per page. The adapter also takes its page count from this
	 * array's length, so there are 3 pages.
	 */
	private int[] ids = new int[]{R.drawable.dao1,
			  R.drawable.dao2,R.drawable.dao3};
	
	/**
	 * Titles exist only for the first two pages. Any page index of at least titleArr.length gets a
	 * hidden ImageView instead, so the third page shows no text of its own.
	 */
	private String titleArr[]={"旅行做客","交换居住"};
	private String title2Arr[]={"原来，我也可以做房东","累了倦了，换一换"};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_guide);
		
		mViewPage = (ViewPager) findViewById(R.id.guide_pager);
		
		mBtn = (TextView) findViewById(R.id.guide_btn);
		// The button stays hidden until the last page is selected; see onPageSelected.
		mBtn.setVisibility(View.GONE);
		mBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LocalHelper.share().saveToFile("k_show_guide", "1");
				
				Intent intent = new Intent();
				
				if (LocalHelper.share().isLogined()) {
					 intent.setClass(GuideActivity.this, MainContentActivity.class);
					 startActivity(intent);  
				}else{
					intent.setClass(GuideActivity.this, LoginActivity.class);   
					startActivity(intent);   
					overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
				}
      			
     		    // finish runs in both branches, so pressing back from the next screen does not
     		    // return to the guide.
     		    finish();
			}
		});
		
		mText=(TextView)findViewById(R.id.guide_title3);
		mText.setVisibility(View.GONE);

		mViewPage.setAdapter(new GuidePagerAdapter());
		mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// getCount is ids.length, which is 3, so position is always 0, 1 or 2 and num ends
				// up equal to position.
				int num = -1;
				switch (position) {
				case 0:
					num = 0;
					break;
				case 1:
					num = 1;
					break;
				case 2:
					num = 2;
					break;

				}
				 switcher.setImageResource(ids[num]);
				 
				 // Only the third page (num 2) shows the button and the extra title. Swiping back
				 // to page 0 or 1 hides them again.
				 if (num==2) {
	                	mBtn.setVisibility(View.VISIBLE);
	                	 mText.setVisibility(View.VISIBLE);
				 }else {
					 mBtn.setVisibility(View.GONE);
					 mText.setVisibility(View.GONE);
				 }
				 
			} 
		});

		 // The switcher is assigned after the page listener is attached. The listener reads it
		 // only when the user selects a page, which happens after onCreate has finished.
		 switcher = (ImageSwitcher) findViewById(R.id.guide_image_switcher);
		 switcher.setFactory(new SwitchImageFactory()); // 指定视图工厂
		 switcher.setInAnimation(AnimationUtils.loadAnimation(this,
		  android.R.anim.fade_in)); // 指定动画
		 switcher.setOutAnimation(AnimationUtils.loadAnimation(this,
		  android.R.anim.fade_out)); // 指定动画
		 switcher.setImageResource(ids[0]); // 设置起始状态下展示的图片
	}

	/**
	 * Builds every page view once, up front, and keeps them. instantiateItem adds the stored view
	 * to the pager and returns that same view as the page key, and destroyItem removes it. Views
	 * are therefore reused, not inflated again. With 3 views, position % views.size() leaves each
	 * position 0 to 2 unchanged.
	 */
	class GuidePagerAdapter extends PagerAdapter {

		private List<View> views;

		public GuidePagerAdapter() {
			views = new ArrayList<View>();

			for(int i=0;i<ids.length;i++){
				
		 
				if (titleArr.length>i) {
					RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.guide_view_1,null);
					TextView t1=(TextView)view.findViewById(R.id.guide_title);
					TextView t2=(TextView)view.findViewById(R.id.guide_title2);
					t1.setText(titleArr[i]);
					t2.setText(title2Arr[i]);
					views.add(view);
				}else{
					ImageView img=new ImageView(GuideActivity.this);
					img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		        			ViewGroup.LayoutParams.FILL_PARENT));
					img.setVisibility(View.GONE);
					views.add(img);
				}
				
			}
			 
	 
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position % views.size()));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(views.get(position % views.size()), 0);
	 
			return views.get(position % views.size());
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key that instantiateItem returns is the view itself, so comparing by identity
			// finds the right page.
			return view == object;
		}

	}
	
	/**
	 * Supplies the ImageViews that the ImageSwitcher alternates between. Each has a white
	 * background and stretches its drawable to fill the view (FIT_XY).
	 */
	private class SwitchImageFactory implements ViewSwitcher.ViewFactory {

		@Override
		public View makeView() {
		 ImageView image = new ImageView(GuideActivity.this);
		 image.setBackgroundColor(0xffffffff);
		 image.setScaleType(ImageView.ScaleType.FIT_XY);
		 image.setLayoutParams(new FrameLayout.LayoutParams(
		  ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		 return image;
		}

	}

}
