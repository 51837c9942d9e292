/*
 * Walks the real-name verification flow. It opens the screen and waits for the first state text,
 * adds two album photos through the last tile of the photo grid, and submits. It then checks the
 * stored application and its images, and that CustService's local messages gained nothing. Each
 * open() builds a new activity, so the pending state and the passed state after
 * StubServer.operatorReviewRealName are each read from a new query.
 */
package com.torvarex.genredohouse;

import static com.torvarex.genredohouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvarex.genredohouse.activity.user.RealNameAuthenticationActivity;
import com.torvarex.genredohouse.service.CustService;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Row;
import stubserver.Store;
import stubserver.StubServer;

/** Job 9: real-name verification: add two photos, submit, see the state once the operator passes it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class RealNameTest {

    private static Activity open() {
        Activity a = Robolectric.buildActivity(RealNameAuthenticationActivity.class, new Intent()).setup().get();
        // Waits until the state text no longer starts with its initial querying text.
        waitFor("the state", () -> !state(a).startsWith("查询中"));
        return a;
    }

    private static String state(Activity a) {
        return ((TextView) a.findViewById(R.id.realname_authentication_state)).getText().toString();
    }

    /** The "add" tile is the last tile of the photo grid. */
    private static void addPhotoFromAlbum(Activity a, int n) throws Exception {
        View tile = a.findViewById(R.id.realname_authentication_img);
        while (tile instanceof ViewGroup) tile = ((ViewGroup) tile).getChildAt(((ViewGroup) tile).getChildCount() - 1);
        tile.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dynamic_photo_book).performClick();
        Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
        File png = File.createTempFile("idcard", ".png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        TextView count = a.findViewById(R.id.realname_authentication_img_num);
        // n is the expected total, so the second call waits for the count to begin with 2.
        waitFor("photo " + n, () -> count.getText().toString().startsWith("已选 " + n));
    }

    @Test
    public void addPhotosSubmitAndSeeThePassedState() throws Exception {
        freshServer();
        String me = newUser("13600000001", "pass123", "小周");
        login("13600000001", "pass123");

        Activity a = open();
        assertEquals("还没有认证", state(a));
        addPhotoFromAlbum(a, 1);
        addPhotoFromAlbum(a, 2);
        a.findViewById(R.id.realname_authentication_commit).performClick();
        waitFor("the submission", a::isFinishing);

        Row app = Store.table("realname").get(0);
        assertEquals(me, app.str("user_id"));
        assertEquals("1", app.str("state"));
        // img_url holds the photo paths separated by commas, and each one must name a stored
        // image.
        String[] photos = app.str("img_url").split(",");
        assertEquals(2, photos.length);
        for (String p : photos) assertNotNull(p, Store.image(p));
        // The submission's reply is not a message: the local messages and their sync cursor stay untouched.
        CustService cs = new CustService(1, null);
        assertEquals(0, cs.getUserMessagesFromDB(1).getDataList().size());
        // The message-sync cursor read from CustService's file must still be the empty string.
        assertEquals("", cs.getFromFile(CustService.KLAST_GET_MESSAGES_DATE));

        assertEquals("认证中", state(open()));
        // The advice passed to the review is expected back on the screen word for word.
        StubServer.operatorReviewRealName(me, true, "资料清晰");
        Activity after = open();
        assertEquals("已认证", state(after));
        assertEquals("资料清晰", ((TextView) after.findViewById(R.id.realname_authentication_advice)).getText().toString());
    }
}
