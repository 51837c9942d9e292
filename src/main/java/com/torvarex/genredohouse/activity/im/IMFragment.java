package com.torvarex.genredohouse.activity.im;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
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
import com.torvarex.genredohouse.event.IMEventConnection;
import com.torvarex.genredohouse.event.IMEventMsg;
import com.torvarex.genredohouse.im.IMHelper;

import java.util.ArrayList;

/**
 * Hosts three tab pages: 0 session records, 1 contacts, 2 notify messages. That index order must
 * match fragmentsList, onClick and onPageSelected.
 */
public class IMFragment extends Fragment implements View.OnClickListener {

    private View view;
    private ViewPager mPager;// 页卡内容
    private ArrayList<Fragment> fragmentsList;// Tab页面列表
    private TextView mSessionRecordText, mContactsText, mNotifyMessageText;
    private View mSessionRecordView, mContactsView, mNotifyMessageView;
    private TextView mSessionRecordNotice, mNotifyMessageNotice;
    private LinearLayout mSessionRecordLayout, mContactsLayout, mNotifyMessageLayout;
    private SessionRecordFragment sessionRecordFragment;
    private ContactsFragment contactsFragment;
    private NotifyMessagesFragment notifyMessagesFragment;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate means events can arrive before onCreateView has inflated the
        // badges. The notice methods check for null for that reason.
        EventCenter.share().regist(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters so the event center stops delivering to a destroyed fragment.
        EventCenter.share().unRegist(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {

        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        } else {

            view = inflater.inflate(R.layout.fragment_im, container, false);

            mSessionRecordLayout = (LinearLayout) view.findViewById(R.id.session_record_layout);
            mSessionRecordText = (TextView) view.findViewById(R.id.session_record_txt);
            mSessionRecordView = view.findViewById(R.id.session_record_divider);
            mSessionRecordNotice = (TextView) view.findViewById(R.id.session_record_mark);

            mContactsLayout = (LinearLayout) view.findViewById(R.id.contacts_layout);
            mContactsText = (TextView) view.findViewById(R.id.contacts_txt);
            mContactsView = view.findViewById(R.id.contacts_divider);

            mNotifyMessageLayout = (LinearLayout) view.findViewById(R.id.notify_message_layout);
            mNotifyMessageText = (TextView) view.findViewById(R.id.notify_message_txt);
            mNotifyMessageView = view.findViewById(R.id.notify_message_divider);
            mNotifyMessageNotice = (TextView) view.findViewById(R.id.notify_message_mark);


            mSessionRecordLayout.setOnClickListener(this);
            mContactsLayout.setOnClickListener(this);
            mNotifyMessageLayout.setOnClickListener(this);

            initViewPager();
        }

        return view;
    }

    @Override
    public void onResume() {
        // Both badges are recomputed from the current counts on every resume.
        showMsgNoticeView();
        showNogifyNoticeView();
        super.onResume();
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        mPager = (ViewPager) view.findViewById(R.id.pager);
        fragmentsList = new ArrayList<Fragment>();

        sessionRecordFragment = new SessionRecordFragment();
        contactsFragment = new ContactsFragment();
        notifyMessagesFragment = new NotifyMessagesFragment();

        fragmentsList.add(sessionRecordFragment);
        fragmentsList.add(contactsFragment);
        fragmentsList.add(notifyMessagesFragment);

        // 给ViewPager设置适配器
        mPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), fragmentsList));

        // Setting the listener keeps the tab highlight in sync with swipes and with setCurrentItem
        // calls from onClick.
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());// 设置ViewPager的滑动监听

        mPager.setCurrentItem(0);// 设置ViewPager的默认项, 从0开始

        // ViewPager does not report onPageSelected when the item does not change, and page 0 is
        // already current. The first tab is therefore highlighted explicitly.
        showSessionRecord();
    }


    /**
     * Exactly one tab is selected with its divider VISIBLE. INVISIBLE keeps the other dividers'
     * layout space so the tabs do not shift.
     */
    private void showSessionRecord() {
        mSessionRecordText.setSelected(true);
        mSessionRecordView.setVisibility(View.VISIBLE);
        mContactsText.setSelected(false);
        mContactsView.setVisibility(View.INVISIBLE);
        mNotifyMessageText.setSelected(false);
        mNotifyMessageView.setVisibility(View.INVISIBLE);
    }

    private void showContacts() {
        mSessionRecordText.setSelected(false);
        mSessionRecordView.setVisibility(View.INVISIBLE);
        mContactsText.setSelected(true);
        mContactsView.setVisibility(View.VISIBLE);
        mNotifyMessageText.setSelected(false);
        mNotifyMessageView.setVisibility(View.INVISIBLE);
    }

    private void showNotifyMessage() {
        mSessionRecordText.setSelected(false);
        mSessionRecordView.setVisibility(View.INVISIBLE);
        mContactsText.setSelected(false);
        mContactsView.setVisibility(View.INVISIBLE);
        mNotifyMessageText.setSelected(true);
        mNotifyMessageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick( View v ) {
        switch (v.getId()) {
            case R.id.session_record_layout:
                mPager.setCurrentItem(0);// 设置ViewPager的当前项, 从0开始
                break;
            case R.id.contacts_layout:
                mPager.setCurrentItem(1);
                break;
            case R.id.notify_message_layout:
                mPager.setCurrentItem(2);
                break;
            default:
                break;
        }

    }

    /**
     * ViewPager的监听器
     */
    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected( int arg0 ) {

            switch (arg0) {
                case 0:
                    showSessionRecord();
                    break;
                case 1:
                    showContacts();
                    break;
                case 2:
                    showNotifyMessage();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrolled( int arg0, float arg1, int arg2 ) {
        }

        @Override
        public void onPageScrollStateChanged( int arg0 ) {
        }
    }


    public void onEvent( BaseEvent e ) {

        // Matching uses exact classes, so subclasses do not match. IMEventConnection and unknown
        // types are ignored. DealEventMsg refreshes the notify badge (code 6) and IMEventMsg
        // refreshes the unread badge (code 7).
        if (e.getClass() != IMEventConnection.class) {

            if (e.getClass() == DealEventMsg.class) {

                // Views are updated through mHandler, not inside onEvent. The work then runs on
                // the handler's thread rather than on whichever thread delivered the event.
                mHandler.sendEmptyMessage(6);
            } else {

                if (e.getClass() == IMEventMsg.class) {

                    mHandler.sendEmptyMessage(7);
                }
            }
        }

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage( Message msg ) {

            super.handleMessage(msg);

            // The codes 6 and 7 are the ones sent from onEvent.
            switch (msg.what) {
                case 6:
                    showNogifyNoticeView();
                    break;
                case 7:
                    showMsgNoticeView();

                    break;
                default:
                    break;
            }

        }
    };

    private void showMsgNoticeView() {

        if (mSessionRecordNotice != null) {

            int num = IMHelper.share().getUnreadNum();
            if (num > 0) {

                mSessionRecordNotice.setVisibility(View.VISIBLE);
            } else {

                mSessionRecordNotice.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showNogifyNoticeView() {

        if (mNotifyMessageNotice != null) {

            // Key "99" is the same counter that NotifyMessagesFragment.loadData clears. Clearing
            // it hides this badge on the next refresh.
            int num = PushMessagesManager.getInstance().getIntMessage("99");
            if (num > 0) {

                mNotifyMessageNotice.setVisibility(View.VISIBLE);
            } else {

                mNotifyMessageNotice.setVisibility(View.INVISIBLE);
            }
        }
    }


}
