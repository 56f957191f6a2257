/*
 * Places MyAppsSummaryView in a Robolectric activity against the local apps server. It checks the
 * ten cells the view shows, their store links and name toasts, how the cells wrap onto a second
 * line, and that nothing shows without a network. setUp makes AsyncTasks run at once on the
 * calling thread, so the view's loading is done when the main looper is idled. Each test gets its
 * own server process, which tearDown stops.
 */
package jp.co.zalveza.mycustomviewlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import jp.co.zalveza.DrawingSquare.StubServer;

/** MyAppsSummaryView against the apps server's stand-in, which lists eleven apps. */
@RunWith(RobolectricTestRunner.class)
public class AppsSummaryTest {
    StubServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Running tasks inline keeps the view's loading on the test thread, so idling the looper
        // is the only wait needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = StubServer.start();
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** As inflation would: the two-argument constructor with an attribute set. */
    MyAppsSummaryView place() {
        MyAppsSummaryView view = new MyAppsSummaryView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(view);
        // Idling runs whatever the view queued on the main looper while it loaded.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    static ImageView image(MyAppsSummaryView view, int i) {
        return (ImageView) view.getChildAt(i).findViewById(R.id.mcv_appssummaryview_image);
    }

    @Test
    public void showsTenAppsThatOpenTheirStorePageAndToastTheirName() {
        MyAppsSummaryView view = place();
        // The count is ten although the server's list is longer.
        assertEquals(10, view.getChildCount());
        for (int i = 0; i < 10; i++) {
            assertEquals(View.VISIBLE, view.getChildAt(i).getVisibility());
            assertEquals(View.VISIBLE, image(view, i).getVisibility());
            assertNotNull(((BitmapDrawable) image(view, i).getDrawable()).getBitmap());
        }
        image(view, 2).performClick();
        // Index 2 is the third app, so its package ends in app03, and the click opens that
        // package's market page.
        assertEquals(Uri.parse("market://details?id=jp.co.zalveza.app03"), shadowOf(activity).getNextStartedActivity().getData());
        image(view, 2).performLongClick();
        assertEquals("Clock", ShadowToast.getTextOfLatestToast());
        image(view, 3).performLongClick(); // a name given once, with no divider, stands for both
        assertEquals("Calculator", ShadowToast.getTextOfLatestToast());

        // The toast name follows the default locale, so a new view is placed after switching to
        // Japanese. The old locale is restored afterwards so that later tests are not affected.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            image(place(), 2).performLongClick();
            assertEquals("時計", ShadowToast.getTextOfLatestToast());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cellsWrapFiveToALineAfterAFocusChangeWhileTheyWereHidden() {
        // wrap_content in a row that does not limit its width, so the cells keep their size
        HorizontalScrollView row = new HorizontalScrollView(activity);
        MyAppsSummaryView view = new MyAppsSummaryView(activity, Robolectric.buildAttributeSet().build());
        row.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(row);
        view.onWindowFocusChanged(true); // the cells are still hidden, with no width
        shadowOf(Looper.getMainLooper()).idle();
        // This second focus change comes after idling has given the cells their size, and it is
        // the one that wraps them.
        view.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        View first = view.getChildAt(0), sixth = view.getChildAt(5);
        // The sixth cell starts a new line: it lines up with the first on the left and sits
        // directly below it.
        assertEquals(first.getLeft(), sixth.getLeft());
        assertEquals(first.getBottom(), sixth.getTop());
    }

    @Test
    public void withoutANetworkNothingLoads() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the view finds no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        MyAppsSummaryView view = place();
        assertEquals(10, view.getChildCount());
        // The ten cells are still made, but all of them stay GONE.
        for (int i = 0; i < 10; i++) assertEquals(View.GONE, view.getChildAt(i).getVisibility());
    }
}
