/*
 * Checks ImageHttpHelper's caching with native graphics. A reply body that decodes to no bitmap
 * must reach neither the view nor the cache. Cached bitmaps must stay unrecycled after 17 entries,
 * and after a view holding one of them is released through recycle.
 */
package com.torvarex.genredohouse.network;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageHttpHelperTest {

    @Test
    public void anUndecodableImageBodyIsNeitherShownNorCached() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        new ImageHttpHandler(RuntimeEnvironment.getApplication(), "broken.jpg", view) {
            // doLoadImgDone fails the test if it is ever called, so the text body must be dropped
            // before display.
            @Override public void doLoadImgDone(Bitmap img) { fail("nothing to show"); }
        }.onSuccess(200, null, "not an image, just text".getBytes());
        assertNull(view.getDrawable());
        assertNull(ImageHttpHelper.getInstance().getImgFromDB("broken.jpg"));
    }

    @Test
    public void cachedBitmapsStayUsableAfterEvictionAndAfterAViewIsReleased() {
        ImageHttpHelper helper = ImageHttpHelper.getInstance();
        Bitmap[] shown = new Bitmap[17];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            helper.setImgCache("cache" + i, shown[i]);
        }
        // None of the 17 bitmaps may be recycled, even if the cache has dropped some entries.
        for (Bitmap b : shown) assertFalse(b.isRecycled());

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(shown[16]);
        view.setTag("");
        // recycle on a view showing a cached bitmap must leave the cache usable: getImg for its
        // key returns a bitmap that is not recycled.
        helper.recycle(view);
        assertFalse(helper.getImg("cache16", null, 1).isRecycled());
    }
}
