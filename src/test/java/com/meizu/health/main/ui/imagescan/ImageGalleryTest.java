/*
 * Drives the image gallery screen through an intent that holds a list of image URLs and a start
 * index, and checks four things: the page counter, a swipe, saving on a long press, and closing on
 * a single tap. galleryIntent builds the extras the activity reads. browseAndSave replays the
 * whole sequence and is public so the web page test can pass in the intent that a page's
 * openGallery call started. The counter checks expect exactly three URLs, with the second one
 * being the green image the long press targets.
 */
package com.meizu.health.main.ui.imagescan;

import static com.meizu.health.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.widget.gallery.ZoomImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandIns;

/** The gallery a page opens (web.openGallery's extras): counter, swipe, long press saves, tap closes. */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryTest {

    /**
     * Puts the URL list and the start index under the keys the gallery reads; start 0 with three
     * URLs is what makes the counter read "1/3".
     */
    static Intent galleryIntent(int start, String... urls) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("url_gallery", new ArrayList<>(Arrays.asList(urls)));
        intent.putExtra("index_default", start);
        return intent;
    }

    /** Plays the gallery from the intent a page's openGallery started: 1/3, swipe 2/3, long press saves. */
    public static void browseAndSave(Intent started) throws Exception {
        StandIns.startAll();
        // setup() runs create, start and resume, so the views exist and are laid out before they
        // are looked up below.
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, started).setup().get();
        TextView index = gallery.findViewById(R.id.gallery_index);
        ViewPager pager = gallery.findViewById(R.id.gallery_viewpager);
        assertEquals("1/3", index.getText().toString());
        pager.setCurrentItem(1);
        assertEquals("2/3", index.getText().toString());

        // Each page view is tagged with its own URL, so this lookup only finds a view when the
        // intent carried this exact URL.
        ZoomImageView second = pager.findViewWithTag("http://h5-iot.example/img/00FF00.png");
        long now = SystemClock.uptimeMillis();
        second.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Idling the main looper past the long-press timeout, plus a 100 ms margin, lets the
        // pending long-press fire while the DOWN event has no matching UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = menu.findViewById(R.id.content_list);
        // Clicks the first entry of the long-press menu, the entry that saves the picture.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        // The save finishes asynchronously, so the test polls until a toast starting with the save
        // prefix appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("保存图片到"));
        // Whatever follows the prefix in the toast is taken as the saved path; the path must end
        // with the image's file name and point to a non-empty file.
        String path = ShadowToast.getTextOfLatestToast().substring("保存图片到".length());
        assertTrue(path, path.endsWith("00FF00.png") && new File(path).length() > 0);

        // A new DOWN/UP pair 1000 ms later and 50 ms apart counts as a tap, not as part of the
        // long press. Idling past the double-tap timeout lets the tap be confirmed as a single
        // tap, which closes the screen.
        second.dispatchTouchEvent(MotionEvent.obtain(now + 1000, now + 1000, MotionEvent.ACTION_DOWN, 10, 10, 0));
        second.dispatchTouchEvent(MotionEvent.obtain(now + 1000, now + 1050, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void galleryCountsSwipesAndSavesOnLongPress() throws Exception {
        // Start index 0 with three URLs, in the order browseAndSave's counter and tag checks
        // expect.
        browseAndSave(galleryIntent(0, "http://h5-iot.example/img/FF0000.png",
                "http://h5-iot.example/img/00FF00.png", "http://h5-iot.example/img/0000FF.png"));
    }
}
