/*
 * Event carrying a single type string that subscribers read back through getType.
 */
package com.torvarex.genredohouse.event;

public class DealEventMsg extends BaseEvent {

    private String type; //交易事件

    public DealEventMsg(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
