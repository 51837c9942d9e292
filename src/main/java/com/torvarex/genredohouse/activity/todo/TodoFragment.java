/*
 * Shows three application lists as ViewPager pages: received tickets at index 0, sent tickets at 1
 * and friend requests at 2. A tab header above the pages tracks the current page. Tapping a tab
 * moves the pager, and each page change sets the selected text and underline of all three tabs.
 * The fragment is registered with EventCenter from onCreate to onDestroy. A login event makes
 * every page reload its local data, a refresh event flags one page, and a push-message event
 * re-reads the badge dots from PushMessagesManager through mHandler. The badges are also re-read
 * on every resume.
 */
package com.torvarex.genredohouse.activity.todo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvarex.genredohouse.PushMessagesManager;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.recommend.MyFragmentPagerAdapter;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.event.DealEventMsg;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.RefreshEvent;
import com.torvarex.genredohouse.event.UserLoginEvent;

import java.util.ArrayList;

/**
 * 待办viewpager fragment：收到的申请、发出的申请、好友申请
 * 
 */
public class TodoFragment extends Fragment implements View.OnClickListener {

	private ViewPager mPager;

	private LinearLayout mFriendApplyLayout;
	private TextView mFriendApplyText;
	private View mFriendApplyView;
	private TextView mFriendApplyNotice;

	private LinearLayout mSendticketApplyLayout;
	private TextView mSendticketApplyText;
	private View mSendticketApplyView;
	private TextView mSendticketApplyNotice;

	private LinearLayout mReceivedticketApplyLayout;
	private TextView mReceivedticketApplyText;
	private View mReceivedticketApplyView;
	private TextView mReceivedticketApplyNotice;

	/**
	 * The order in which pages are added to this list fixes the indices that onPageSelected and
	 * onClick rely on.
	 */
	private ArrayList<Fragment> fragmentsList;

