/*
 * Hosts the app's main screen: a pager of five fragments driven by a bottom toolbar, with tab
 * images and texts kept selected in step with the current page. On creation it logs an open,
 * starts the IM helper when logged in, checks version and enum data, registers with the event
 * center and requests the user's location. Incoming events either redraw the unread badges through
 * a handler, store refresh flags that pages read back through getIsNeedFresh, or open a user
 * detail page. Pressing back twice within 2 seconds sends the user to the home screen and ends the
 * process.
 */
package com.torvarex.genredohouse.activity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvarex.genredohouse.PushMessagesManager;
import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.activity.discovery.DiscoveryFragment;
import com.torvarex.genredohouse.activity.im.IMFragment;
import com.torvarex.genredohouse.activity.recommend.RecommendFragment;
import com.torvarex.genredohouse.activity.todo.TodoFragment;
import com.torvarex.genredohouse.activity.user.UserFragment;
import com.torvarex.genredohouse.activity.user.UserInfoEditAct;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.LocationHelper;
import com.torvarex.genredohouse.base.LogHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.base.UpdateManager;
import com.torvarex.genredohouse.component.NoScrollViewPager;
import com.torvarex.genredohouse.dataManage.EnumData;
import com.torvarex.genredohouse.dataManage.UserData;
import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.event.DealEventMsg;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.IMEventClickUser;
import com.torvarex.genredohouse.event.IMEventConnection;
import com.torvarex.genredohouse.event.IMEventMsg;
import com.torvarex.genredohouse.event.RefreshEvent;
import com.torvarex.genredohouse.im.IMHelper;

import java.util.ArrayList;
import java.util.List;

public class MainContentActivity extends FragmentActivity {

    /**
     * Bound for every toolbar loop; it must equal the five entries in each toolbar list and in
     * mFragmentList, since loops index all of them up to this value.
     */
    private static final int TOOLBAR_ITEM_NUM = 5;

    private NoScrollViewPager mViewPage;
    private FragmentPagerAdapter mFragmentPagerAdapter;

    /**
     * These three lists are parallel: index i in each refers to the same tab, and index i is also
     * pager page i.
     */
    private List<View> mToolbarList;
    private List<View> mToolImgList;
    private List<View> mToolTxtList;

    /**
     * Badge views that showNoticeView shows or hides from push message counts and IM unread
     * numbers.
     */
    private TextView mTab3Mark;
    private TextView mTab4Mark;

    private List<Fragment> mFragmentList = new ArrayList<Fragment>();

    /**
     * Dialog from the latest beginWait call; endWait dismisses it.
     */
    private ProgressDialog pd;

    // 判断动态首页/需求页面是否需要刷新
    private boolean mIsNeedRefreshDynamic = false;
    /**
     * Refresh flags written by RefreshEvent handling through setIsNeedFresh, type 1 for the
     * dynamic list and type 2 for the requirement list.
     */
    private boolean mIsNeedRefreshReq = false;

    // 是否第一次加载
    private boolean isFirstLoad = true;


