/*
 * Event carrying one int type code, read back through getType.
 */
package com.torvarex.genredohouse.event;

public class UserInfoRefreshEvent extends BaseEvent {
    private int mType = 0;

    public UserInfoRefreshEvent(int type) {
        mType = type;
    }

    public int getType() {
        return  mType;
    }
}
