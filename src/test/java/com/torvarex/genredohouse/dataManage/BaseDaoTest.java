/*
 * Checks two storage behaviours. Building a BaseDao while no helper is held must trim the image
 * cache table to 1501 of its newest rows. HouseInfoService.getHouseQuery must match its area
 * argument against the area column of house_base_info.
 */
package com.torvarex.genredohouse.dataManage;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.service.HouseInfoService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseDaoTest {

    @Test
    public void theFirstDaoTrimsTheImageCacheToItsNewestRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        db.execSQL("delete from image");
        // 3001 rows, i from 0 to 3000, each with an 11-byte image and a timestamp one second after
        // the previous; i=3000 gives hour 0, minute 50, second 0, so text order matches insertion
        // order.
        for (int i = 0; i <= 3000; i++)
            db.execSQL("insert into image(url,img,date) values(?,?,?)", new Object[] { "u" + i, new byte[11],
                    String.format("2024-01-01 %02d:%02d:%02d", i / 3600, i / 60 % 60, i % 60) });
        db.close();
        Field helper = BaseDao.class.getDeclaredField("helper");
        helper.setAccessible(true);
        // Clearing the static helper makes the next constructor start as though no DAO had been
        // built in this process.
        helper.set(null, null);

        BaseDao dao = new BaseDao(context);
        // Of 3001 rows 1501 remain; the oldest, u0, is gone and the newest, u3000, is kept.
        assertEquals("1501", dao.query("select count(*) n from image", new String[] {}).get(0).getString("n"));
        assertTrue(dao.query("select url from image where url='u0'", new String[] {}).isEmpty());
        assertFalse(dao.query("select url from image where url='u3000'", new String[] {}).isEmpty());
    }

    @Test
    public void theHouseQueryFiltersTheAreaByItsOwnColumn() {
        HouseInfoService service = new HouseInfoService(0, null);
        service.cleanData("house_base_info");
        service.insert("house_base_info", row("1", "北京", "朝阳区"));
        service.insert("house_base_info", row("2", "北京", "海淀区"));
        // The area argument is a prefix of one row's area in the same city, and only that row may
        // come back.
        DBPage page = service.getHouseQuery(null, null, null, "北京", "海淀", null, 1);
        assertEquals(1, page.getDataList().size());
        assertEquals("2", page.getDataList().get(0).getString("house_id"));
    }

    private static DataRow row(String id, String city, String area) {
        DataRow r = new DataRow();
        r.set("house_id", id);
        r.set("city", city);
        r.set("area", area);
        // Each row's house_img is derived from its id.
        r.set("house_img", "h" + id + ".jpg");
        return r;
    }
}
