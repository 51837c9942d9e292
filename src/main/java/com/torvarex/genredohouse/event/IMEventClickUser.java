/*
 * Event carrying the id of the user whose portrait was tapped in a chat.
 */
package com.torvarex.genredohouse.event;

public class IMEventClickUser extends BaseEvent
{
    public String user_id;

    public IMEventClickUser(String _user_id) {
        this.user_id = _user_id;
    }

}
