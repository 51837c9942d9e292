/*
 * Connection-state event: code holds one of the four CONNECT_* constants and msg a status text.
 * IMHelper posts one on each connect result and on most status changes.
 */
package com.torvarex.genredohouse.event;

public class IMEventConnection extends BaseEvent
{
    public int  code; //1:已连接  2:连接中  3:已断开 4:被踢下线
    public String msg;
    public static final int CONNECT_OK = 1;
    public static final int CONNECT_ING = 2;
    public static final int CONNECT_FAIL = 3;
    public static final int CONNECT_KICKED_OFF_LINE = 4;

    public IMEventConnection(int _code, String _msg)
    {
        msg = _msg;
        code = _code;
    }
}
