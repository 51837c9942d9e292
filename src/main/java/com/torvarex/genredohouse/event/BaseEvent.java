/*
 * Empty common supertype for event objects such as those IMHelper posts through EventCenter.
 */
package com.torvarex.genredohouse.event;

public class BaseEvent
{
    public BaseEvent()
    {

    }
}
