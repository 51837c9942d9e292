/*
 * Drives UserInfoEditAct and UserStatesActivity for a newly registered, logged-in user and checks
 * that choices made in dialogs reach Store. Dialogs are reached through
 * ShadowAlertDialog.getLatestAlertDialog, so each helper reads the dialog straight after the click
 * that opened it. Photos come from a real PNG file written to a temp file; its file Uri is handed
 * back as the album result. For the face photo, ImageCropActivity then runs and its result is
 * passed back the same way.
 */
package com.torvarex.genredohouse;

import static com.torvarex.genredohouse.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.activity.user.UserInfoEditAct;
import com.torvarex.genredohouse.activity.user.UserStatesActivity;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.component.ImageCropActivity;
import com.torvarex.genredohouse.component.LocationPickActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Jobs 6 and 7: edit my profile (fields, birth date, face photo pick, crop, upload) and set my state and wishes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ProfileTest {
    private String me;

    @Before
    public void setUp() throws Exception {
        freshServer();
        me = newUser("13700000001", "pass123", "老王");
        login("13700000001", "pass123");
    }

    /**
     * The profile passes in as the serializable extra "data", taken from LocalHelper, so the
     * editor can only be opened after setUp has logged in.
     */
    private static Activity openEditor() {
        Bundle b = new Bundle();
        b.putSerializable("data", LocalHelper.share().userInfoData);
        return Robolectric.buildActivity(UserInfoEditAct.class, new Intent().putExtras(b)).setup().get();
    }

    /** Taps a text field that opens a single-choice list and picks a row of it. */
    private static void choose(Activity a, int field, int row) {
        a.findViewById(field).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comp_single_choose_listview);
        shadowOf(list).performItemClick(row);
    }

    /**
     * Months passed to updateDate count from zero, so (1990, 4, 17) is stored as 1990-05-17 and
     * (1985, 0, 9) is shown as 1985-01-09. button chooses between the dialog's OK and cancel.
     */
    private static void pickDate(Activity a, int y, int m, int d, int button) {
        a.findViewById(R.id.user_edit_birth_text).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dlg.findViewById(R.id.comp_date_picker)).updateDate(y, m, d);
        dlg.findViewById(button).performClick();
    }

    @Test
    public void editProfileWithFacePhoto() throws Exception {
        Activity a = openEditor();
        ((EditText) a.findViewById(R.id.name_text)).setText("王大厨");
        choose(a, R.id.sex_text, 1);
        choose(a, R.id.user_edit_user_state_text, 0);
        pickDate(a, 1990, 4, 17, R.id.comp_date_picker_ok);

        a.findViewById(R.id.face_image).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dynamic_photo_book).performClick();
        // The album is started for a result, so the intent comes from
        // getNextStartedActivityForResult and is passed back unchanged so the editor can match the
        // reply.
        Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
        // A real 40x30 PNG file is written so that decoding the returned Uri works.
        File png = File.createTempFile("face", ".png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent toCrop = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageCropActivity.class.getName(), toCrop.getComponent().getClassName());
        Activity crop = Robolectric.buildActivity(ImageCropActivity.class, toCrop).setup().get();
        crop.findViewById(R.id.confirmBtn).performClick();
        // The crop screen's own result code and intent are handed back against the intent that
        // opened it.
        shadowOf(a).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Waits until the most recently shown dialog has closed; that is taken as the end of the
        // upload.
        waitFor("the upload", () -> !ShadowDialog.getLatestDialog().isShowing());

        a.findViewById(R.id.save_btn).performClick();
        waitFor("the save", () -> "保存成功!".equals(ShadowToast.getTextOfLatestToast()));
        Store.User u = Store.user(me);
        assertEquals("王大厨", u.get("nick_name"));
        assertEquals("女", u.get("sex"));
        assertEquals("1990-05-17", u.get("birth"));
        assertTrue(u.get("face_url"), u.get("face_url").startsWith("/" + me + "_"));
        assertNotNull(Store.image(u.get("face_url")));

        // Clears the session and logs in again, so the reopened editor shows what the server
        // stored, not the edited local copy.
        LocalHelper.share().clean();
        login("13700000001", "pass123");
        Activity again = openEditor();
        assertEquals("王大厨", ((TextView) again.findViewById(R.id.name_text)).getText().toString());
        assertEquals("1990-05-17", ((TextView) again.findViewById(R.id.user_edit_birth_text)).getText().toString());
    }

    @Test
    public void birthPickerStartsFromTheShownDate() {
        Activity a = openEditor();
        pickDate(a, 1985, 0, 9, R.id.comp_date_picker_ok);
        // Opening the picker again must show the year set before. Cancel must then leave the shown
        // date as it was.
        a.findViewById(R.id.user_edit_birth_text).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1985, ((DatePicker) dlg.findViewById(R.id.comp_date_picker)).getYear());
        dlg.findViewById(R.id.comp_date_picker_cancel).performClick();
        assertEquals("1985-01-09", ((TextView) a.findViewById(R.id.user_edit_birth_text)).getText().toString());
    }

    @Test
    public void setStateAndWishes() {
        Activity a = Robolectric.buildActivity(UserStatesActivity.class, new Intent().putExtra("state", "")).setup().get();
        a.findViewById(R.id.user_states_wish).performClick();
        AlertDialog wishes = ShadowAlertDialog.getLatestAlertDialog();
        // Picks rows 0 and 2 of the multi-choice list. Only the count is checked, through the
        // comma split, not the names.
        ListView cities = wishes.findViewById(R.id.comp_mult_choose_listview);
        shadowOf(cities).performItemClick(0);
        shadowOf(cities).performItemClick(2);
        wishes.findViewById(R.id.comp_mult_ok).performClick();
        String wish = ((TextView) a.findViewById(R.id.user_states_wish)).getText().toString();
        assertEquals(2, wish.split(",").length);
        choose(a, R.id.user_states_text1, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.user_states_want_to_live).getVisibility());
        a.findViewById(R.id.user_states_text2).performClick();
        Intent toPick = shadowOf(a).getNextStartedActivity();
        Activity pick = Robolectric.buildActivity(LocationPickActivity.class, toPick).setup().get();
        // Confirms the picker's default place without moving it. Only a non-empty address and
        // latitude are required.
        pick.findViewById(R.id.loc_picker_ok).performClick();
        waitFor("the place", pick::isFinishing);
        shadowOf(a).receiveResult(toPick, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        String addr = ((TextView) a.findViewById(R.id.user_states_text2)).getText().toString();
        assertFalse(addr.isEmpty());

        a.findViewById(R.id.user_states_save).performClick();
        waitFor("the save", a::isFinishing);
        Store.User u = Store.user(me);
        assertEquals("交换居住", u.get("user_state"));
        assertEquals(addr, u.get("addr_want"));
        assertEquals(wish, u.get("wish_home"));
        assertFalse(u.get("lat_want").isEmpty());
        // Saving the state must leave other profile fields, such as the nickname, as they were.
        assertEquals("老王", u.get("nick_name"));
    }
}
