package com.torvarex.genredohouse.activity;

import static com.torvarex.genredohouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.torvarex.genredohouse.base.DeviceHelper;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.LogHelper;
import com.torvarex.genredohouse.dataManage.EnumData;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Row;
import stubserver.Store;

/**
 * Job 31: at start the main tabs load the option lists (20009) and check the version, and the first use on a new
 * day uploads the previous day's usage (10014). Its own class: the usage log is read once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChecksTest {
    @Test
    public void startLoadsOptionsChecksVersionAndUploadsYesterdaysUsage() throws Exception {
        freshServer();
        String me = newUser("13800000001", "pass123", "阿明");
        shadowOf(login("13800000001", "pass123")).getNextStartedActivity();
        AlertDialog loginWait = ShadowAlertDialog.getLatestAlertDialog();
        // Yesterday's counters, as the app saved them when it was closed yesterday.
        String yesterday = LocalDate.now().minusDays(1).toString();
        DeviceHelper.appContext.getSharedPreferences(LogHelper.USER_DATA_CACHE_FILE, Context.MODE_PRIVATE).edit()
                .putString("create_date", yesterday).putInt("open_num", 3).putInt("last_time", 125)
                .putInt("click_house", 2).putString("max_usage", "09:00,09:02").commit();

        // The stand-in's version equals the app's: the lists load and no update is offered.
        Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup();
        EnumData options = LocalHelper.share().enumData;
        waitFor("the option lists", () -> options.house_style_arr.length > 0);
        assertEquals("现代简约", options.house_style_arr[0]);
        assertEquals("北京市", options.city_arr[0]);
        assertEquals(5, options.getData().family_state_arr.length);
        assertSame(loginWait, ShadowAlertDialog.getLatestAlertDialog());

        waitFor("the usage upload", () -> !Store.table("usage_log").isEmpty());
        Row log = Store.table("usage_log").get(0);
        assertEquals(yesterday, log.str("create_date"));
        assertEquals(me, log.str("user_id"));
        assertEquals("3", log.str("open_num"));
        assertEquals("125", log.str("last_time"));
        assertEquals("2", log.str("click_house"));
        assertEquals("09:00,09:02", log.str("max_usage"));

        // A newer version on the stand-in: the next start offers the update, which opens the install address.
        Store.seed().getJSONObject("options").put("SYS_ADNROID_VERSION", "1.1");
        MainContentActivity main = Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup().get();
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != loginWait);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("http://images.houseapp.example/app/house.apk",
                shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(1, Store.table("usage_log").size());
    }
}
