/*
 * Shows a discovery screen of four topic images sized to the screen width plus a search icon and a
 * map icon, and opens a matching activity when any of them is tapped. The fragment registers
 * itself as the click listener for all six views, and onClick dispatches on the view id. The host
 * activity, captured in onCreate, starts each target activity and plays a slide-in-from-right
 * transition. The inflated layout is cached in a field, so a later onCreateView on the same
 * instance returns the same view tree.
 */
package com.torvarex.genredohouse.activity.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.recommend.RecommendSearchActivity;
import com.torvarex.genredohouse.base.DeviceHelper;

public class DiscoveryFragment extends Fragment implements View.OnClickListener{
	
	static DiscoveryFragment _instance = null;
	/**
	 * This instance's inflated layout, kept so a later onCreateView of the same instance reuses it
	 * instead of inflating again.
	 */
	private View view;
	
	private ImageView mSearch;
	private ImageView mMap;
	
	private ImageView topic1;
	private ImageView topic2;
	private ImageView topic3;
	private ImageView topic4;
	
	/**
	 * Host activity, cast to MainContentActivity in onCreate; onClick starts every activity
	 * through it, and onCreate runs before any view can be clicked.
	 */
	private MainContentActivity parant;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parant = (MainContentActivity) getActivity();
	}
	
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
			Bundle savedInstanceState) {
 
		// A view can have only one parent, so the cached view is detached from its old container
		// before being returned. Its fields and click listeners were set by this same instance.
		if (view != null) {
	        ViewGroup parent = (ViewGroup) view.getParent();  
	        if (parent != null){
	            parent.removeView(view);  
	        }
	    }else{
	    	try {
	    		//2.加载布局文件 
	    		view = inflater.inflate(R.layout.fragment_discovery, container, false);
	    		//3.初始化组件
	    		topic1 = (ImageView) view.findViewById(R.id.imageView1);
	    		topic2 = (ImageView) view.findViewById(R.id.imageView2);
	    		topic3 = (ImageView) view.findViewById(R.id.imageView3);
	    		topic4 = (ImageView) view.findViewById(R.id.imageView4);
	    		
	    		// Each image is full screen width and 13/20 of it tall; the multiply happens
	    		// before the integer division, e.g. width 1080 gives 1080*13/20 = 702 px.
	    		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(DeviceHelper.ScreenWidth, DeviceHelper.ScreenWidth*13/20);
	    		topic1.setLayoutParams(linearParams);
	    		
	    		// A second params object adds a 2 dp top gap; topic2, topic3 and topic4 share this
	    		// one instance, so changing it changes all three.
	    		linearParams = new LinearLayout.LayoutParams(DeviceHelper.ScreenWidth, DeviceHelper.ScreenWidth*13/20);
	    		linearParams.setMargins(0, DeviceHelper.dip2px(2), 0, 0);
	    		topic2.setLayoutParams(linearParams);
	    		topic3.setLayoutParams(linearParams); 
	    		topic4.setLayoutParams(linearParams);
	    		
	    		// The search and map icons use the same listener as the topics, so a new clickable
	    		// view needs its id added to the switch in onClick.
	    		mSearch = (ImageView) view.findViewById(R.id.discovery_id_search);
	    		mSearch.setOnClickListener(this);
	    		
	    		mMap = (ImageView) view.findViewById(R.id.discovery_id_map);
	    		mMap.setOnClickListener(this);
				
	    		topic1.setOnClickListener(this);
	    		topic2.setOnClickListener(this);
	    		topic3.setOnClickListener(this);
	    		topic4.setOnClickListener(this);
	    		
	    	}catch(Exception e) {   
	    	} 
	    }
		return view;  
	} 
	
	
	@Override
	public void onClick(View v) {
		// Every case builds an explicit intent for its target activity, starts it from the host
		// and then sets the slide animation; overridePendingTransition only affects the transition
		// just started, so it must follow startActivity.
		Intent itt=null;
		switch (v.getId()) {
		case R.id.imageView1:
			itt = new Intent(parant, Topic1Activity.class);
			parant.startActivity(itt);
			parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imageView2:
			itt = new Intent(parant, Topic2Activity.class);
			parant.startActivity(itt);
			parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imageView3:
			itt = new Intent(parant, Topic3Activity.class);
			parant.startActivity(itt);
			parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.imageView4:
			itt = new Intent(parant, Topic4Activity.class);
			parant.startActivity(itt);
			parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.discovery_id_search:
			itt = new Intent(parant, RecommendSearchActivity.class);	
			parant.startActivity(itt);
			parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case R.id.discovery_id_map:
			itt = new Intent(parant, MapActivity.class);	
			parant.startActivity(itt);
			parant.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		// Any other id that reaches this listener is ignored.
		default:
			break;
		}
	}

}
