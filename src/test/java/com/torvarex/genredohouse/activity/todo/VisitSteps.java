package com.torvarex.genredohouse.activity.todo;

import static com.torvarex.genredohouse.TestSupport.call;
import static com.torvarex.genredohouse.TestSupport.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarex.genredohouse.R;
import com.torvarex.genredohouse.TestSupport;
import com.torvarex.genredohouse.activity.MainContentActivity;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Steps the visit tests share: the app's choosers and date picker, a to-do page on the main screen, a session. */
final class VisitSteps {
    private VisitSteps() {}

    /** Opens a chooser by its label and taps the option at index. */
    static void choose(View label, int index) {
        label.performClick();
        ListView options = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.comp_single_choose_listview);
        options.performItemClick(options.getAdapter().getView(index, null, options), index, index);
    }

    /** Opens the date picker by its label, turns it to the day and confirms. */
    static void pickDate(View label, LocalDate d) {
        label.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.comp_date_picker)).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        dialog.findViewById(R.id.comp_date_picker_ok).performClick();
    }

    /** A to-do page made for a new main screen and shown over it, as the to-do tab would hold it. */
    static <F extends Fragment> F show(Function<MainContentActivity, F> make) {
        MainContentActivity main = Robolectric.buildActivity(MainContentActivity.class, new Intent()).setup().get();
        F page = make.apply(main);
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        return page;
    }

    /** A page of the main screen's to-do tab, once its pager has made it. */
    static Fragment page(MainContentActivity main, Class<? extends Fragment> type) {
        Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                List<Fragment> cs = f instanceof TodoFragment ? f.getChildFragmentManager().getFragments() : null;
                for (int i = 0; cs != null && i < cs.size(); i++) if (type.isInstance(cs.get(i))) found[0] = cs.get(i);
            }
            return found[0] != null && found[0].getView() != null;
        });
        return found[0];
    }

    static ListView list(Fragment page) {
        return (ListView) page.getView().findViewById(R.id.listview);
    }

    /** Row i of a list as the list's adapter draws it (its buttons carry their listeners). */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Real-name verification passed (submitted with the user's session, then passed by the operator); returns the session. */
    static String verify(String phone, String pwd, String userId) throws Exception {
        String sec = TestSupport.session(phone, pwd).getString("sec");
        call("11021", new JSONObject().put("user_id", userId).put("sec", sec).put("img_url", "/id.jpg"));
        StubServer.operatorReviewRealName(userId, true, "");
        return sec;
    }

}
