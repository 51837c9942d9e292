/*
 * Event reporting through loginOk whether a login attempt succeeded.
 */
package com.torvarex.genredohouse.event;

public class UserLoginEvent extends BaseEvent {

    public boolean loginOk = false;

    public UserLoginEvent(boolean _loginOk) {
        this.loginOk = _loginOk;
    }

}
