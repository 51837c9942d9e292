/*
 * Shows one of two panels: a connect panel that starts the IM connection, or a service panel that
 * opens a chat with customer service. Which one shows depends on whether IMHelper is running and
 * whether the user is logged in. The fragment registers with EventCenter in onCreate and
 * unregisters in onDestroy, so onEvent can switch the panels as connection results arrive. Every
 * click first checks login, and sends a logged-out user to LoginActivity.
 */
package com.torvarex.genredohouse.activity.im;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.MainContentActivity;
import com.torvarex.genredohouse.activity.user.LoginActivity;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.IMEventConnection;
import com.torvarex.genredohouse.event.IMEventMsg;
import com.torvarex.genredohouse.im.IMHelper;

public class SessionRecordFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Kept per instance, so later onCreateView calls of this instance reuse the layout inflated the
	 * first time instead of inflating it again.
	 */
	private View view;
	/**
	 * Set in onCreate by casting the host activity, so the fragment must be hosted by a
	 * MainContentActivity; onClick, onEvent and showService rely on it.
	 */
	private MainContentActivity parant;
	private LinearLayout mConnectView, mServiceView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parant = (MainContentActivity)this.getActivity();
		EventCenter.share().regist(this);
	}

	@Override
	public void onDestroy() {
		EventCenter.share().unRegist(this);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup parent;
		// Reuse path: a view can have only one parent, so it is detached from the old container
		// first, and panel visibility is worked out again because the IM or login state may have
		// changed while the fragment was off screen.
		if (view != null) {
			parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
			if (IMHelper.share().isRunning){
				mConnectView.setVisibility(View.GONE);
				mServiceView.setVisibility(View.VISIBLE);
			}else{
				mConnectView.setVisibility(View.VISIBLE);
				mServiceView.setVisibility(View.GONE);
			}
			// Runs after the running check, so a logged-out user never sees the connect panel; the
			// service panel keeps whatever the running check set.
			if (!LocalHelper.share().isLogined()){
				mConnectView.setVisibility(View.GONE);
			}
			// Called only when the cached view is reused, not on the first inflate.
			IMHelper.share().unreadMsgRead();
		} else {
			try {
				// 防止重复 inflater
				view = inflater.inflate(R.layout.message_fragment,
						container, false);
	
				mConnectView = (LinearLayout)view.findViewById(R.id.message_connect);
				mServiceView = (LinearLayout)view.findViewById(R.id.service_connect);
				
				mConnectView.setOnClickListener(this);
				mServiceView.setOnClickListener(this);
				
				if (IMHelper.share().isRunning){
					mConnectView.setVisibility(View.GONE);
					mServiceView.setVisibility(View.VISIBLE);
				}else{
					mConnectView.setVisibility(View.VISIBLE);
					mServiceView.setVisibility(View.GONE);
				}
				
				if (!LocalHelper.share().isLogined()){
					mConnectView.setVisibility(View.GONE);
				}
				if (!IMHelper.share().isRunning){
					LocalHelper.share().isLogined();
				}
	
			} catch (Exception e) {
			}
		}
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// parant is null only when onCreate saw no activity, so the unread-message event is posted
		// only once the fragment is attached.
		if (parant != null)
			EventCenter.share().post(new IMEventMsg(0));
	}
	
	@Override
	public void onClick(View v) {
		// The login check comes before the switch, so neither panel does anything for a logged-out
		// user except open the login screen.
		if (!LocalHelper.share().isLogined()){
			Intent itt = new Intent(parant, LoginActivity.class);
			parant.startActivity(itt);
			parant.overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
			parant.showMsg("请先登录");
			return;
		}
		switch(v.getId()){
		case R.id.message_connect:
			parant.showMsg("连接中...请稍后");
			IMHelper.share().start();
			break;
		case R.id.service_connect:
			showService();
			break;
		}
	}

	
	/**
	 * The exact class comparison means subclasses of IMEventConnection are ignored. Codes other
	 * than the three below leave the panels unchanged. The views are null-checked because
	 * registration happens in onCreate, so an event can arrive before onCreateView has inflated
	 * them.
	 */
	public void onEvent(BaseEvent e) {
		if (e.getClass() == IMEventConnection.class) {
			IMEventConnection ime = (IMEventConnection) e;
			if (ime.code == IMEventConnection.CONNECT_OK) {
				parant.showMsg("连接成功");
				if (mConnectView != null)
					mConnectView.setVisibility(View.GONE);
				if (mServiceView != null)
					mServiceView.setVisibility(View.VISIBLE);
			} else if (ime.code == IMEventConnection.CONNECT_FAIL) {
				parant.showMsg("连接失败[" + ime.msg + "]");
				if (mConnectView != null)
					mConnectView.setVisibility(View.VISIBLE);
				if (mServiceView != null)
					mServiceView.setVisibility(View.GONE);
			} else if (ime.code == IMEventConnection.CONNECT_KICKED_OFF_LINE) {
				parant.showMsg("账号在其他地方登陆，请重新登录。");
				if (mConnectView != null)
					mConnectView.setVisibility(View.VISIBLE);
				if (mServiceView != null)
					mServiceView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens the service chat only while IM is running; otherwise it shows the login prompt.
	 */
	private void showService() {
		if (IMHelper.share().isRunning) {
			IMHelper.share().goChattingWithService(parant);
		} else {
			parant.showMsg("请先登录");
		}
	}
	
}
