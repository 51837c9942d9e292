/*
 * Event carrying the total unread message count, or 0 right after the chat list is opened.
 */
package com.torvarex.genredohouse.event;

public class IMEventMsg extends BaseEvent
{
    public IMEventMsg(int _unreadNum) {
        this.unreadNum = _unreadNum;
    }
    public int unreadNum;

}
