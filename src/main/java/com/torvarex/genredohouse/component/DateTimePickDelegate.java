/*
 * Callback base class that receives the date string a picker confirms.
 */
package com.torvarex.genredohouse.component;

/**
 * 
 * 时间选择完成委托
 */
public abstract class DateTimePickDelegate {

    public abstract void onChooseDateOption(String date);
    
}
