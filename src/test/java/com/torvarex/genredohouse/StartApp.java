package com.torvarex.genredohouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.torvarex.genredohouse.activity.LoadingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example (not a test): run with `mvn -B test -Dtest=StartApp`. Starts the backend stand-in, launches
 * LoadingActivity as a launcher does and follows each screen it opens (splash, the guide's pages, login, the five
 * main tabs of a demo user it registers), then starts once more as a later start does, printing each screen's
 * visible texts and saving a PNG of each under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp", shadows = StartApp.RealViewAnimator.class)
public class StartApp {
    /**
     * Robolectric's own ViewAnimator shadow keeps the shown child apart from the real field that
     * ViewSwitcher.getNextView reads, so the guide's ImageSwitcher would load each image into the shown view and
     * then switch to an empty one. This shadow lets the real ViewAnimator code run.
     */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {}

    private static final File DIR = new File("target/start");
    private int shots;

    @Test
    public void start() throws Exception {
        TestSupport.freshServer();
        TestSupport.newUser("13800000001", "demo123", "演示用户");
        DIR.mkdirs();

        Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        show("splash", loading);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

        Activity guide = next(loading);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            show("guide page " + (i + 1), guide);
        }
        guide.findViewById(R.id.guide_btn).performClick();

        Activity login = next(guide);
        ((EditText) login.findViewById(R.id.login_name)).setText("13800000001");
        ((EditText) login.findViewById(R.id.login_password)).setText("demo123");
        show("login", login);
        login.findViewById(R.id.login_login).performClick();
        TestSupport.waitFor("login", login::isFinishing);

        Activity main = next(login);
        int[] tabs = {R.id.tab_ll_1, R.id.tab_ll_2, R.id.tab_ll_3, R.id.tab_ll_4, R.id.tab_ll_5};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            settle();
            show("main tab " + (i + 1), main);
        }

        // A later start: the guide was seen and the user is logged in, so the splash leads straight to the main tabs.
        Activity again = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Activity later = next(again);
        settle();
        show("later start", later);
        System.out.println("PNGs saved in " + DIR.getAbsolutePath());
    }

    /** Starts the screen the activity opened last, as the system would. */
    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " opened nothing");
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Lets the page scroll finish and the replies to the requests a screen sent land (they come on loopj threads). */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Prints the screen's shown texts and saves it as a PNG at 480x800. */
    private void show(String name, Activity a) throws Exception {
        View decor = a.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap)); // drawing also settles a page scroll, so the texts are read after it
        File png = new File(DIR, String.format("%02d-%s.png", ++shots, name.replace(' ', '-')));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collect(decor, texts);
        System.out.println("== " + a.getClass().getSimpleName() + " (" + name + ") -> " + png.getPath());
        System.out.println("   " + String.join(" | ", texts));
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0) t = ((TextView) v).getHint();
            if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}

