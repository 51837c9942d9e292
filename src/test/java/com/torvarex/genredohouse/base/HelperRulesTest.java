/*
 * Checks several small helpers: StringHelper.split with a literal multi-character separator,
 * DateHelper day differences and parsing, and the label Configuration gives an exchange state. It
 * also checks EventCenter delivery, including a post from another thread that arrives only when
 * the main looper runs.
 */
package com.torvarex.genredohouse.base;

import static org.junit.Assert.*;

import com.torvarex.genredohouse.event.BaseEvent;
import com.torvarex.genredohouse.event.EventCenter;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    /**
     * Keeps the last event EventCenter handed it, so the test can tell which events reached which
     * object.
     */
    public static class Listener {
        BaseEvent got;
        public void onEvent(BaseEvent e) { got = e; }
    }

    @Test
    public void splitTakesTheSeparatorLiterallyAndKeepsEmptyFields() {
        // a requirement draft with empty "from" and content fields still has its 4 parts
        assertArrayEquals(new String[] { "出租", "", "北京", "" }, StringHelper.split("出租||||||北京|||", "|||"));
        // With "|" as the separator the text splits into two fields, so the separator is not read
        // as a pattern; empty or null input gives an empty array, not one empty field.
        assertArrayEquals(new String[] { "head", "detail" }, StringHelper.split("head|detail", "|"));
        assertEquals(0, StringHelper.split("", ",").length);
        assertEquals(0, StringHelper.split(null, ",").length);
    }

    @Test
    public void dateDiffCountsCalendarDaysFromTheSecondToTheFirst() {
        Date start = DateHelper.parseString("2024-02-27", "yyyy-MM-dd");
        Date end = DateHelper.parseString("2024-03-01", "yyyy-MM-dd");
        // The result is the first date minus the second in days: three days apart across a month
        // end gives 3, and reversed gives -3.
        assertEquals(3, DateHelper.getDateDiff(end, start, true));
        assertEquals(-3, DateHelper.getDateDiff(start, end, true));
        // a stay starting today is not before today, whatever the time of day
        Date today = DateHelper.parseString(DateHelper.getNowYYYYMMDD(), "yyyy-MM-dd");
        assertEquals(0, DateHelper.getDateDiff(today, new Date(), true));
        // An unparseable string yields null rather than an exception.
        assertNull(DateHelper.parseString("not a date", "yyyy-MM-dd"));
    }

    @Test
    public void aRefusedExchangeIsShownAsRefused() {
        assertEquals("已拒绝", Configuration.getExchangeState(Configuration.EXCHANGE_STATUS_NO));
        // A state other than the refusal constant, here "5", gets the other label.
        assertEquals("进行中", Configuration.getExchangeState("5"));
    }

    @Test
    public void eventsReachRegisteredObjectsOnMainThreadOnly() throws Exception {
        Listener in = new Listener();
        Listener out = new Listener();
        EventCenter.share().regist(in);
        EventCenter.share().regist(out);
        // out is removed before the post, so only in receives first, synchronously on the main
        // thread.
        EventCenter.share().unRegist(out);
        BaseEvent first = new BaseEvent();
        EventCenter.share().post(first);
        assertSame(first, in.got);
        assertNull(out.got);

        // posted off the main thread: delivered once the main looper runs
        final BaseEvent second = new BaseEvent();
        Thread t = new Thread(() -> EventCenter.share().post(second));
        t.start();
        t.join();
        // After join, the second event still has not arrived; it waits on the main looper, and
        // idling that looper delivers it.
        assertSame(first, in.got);
        ShadowLooper.idleMainLooper();
        assertSame(second, in.got);
        // Unregistering keeps this listener out of later tests that share the EventCenter
        // instance.
        EventCenter.share().unRegist(in);
    }
}