    // 获取notice的handler
    private Handler updateMsgHandler = new Handler() {
        // what 1 is posted for IMEventMsg and what 2 for DealEventMsg; both only redraw badges.
        // Going through this handler runs showNoticeView on the thread that created the activity,
        // whatever thread the event was posted on.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showNoticeView();
                    break;
                case 2: // 订单消息
                    showNoticeView();  // 此处不是更新notice，但呈现界面效果为更新消息角标
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Guards against running the setup below twice on the same instance.
        if (!isFirstLoad) {  // 只加载一次
            return;
        }

        // 第一次加载
        // 记录 打开 信息
        LogHelper.share().addOpen();
        isFirstLoad = false;

        // The layout must be set before initView, because initView looks up all tab and pager
        // views by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_content);

        // Starts IM only for a logged-in user and only when it is not already running, so a second
        // creation does not start it again.
        if (LocalHelper.share().isLogined() && !IMHelper.share().isRunning) {  // 只有登录后才会在这里运行
            IMHelper.share().start();
        }

        // initView must come first: initFragment binds the adapter to mViewPage, and the tab
        // selection below reads the toolbar lists that initView fills.
        initView();
        initFragment();

        mViewPage.setCurrentItem(0);
        // The first tab's image and text are selected directly here so the toolbar matches page 0
        // from the start.
        mToolImgList.get(0).setSelected(true);
        mToolTxtList.get(0).setSelected(true);

        // 版本更新检测
        checkVersionAndEnum();

        // Paired with unRegist in onDestroy; from here on onEvent receives events.
        EventCenter.share().regist(MainContentActivity.this);

        // 上传用户经纬度
        getUserLocation();

        // 根据intent跳转到用户信息编辑页
        if (getIntent().getBooleanExtra("jumpToUserInfoAct", false)) {
            // Taken only when the launching intent carries jumpToUserInfoAct set to true;
            // goEditUserInfo itself does nothing without a stored user id.
            goEditUserInfo();
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        // setIntent follows, so getIntent returns the new intent; without it the extras of the
        // original launch intent would be read again.
        super.onNewIntent(intent);
        // 设置新的Intent
        setIntent(intent);
        // 接着判断方法调用
        if (getIntent().getBooleanExtra("jumpToUserInfoAct", false)) {
            goEditUserInfo();
        }
    }

    @Override
    protected void onResume() {
        // Badges are recomputed every time the activity returns to the front, which covers
        // messages that arrived while it was paused.
        showNoticeView();  // 此处不是更新notice，但呈现界面效果为更新消息角标
        super.onResume();
    }

    /** 角标提示显示的方法 */
    private void showNoticeView()
    {
        // tab4 badge shows when push counter "1" is positive or string messages exist under "2" or
        // "3"; tab3 badge shows when counter "99" is positive or IM reports unread messages.
        // INVISIBLE keeps each badge's layout space.
        if(PushMessagesManager.getInstance().getIntMessage("1") > 0||
                PushMessagesManager.getInstance().haveStringMessage("2") ||
                PushMessagesManager.getInstance().haveStringMessage("3")){
            mTab4Mark.setVisibility(View.VISIBLE);
        }else{
            mTab4Mark.setVisibility(View.INVISIBLE);
        }

        if (PushMessagesManager.getInstance().getIntMessage("99") > 0 ||
                IMHelper.share().getUnreadNum() > 0){
            mTab3Mark.setVisibility(View.VISIBLE);
        }else{
            mTab3Mark.setVisibility(View.INVISIBLE);
        }

    }

    private void goEditUserInfo() {
        DataRow userInfoData = LocalHelper.share().userInfoData;
        // Requires stored user info with a non-empty user_id; otherwise it silently does nothing.
        // The whole DataRow goes to the editor as the serializable extra "data".
        if (userInfoData != null && !StringHelper.isEmpty(userInfoData.getString("user_id"))) {
            Intent itt = new Intent(MainContentActivity.this, UserInfoEditAct.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", userInfoData);
            itt.putExtras(bundle);
            startActivity(itt);
            //从右到左进入，从左到右消失
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the destroyed activity stops receiving events.
        EventCenter.share().unRegist(this);
    }

    @Override
    protected void onStop() {
        // A close is logged only when no process of this package is in the foreground, so moving
        // between the app's own activities is not counted as a close.
        super.onStop();
        // 当应用程序不位于前台时
        if (!isAppOnForeground()) {
            // 关闭 信息
            LogHelper.share().addClose();
        }
    }

    private void initView() {
        mViewPage = (NoScrollViewPager) findViewById(R.id.pager);
        mTab3Mark = (TextView) findViewById(R.id.tab3_mark);
        mTab4Mark = (TextView) findViewById(R.id.tab4_mark);

        mToolbarList = new ArrayList<View>();
        mToolbarList.add(findViewById(R.id.tab_ll_1));
        mToolbarList.add(findViewById(R.id.tab_ll_2));
        mToolbarList.add(findViewById(R.id.tab_ll_3));
        mToolbarList.add(findViewById(R.id.tab_ll_4));
        mToolbarList.add(findViewById(R.id.tab_ll_5));

        mToolImgList = new ArrayList<View>();
        mToolImgList.add(findViewById(R.id.tab_img_1));
        mToolImgList.add(findViewById(R.id.tab_img_2));
        mToolImgList.add(findViewById(R.id.tab_img_3));
        mToolImgList.add(findViewById(R.id.tab_img_4));
        mToolImgList.add(findViewById(R.id.tab_img_5));

        mToolTxtList = new ArrayList<View>();
        mToolTxtList.add(findViewById(R.id.tab_txt_1));
        mToolTxtList.add(findViewById(R.id.tab_txt_2));
        mToolTxtList.add(findViewById(R.id.tab_txt_3));
        mToolTxtList.add(findViewById(R.id.tab_txt_4));
        mToolTxtList.add(findViewById(R.id.tab_txt_5));

        // Each toolbar view maps its own id to an index 0 to 4. For example, tapping tab_ll_3
        // gives num 2: the pager moves to page 2 and only the image and text at index 2 stay
        // selected.
        for (int i = 0; i < TOOLBAR_ITEM_NUM; i++) {
            mToolbarList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int num = -1;
                    switch (v.getId()) {
                        case R.id.tab_ll_1:
                            num = 0;
                            break;
                        case R.id.tab_ll_2:
                            num = 1;
                            break;
                        case R.id.tab_ll_3:
                            num = 2;
                            break;
                        case R.id.tab_ll_4:
                            num = 3;
                            break;
                        case R.id.tab_ll_5:
                            num = 4;
                            break;
                        default:
                            break;
                    }

                    // When the page actually changes, onPageSelected redoes this same
                    // highlighting; doing it here as well covers a tap on the current tab.
                    mViewPage.setCurrentItem(num);
                    for (int i = 0; i < TOOLBAR_ITEM_NUM; i++) {
                        ImageView imgView = (ImageView) mToolImgList.get(i);
                        TextView textView = (TextView) mToolTxtList.get(i);
                        if (num == i) {
                            imgView.setSelected(true);
                            textView.setSelected(true);
                        } else {
                            imgView.setSelected(false);
                            textView.setSelected(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Dispatch compares exact classes, so a subclass of one of these event types matches no
     * branch. IMEventConnection is accepted and ignored.
     */
    public void onEvent(BaseEvent event) {
        if (event.getClass() == IMEventConnection.class) {

        } else if (event.getClass() == IMEventMsg.class) {
            updateMsgHandler.sendEmptyMessage(1);
        } else if (event.getClass() == RefreshEvent.class) {
            RefreshEvent dre = (RefreshEvent) event;
            // Refresh types map to the same codes 1 and 2 that getIsNeedFresh reads, letting a
            // page check whether its list must reload.
            if (dre.getType() == RefreshEvent.REFRESH_DYNAMIC_LIST) { // 动态事件
                setIsNeedFresh(1, dre.getIsNeedRefresh());
            } else if (dre.getType() == RefreshEvent.REFRESH_REQUIREMENT_LIST) { // 需求事件
                setIsNeedFresh(2, dre.getIsNeedRefresh());
            }
        } else if (event.getClass() == IMEventClickUser.class){
            // A DataRow carrying only user_id is enough to open HouseDetailActivity for the
            // clicked user.
            IMEventClickUser e = (IMEventClickUser) event;
            DataRow thisData = new DataRow();
            thisData.set("user_id",e.user_id);
            Intent itt = new Intent(MainContentActivity.this, HouseDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", thisData);
            itt.putExtras(bundle);
            startActivity(itt);
            //从右到左进入，从左到右消失
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else if (event.getClass() == DealEventMsg.class){
            updateMsgHandler.sendEmptyMessage(2);
        }
    }

    /**
     * The five fragments are created once and kept in mFragmentList; the adapter hands back these
     * same instances, so page order is the order of the add calls.
     */
    private void initFragment() {
        RecommendFragment recommend = new RecommendFragment();
        DiscoveryFragment discovery = new DiscoveryFragment();
        IMFragment im = new IMFragment();
        TodoFragment todo = new TodoFragment();
        UserFragment user = new UserFragment();

        mFragmentList.add(recommend);
        mFragmentList.add(discovery);
        mFragmentList.add(im);
        mFragmentList.add(todo);
        mFragmentList.add(user);

        mFragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mFragmentList.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragmentList.get(position);
            }
        };
        // 绑定adapter
        mViewPage.setAdapter(mFragmentPagerAdapter);

        // Swiping or setCurrentItem both land here, so the toolbar highlight follows the page
        // however it was changed.
        mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position maps one-to-one to a tab index; any other position leaves num at -1,
                // which clears every highlight.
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
                    case 3:
                        num = 3;
                        break;
                    case 4:
                        num = 4;
                        break;
                    default:
                        break;
                }

                for (int i = 0; i < TOOLBAR_ITEM_NUM; i++) {
                    ImageView imgView = (ImageView) mToolImgList.get(i);
                    TextView textView = (TextView) mToolTxtList.get(i);
                    if (num == i) {
                        imgView.setSelected(true);
                        textView.setSelected(true);
                    } else {
                        imgView.setSelected(false);
                        textView.setSelected(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void showMsg(String msg) {
        Toast.makeText(MainContentActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    public void beginWait(String msg) {
        // Any earlier dialog is dismissed first so repeated calls do not stack dialogs.
        endWait();
        pd = ProgressDialog.show(MainContentActivity.this, "提示", msg);
    }

    public void endWait() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * Type 1 reads the dynamic flag and type 2 the requirement flag; any other type returns false.
     */
    public boolean getIsNeedFresh(int type) {
        if (type == 1) {
            return mIsNeedRefreshDynamic;
        } else if (type == 2) {
            return mIsNeedRefreshReq;
        }
        return false;
    }

    /**
     * Types other than 1 and 2 change nothing.
     */
    public void setIsNeedFresh(int type, boolean needRefresh) {
        if (type == 1) {
            mIsNeedRefreshDynamic = needRefresh;
        }

        if (type == 2) {
            mIsNeedRefreshReq = needRefresh;
        }
    }

    /** 按下键盘返回键时的处理 退出应用或者跳转到home页面 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed: exit() runs, false is returned and super is not called, so the default
        // back handling never finishes the activity. Home and every other key fall through to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击返回键退出应用
            exit();
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {// 点击home键返回到桌面，不退出
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True during the 2 seconds after a first back press; mHandler clears it.
     */
    boolean isExit;

    // 如果用户点击2秒内第二次点击后退键就退出到桌面
    public void exit() {
        // First press arms the flag, shows a toast and schedules the reset 2000 ms later. A second
        // press while armed logs a close, opens the home screen and kills the process. Presses at
        // 0 s and 1.5 s exit; at 0 s and 2.5 s the second press only arms it again.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            // 关闭 信息
            LogHelper.share().addClose();
            /** 结束整个程序运行的方法 */
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);
        }
    }

    /**
     * Any message clears isExit; only the delayed message from exit() is sent here.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }

    };

    /**
     * 判断应用程序是否位于前台
     *
     * @return 位于前台返回true，否则返回false
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process whose name equals the package name counts, and only at foreground
            // importance.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    private void getUserLocation() {
        // The callback passes whatever location data comes back to UserData.updateUserLocation for
        // upload.
        new LocationHelper(new LocationHelper.LocationDelegate() {
            @Override
            public void locationBack(DataRow locationData) {
                UserData data = new UserData();
                data.updateUserLocation(locationData);
            }
        }).requestLocation(1);
    }

    /**
     * 检测是否需要版本更新以及更新enum
     */
    public void checkVersionAndEnum() {

        // 版本更新检测
        UpdateManager.share(MainContentActivity.this);

        // 更新枚举
        EnumData enumd = new EnumData();
        // Enum data is loaded and checked against the server with this activity as context, right
        // after the update check.
        enumd.loadEnumAndCheckFromServer(MainContentActivity.this);
    }
}