	private TodoFriendApplyFragment friendFragment;
	private OrderApplyReciveFragment reciveFragment;
	private OrderApplySendFragment sendFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration happens in onCreate, not onCreateView, so events can arrive while the view
		// does not exist yet; onEvent returns early in that case.
		EventCenter.share().regist(this);
	}

	@Override
	public void onDestroy() {
		// Unregistering mirrors the registration in onCreate, so events stop before the fragment
		// is torn down.
		EventCenter.share().unRegist(this);
		super.onDestroy();
	}

	/**
	 * Each instance keeps its own view here, so a later onCreateView of the same instance reuses
	 * it.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 已创建过的视图直接复用
		if (view != null) {
			// The cached view can still be attached to its previous container, and a View may have
			// only one parent; detaching it first lets the caller add it again without an
			// IllegalStateException.
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
			return view;
		}
		try {
			view = inflater.inflate(R.layout.fragment_todo, container, false);

			mFriendApplyLayout = (LinearLayout) view
					.findViewById(R.id.friendapply_layout);

			mFriendApplyText = (TextView) view.findViewById(R.id.friendapply_txt);
			mFriendApplyView = view.findViewById(R.id.friendapply_divider);
			mFriendApplyNotice = (TextView) view.findViewById(R.id.friendapply_mark);

			mSendticketApplyLayout = (LinearLayout) view
					.findViewById(R.id.sendticketapply_layout);

			mSendticketApplyText = (TextView) view
					.findViewById(R.id.sendticketapply_txt);
			mSendticketApplyView = view
					.findViewById(R.id.sendticketapply_divider);
			mSendticketApplyNotice = (TextView) view
					.findViewById(R.id.sendticketapply_mark);

			mReceivedticketApplyLayout = (LinearLayout) view
					.findViewById(R.id.receivedticketapply_layout);

			mReceivedticketApplyText = (TextView) view
					.findViewById(R.id.receivedticketapply_txt);
			mReceivedticketApplyView = view
					.findViewById(R.id.receivedticketapply_divider);
			mReceivedticketApplyNotice = (TextView) view
					.findViewById(R.id.receivedticketapply_mark);

			mFriendApplyLayout.setOnClickListener(this);
			mSendticketApplyLayout.setOnClickListener(this);
			mReceivedticketApplyLayout.setOnClickListener(this);

			// The pager is set up last because its final step, showReceivedApply, uses all the tab
			// views looked up above.
			initViewPager();
		} catch (Exception e) {
		}
		return view;
	}

	/** 初始化ViewPager . */
	private void initViewPager() {

		// This method reads from view, so it must run after inflation.
		mPager = (ViewPager) view.findViewById(R.id.pager);
		fragmentsList = new ArrayList<Fragment>();

		reciveFragment = new OrderApplyReciveFragment();
		sendFragment = new OrderApplySendFragment();
		friendFragment = new TodoFriendApplyFragment();

		// Received, sent, friend: this order gives page indices 0, 1 and 2.
		fragmentsList.add(reciveFragment);
		fragmentsList.add(sendFragment);
		fragmentsList.add(friendFragment);

		// 给ViewPager设置适配器
		mPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(),
				fragmentsList));
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());// 页面变化时的监听器
		mPager.setCurrentItem(0);// 设置当前显示标签页为第一页
		// The header is set directly to match page 0, without relying on a page-change callback
		// for the initial page.
		showReceivedApply();
	}

	/**
	 * 切换tab标示 . 根据选中的页面更改对应标签的选中状态和横线的显示情况
	 */
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int arg0) {

			// The cases follow the order of fragmentsList; an index outside 0 to 2 leaves the
			// header unchanged.
			switch (arg0) {

			case 0:// 接收到的申请

				showReceivedApply();
				break;
			case 1: // 发送的申请
				showSendApply();
				break;
			case 2: // 好友申请
				showFriendApply();
				break;
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
	}

	/**
	 * Each of the three show methods sets every tab, so exactly one tab text is selected and one
	 * underline is visible afterwards.
	 */
	private void showFriendApply() {
		mFriendApplyText.setSelected(true);
		mFriendApplyView.setVisibility(View.VISIBLE);

		mSendticketApplyText.setSelected(false);
		mSendticketApplyView.setVisibility(View.INVISIBLE);

		mReceivedticketApplyText.setSelected(false);
		mReceivedticketApplyView.setVisibility(View.INVISIBLE);
	}

	private void showSendApply() {
		mFriendApplyText.setSelected(false);
		mFriendApplyView.setVisibility(View.INVISIBLE);

		mSendticketApplyText.setSelected(true);
		mSendticketApplyView.setVisibility(View.VISIBLE);

		mReceivedticketApplyText.setSelected(false);
		mReceivedticketApplyView.setVisibility(View.INVISIBLE);
	}

	private void showReceivedApply() {
		mFriendApplyText.setSelected(false);
		mFriendApplyView.setVisibility(View.INVISIBLE);

		mSendticketApplyText.setSelected(false);
		mSendticketApplyView.setVisibility(View.INVISIBLE);

		mReceivedticketApplyText.setSelected(true);
		mReceivedticketApplyView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// A tap only moves the pager; the header follows through MyOnPageChangeListener once the
		// page actually changes.
		switch (v.getId()) {
		case R.id.friendapply_layout:
			mPager.setCurrentItem(2);
			break;

		case R.id.sendticketapply_layout:
			mPager.setCurrentItem(1);
			break;

		case R.id.receivedticketapply_layout:
			mPager.setCurrentItem(0);
			break;

		default:
			break;
		}

	}

	/** 回到前台时刷新气泡 */
	@Override
	public void onResume() {

		// onCreateView has already run when onResume is called, so the badge views read here
		// exist.
		showNoticeView();

		super.onResume();
	}

	private void showNoticeView() {
		// The friend badge counts integer messages under key "1" and appears for any count above
		// zero. The received and sent badges only test whether a string message exists under "2"
		// and "3".
		int msgNum = PushMessagesManager.getInstance().getIntMessage("1");
		if (msgNum > 0)
			mFriendApplyNotice.setVisibility(View.VISIBLE);
		else
			mFriendApplyNotice.setVisibility(View.INVISIBLE);
		
		if (PushMessagesManager.getInstance().haveStringMessage("2"))
			mReceivedticketApplyNotice.setVisibility(View.VISIBLE);
		else
			mReceivedticketApplyNotice.setVisibility(View.INVISIBLE);

		if (PushMessagesManager.getInstance().haveStringMessage("3"))
			mSendticketApplyNotice.setVisibility(View.VISIBLE);
		else
			mSendticketApplyNotice.setVisibility(View.INVISIBLE);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Only what == 8 is handled; onEvent sends it for DealEventMsg, and any other code is
		// ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8:
				showNoticeView();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * 事件分发
	 */
	public void onEvent(BaseEvent event) {
		// A fragment restored without its view yet has no tabs or pages to update; it builds them
		// from the current data when its view is made.
		if (view == null)
			return;

		// Classes are compared exactly, so a subclass of these event types matches no branch and
		// is ignored.
		if (event.getClass() == UserLoginEvent.class) {
			UserLoginEvent e = (UserLoginEvent) event;
			if (e.loginOk) {
				// All three pages reload after a successful login; a failed login changes nothing.
				friendFragment.loadLocalData();
				reciveFragment.loadLocalData();
				sendFragment.loadLocalData();
			}
		} else if (event.getClass() == RefreshEvent.class) {
			RefreshEvent e = (RefreshEvent) event;
			switch (e.getType()) {
			case RefreshEvent.REFRESH_APPLYFRIEND_LIST:
				// The page is only marked through setIsNeedRefresh; no reload is started from
				// here, and a false flag is ignored.
				if (e.getIsNeedRefresh())
					friendFragment.setIsNeedRefresh(true);
				break;

			case RefreshEvent.REFRESH_RECEIVED_TICKET_LIST:
				if (e.getIsNeedRefresh())
					reciveFragment.setIsNeedRefresh(true);
				break;

			case RefreshEvent.REFRESH_SEND_TICKET_LIST:
				if (e.getIsNeedRefresh())
					sendFragment.setIsNeedRefresh(true);
				break;

			default:
				break;
			}
		} else if (event.getClass() == DealEventMsg.class) {
			// The badge update goes through mHandler, not a direct call, so it runs later on the
			// thread that created the fragment, after the current event dispatch has finished.
			mHandler.sendEmptyMessage(8);
		}
	}

}
