/*
 * Gives canvas tests a running drawing screen and helpers that act as a user would: touches,
 * strokes, pinches, menu taps, dialog answers, colour picks and posting. Before each test,
 * AsyncTask work is set to run at once on the calling thread, the canvas is started through the
 * front screen's button, and the surface-size callback that a device sends is made by hand.
 * Helpers that start work end by waiting for the view's tasks and then draining the main looper,
 * so assertions see the finished drawing.
 */
package jp.co.zalveza.DrawingSquare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.zalveza.mycustomviewlib.MyAlphaViewMenuBar;

/** Drives the canvas from the front screen by touch, key and menu events, as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class CanvasDriver {
    /**
     * The surface size handed to the view, so pixel coordinates in tests run from 0 to 199.
     */
    static final int W = 200, H = 200;
    /**
     * Positions in the colour table, read row by row with six colours per row: 0 is row 0, column
     * 0, and 22 is row 3, column 4.
     */
    static final int RED = 0, BLACK = 22;
    ActivityController<Act1_Canvas> controller;
    Act1_Canvas canvas;
    Act1_CanvasView view;
    MyAlphaViewMenuBar top, bottom;

    @Before
    public void setUp() {
        // Background AsyncTask work now runs inside execute itself, so files and results exist as
        // soon as the triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        openCanvas();
    }

    /** Starts the canvas from the front screen and plays the host's part for the surface size. */
    void openCanvas() {
        Act0_Front front = Robolectric.setupActivity(Act0_Front.class);
        front.findViewById(R.id.act0_btn_canvas).performClick();
        // The canvas is built from the same Intent the front button started, so any extras it
        // carries reach the canvas.
        controller = Robolectric.buildActivity(Act1_Canvas.class, shadowOf(front).getNextStartedActivity()).setup();
        canvas = controller.get();
        // The drawing view is the first child of the act1_canvas container.
        view = (Act1_CanvasView) ((ViewGroup) canvas.findViewById(R.id.act1_canvas)).getChildAt(0);
        // Every registered surface callback is told the size W by H, as a device would report once
        // the surface is laid out.
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, W, H);
        }
        top = canvas.findViewById(R.id.act1_my_alphaview_menubar_top);
        bottom = canvas.findViewById(R.id.act1_my_alphaview_menubar_bottom);
        // Runs whatever setup posted to the main looper before any test begins.
        idle();
    }

    static void idle() {
        // Runs every task already due on the main looper, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch event with one pointer for each (x, y) pair. */
    static MotionEvent event(int action, float... xy) {
        // Values are read in pairs and a trailing odd value is ignored, so event(a, 1, 2, 3) has
        // one pointer at (1, 2).
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow index order, so the first pair is pointer 0 and the second is
            // pointer 1.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, button state, device, edge flags,
        // source and flags are 0, with precision 1.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    void touch(int action, float... xy) {
        // The event goes straight to the view, not through the activity.
        view.dispatchTouchEvent(event(action, xy));
    }

    /** One finger: down at the first point, moves through the rest, up at the last. */
    void stroke(float... xy) {
        // Given one pair, this is a tap: down and up at the same point with no move.
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        settle();
    }

    /** Two fingers go down at a and b, move to each of the following pairs, and lift. */
    void twoFingers(float... xy) {
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        // Pointer index 1 goes down while pointer 0 stays at its start, so the event carries both
        // pairs.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xy[0], xy[1], xy[2], xy[3]);
        // Each later group of four values is one move of both fingers; with only two groups, as in
        // a two-finger tap, there is one move to the same place.
        for (int i = 4; i < xy.length; i += 4) touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], xy[i + 2], xy[i + 3]);
        // e indexes the last group of four: pointer 1 lifts there first, then pointer 0 lifts
        // alone.
        int e = xy.length - 4;
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xy[e], xy[e + 1], xy[e + 2], xy[e + 3]);
        touch(MotionEvent.ACTION_UP, xy[e], xy[e + 1]);
        settle();
    }

    /**
     * Polls every 5 ms until the view reports no pending tasks, then drains the main looper so
     * that results posted back are applied.
     */
    void settle() {
        while (view.getTaskCount() > 0) LockSupport.parkNanos(5_000_000);
        idle();
    }

    void menu(int id) {
        // Ids are drawable resource ids; the top bar is checked first, then the bottom bar.
        MyAlphaViewMenuBar bar = top.getItems(id) != null ? top : bottom;
        bar.getItems(id).performClick();
        idle();
    }

    static void answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // which is a DialogInterface button code such as BUTTON_POSITIVE; the click's posted work
        // is drained before returning.
        dialog.getButton(which).performClick();
        idle();
    }

    static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Tests read an item's image alpha as its state: 50 dimmed, 255 available.
     */
    int alpha(int id) {
        return (top.getItems(id) != null ? top : bottom).getItems(id).getImageAlpha();
    }

    /** Picks a colour and a size on the colour screen and goes back to the canvas with them. */
    void pick(int colorNo, int sizeNo) {
        // The preferences item starts the colour screen for a result.
        menu(android.R.drawable.ic_menu_preferences);
        Intent config = shadowOf(canvas).getNextStartedActivityForResult().intent;
        Act101_ColorConfig act = Robolectric.buildActivity(Act101_ColorConfig.class, config).setup().get();
        TableLayout table = (TableLayout) act.findViewById(R.id.act2_colorconfig_colors);
        ((TableRow) table.getChildAt(colorNo / 6)).getChildAt(colorNo % 6).performClick();
        // sizeNo 0 to 9 picks the size1 to size10 buttons, e.g. 5 is size6; any other value
        // throws.
        int[] sizes = {R.id.act2_colorconfig_size1, R.id.act2_colorconfig_size2, R.id.act2_colorconfig_size3,
                R.id.act2_colorconfig_size4, R.id.act2_colorconfig_size5, R.id.act2_colorconfig_size6,
                R.id.act2_colorconfig_size7, R.id.act2_colorconfig_size8, R.id.act2_colorconfig_size9,
                R.id.act2_colorconfig_size10};
        act.findViewById(sizes[sizeNo]).performClick();
        // Back is how the colour screen returns its choice, and the assertion checks that it
        // finished.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(act.isFinishing());
        // The result is handed back by hand with the same Intent, so it reaches the canvas's
        // result handling.
        shadowOf(canvas).receiveResult(config, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
    }

    Bitmap drawing() {
        // The view's bitmap of the drawing, read after settle has let pending tasks finish.
        return view.getSaveBitmap();
    }

    static File temporaryPng() {
        // The fixed path under external storage where sharing writes its PNG.
        return new File(Environment.getExternalStorageDirectory(), "jp.co.zalveza/temporary/temp.png");
    }

    File backup() {
        // The backup sits in the app's private files folder, named by the filename_backup string.
        return canvas.getFileStreamPath(canvas.getString(R.string.filename_backup));
    }

    /** Presses upload and opens the post screen that the canvas asks for. */
    Act3_Post upload() {
        menu(android.R.drawable.ic_menu_upload);
        // The post screen is built from the Intent the canvas started, so it gets whatever upload
        // put in it.
        return Robolectric.buildActivity(Act3_Post.class, shadowOf(canvas).getNextStartedActivity()).setup().get();
    }

    /** Fills in the post screen, presses its post item and says yes. */
    static void post(Act3_Post post, String comment, String penName, String tag) {
        ((TextView) post.findViewById(R.id.act3_comment)).setText(comment);
        ((TextView) post.findViewById(R.id.act3_pen_name)).setText(penName);
        ((TextView) post.findViewById(R.id.act3_tag)).setText(tag);
        // The post item asks for confirmation first, and answering yes goes on with the post.
        shadowOf(post).clickMenuItem(R.id.action_post_act3_post_in_menu);
        idle();
        answer(AlertDialog.BUTTON_POSITIVE);
    }
}
