/*
 * Asks a screen to reload one list: type picks the list from the REFRESH_* constants, and the flag
 * says whether a reload is actually needed. The values jump from 6 to 11, so code switching on
 * type must not assume a continuous range.
 */
package com.torvarex.genredohouse.event;

public class RefreshEvent extends BaseEvent {

    public static final int REFRESH_DYNAMIC_LIST = 1;             // 刷新 【动态页面】
    public static final int REFRESH_APPLYFRIEND_LIST = 2;         // 刷新【申请成为朋友列表】
    public static final int REFRESH_APPLYINVITATION_LIST = 3;     // 刷新【别人邀请自己列表】
    public static final int REFRESH_SEND_TICKET_LIST = 4;         // 刷新 【发送礼券列表】
    public static final int REFRESH_RECEIVED_TICKET_LIST = 5;     // 刷新 【 接受礼券列表】
    public static final int REFRESH_RECOMMEND_LIST = 6;     // 刷新【推荐列表】

    public static final int REFRESH_REQUIREMENT_LIST = 11; // 刷新求租求购列表

    private int mType = -1;
    private boolean mIsNeedRefresh = false;

    public RefreshEvent(int type, boolean isFresh) {
        mType = type;
        mIsNeedRefresh = isFresh;
    }

    public boolean getIsNeedRefresh() {
        return mIsNeedRefresh;
    }

    public int getType() {
        return mType;
    }
}
