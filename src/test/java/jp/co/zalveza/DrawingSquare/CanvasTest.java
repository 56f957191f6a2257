/*
 * Checks the drawing screen end to end through CanvasDriver: strokes and dots, zoom, undo and
 * redo, eraser, clear, colour and size choice, saving through the media store, sharing, help, bar
 * toggling, leaving, backup restore and the low-memory wait. Each test starts on a fresh canvas
 * from setUp and asserts on pixels of the view's bitmap, item alpha, dialogs and started Intents.
 * Nested classes play the host's part where a device acts differently: a surface that throws on an
 * unlock without a lock, a media store provider that accepts any row, and a heap that reports
 * itself full.
 */
package jp.co.zalveza.DrawingSquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;


/** The canvas jobs, driven from the front screen by touch, key and menu events. */
public class CanvasTest extends CanvasDriver {
    @Test
    public void drawsStrokesAndDotsThroughTheZoom() {
        pick(RED, 5); // 12 px
        // Two horizontal red strokes at y 40 and y 160, then a single tap at the centre.
        stroke(20, 40, 60, 40, 100, 40, 140, 40, 180, 40);
        stroke(20, 160, 60, 160, 100, 160, 140, 160, 180, 160);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        settle();
        Bitmap b = drawing();
        // A 12 px line centred on y 40 reaches 6 px either side, so y 44 is red and y 48 is white.
        assertEquals(Color.RED, b.getPixel(100, 40));
        assertEquals(Color.RED, b.getPixel(100, 44));
        assertEquals(Color.WHITE, b.getPixel(100, 48));
        assertEquals(Color.RED, b.getPixel(100, 160));
        assertEquals(Color.RED, b.getPixel(100, 100));
        // Row 70 lies between the top stroke and the dot, so it stays blank.
        assertEquals(Color.WHITE, b.getPixel(100, 70));

        // pinch out around the centre to twice the size: screen (x, y) is image (x + 100, y + 100) / 2
        twoFingers(80, 100, 120, 100, 40, 100, 160, 100, 15.147f, 100, 184.853f, 100);
        stroke(20, 60, 60, 60, 100, 60, 140, 60, 180, 60);
        b = drawing();
        // With the pinch, screen x 100 stays image x (100 + 100) / 2 = 100 and screen y 60 becomes
        // (60 + 100) / 2 = 80, so the stroke lands on image row 80 while row 60 stays white.
        assertEquals(Color.RED, b.getPixel(100, 80));
        assertEquals(Color.WHITE, b.getPixel(100, 60));

        // a two-finger tap puts the zoom back
        twoFingers(90, 120, 110, 120, 90, 120, 110, 120);
        stroke(20, 130, 60, 130, 100, 130, 140, 130, 180, 130);
        // Once the zoom is reset, screen and image match again, so screen row 130 is image row
        // 130.
        assertEquals(Color.RED, drawing().getPixel(100, 130));
    }

    @Test
    public void aTapDrawsADotAsWideAsTheBrush() {
        // The test expects size button i to give a brush exactly size[i] pixels wide.
        int[] size = canvas.getResources().getIntArray(R.array.size);
        for (int i = 0; i < size.length; i++) {
            pick(BLACK, i);
            float c = 100 + (size[i] % 2) / 2f; // odd widths centre on a pixel, even ones between two
            touch(MotionEvent.ACTION_DOWN, c, c);
            touch(MotionEvent.ACTION_UP, c, c);
            settle();
            Bitmap b = drawing();
            int covered = 0;
            // Counts dark pixels along row 100: a width of 5 tapped at 100.5 should darken 98 to
            // 102, and a width of 12 tapped at 100 should darken 94 to 105.
            for (int x = 0; x < W; x++) if (Color.red(b.getPixel(x, 100)) < 128) covered++;
            assertEquals("width " + size[i], size[i], covered);
            // Undo removes the dot, so each width is measured on a blank canvas.
            menu(R.drawable.ic_menu_undo);
        }
    }

    @Test
    public void undoAndRedoStepThroughTheStrokes() {
        // Both start dimmed because there is no history yet.
        assertEquals(50, alpha(R.drawable.ic_menu_undo));
        assertEquals(50, alpha(R.drawable.ic_menu_redo));
        pick(RED, 5);
        stroke(20, 50, 100, 50, 180, 50);
        stroke(20, 150, 100, 150, 180, 150);
        assertEquals(255, alpha(R.drawable.ic_menu_undo));
        // One undo removes only the latest stroke, the one at y 150.
        menu(R.drawable.ic_menu_undo);
        assertEquals(Color.RED, drawing().getPixel(100, 50));
        assertEquals(Color.WHITE, drawing().getPixel(100, 150));
        assertEquals(255, alpha(R.drawable.ic_menu_redo));
        menu(R.drawable.ic_menu_undo);
        assertEquals(Color.WHITE, drawing().getPixel(100, 50));
        // After both strokes are undone the history is empty, so undo dims.
        assertEquals(50, alpha(R.drawable.ic_menu_undo));
        menu(R.drawable.ic_menu_redo);
        menu(R.drawable.ic_menu_redo);
        assertEquals(Color.RED, drawing().getPixel(100, 150));
        // Redo dims once every undone stroke is back.
        assertEquals(50, alpha(R.drawable.ic_menu_redo));
    }

    @Test
    public void theEraserClearsPixels() {
        pick(RED, 7);
        stroke(20, 100, 100, 100, 180, 100);
        ImageButton pen = bottom.getItems(android.R.drawable.ic_menu_edit);
        menu(android.R.drawable.ic_menu_edit);
        // The same button now shows the eraser icon, so the next stroke erases.
        assertEquals(R.drawable.ic_menu_erase, shadowOf(pen.getDrawable()).getCreatedFromResId());
        stroke(100, 20, 100, 100, 100, 180);
        // The erased crossing turns white, while the red line at x 60 is untouched.
        assertEquals(Color.WHITE, drawing().getPixel(100, 100));
        assertEquals(Color.RED, drawing().getPixel(60, 100));
        // the cache behind the drawing, as the backup keeps it, is transparent there
        assertEquals(0, Color.alpha(BitmapFactory.decodeFile(backup().getPath()).getPixel(100, 100)));
        // Pressing the button again switches back to the pen.
        menu(android.R.drawable.ic_menu_edit);
        assertEquals(android.R.drawable.ic_menu_edit, shadowOf(pen.getDrawable()).getCreatedFromResId());
    }

    /** The host's surface: as on a device, unlocking a canvas that lockCanvas did not give throws. */
    @Implements(SurfaceView.class)
    public static class StrictSurface extends ShadowSurfaceView {
        @Implementation
        protected SurfaceHolder getHolder() {
            SurfaceHolder holder = getFakeSurfaceHolder(); // its lockCanvas gives no canvas
            // The proxy forwards each call by reflection; only unlockCanvasAndPost with a null
            // canvas is caught, so any drawing path that unlocks without a lock fails the test.
            return (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                    (proxy, m, a) -> {
                        if (m.getName().equals("unlockCanvasAndPost") && a[0] == null) throw new IllegalArgumentException("not locked");
                        return m.invoke(holder, a);
                    });
        }
    }

    @Test
    @Config(shadows = StrictSurface.class) // drawing and clear go on while the surface gives no canvas
    public void clearAsksThenEmptiesTheCanvasAndHistory() {
        pick(RED, 5);
        stroke(20, 100, 100, 100, 180, 100);
        menu(R.drawable.ic_menu_clear);
        // Clear asks first, with the delete confirmation.
        assertEquals(canvas.getString(R.string.message_delete_conf), latestMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.WHITE, drawing().getPixel(100, 100));
        // Clear removes the undo history along with the pixels, and with the canvas blank, clear
        // itself dims.
        assertEquals(50, alpha(R.drawable.ic_menu_undo));
        assertEquals(50, alpha(R.drawable.ic_menu_clear));
    }

    @Test
    public void colourScreenSetsTheBrush() {
        menu(android.R.drawable.ic_menu_preferences);
        Intent config = shadowOf(canvas).getNextStartedActivityForResult().intent;
        // The colour screen opens with the current colour, which is BLACK (22) before any pick.
        assertEquals(BLACK, config.getIntExtra("color", -1));
        Act101_ColorConfig act = Robolectric.buildActivity(Act101_ColorConfig.class, config).setup().get();
        TableLayout table = (TableLayout) act.findViewById(R.id.act2_colorconfig_colors);
        // Four rows of six hold up to 24 colours.
        assertEquals(4, table.getChildCount());
        // Row 1, column 2 is colour 8, the blue one.
        ImageView blue = (ImageView) ((TableRow) table.getChildAt(1)).getChildAt(2);
        blue.performClick();
        // The chosen colour swaps to its highlighted image.
        assertEquals(R.drawable.color_09_on, shadowOf(blue.getDrawable()).getCreatedFromResId());
        act.findViewById(R.id.act2_colorconfig_size10).performClick();
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(canvas).receiveResult(config, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        stroke(20, 100, 100, 100, 180, 100);
        assertEquals(Color.BLUE, drawing().getPixel(100, 100));
        assertEquals(Color.BLUE, drawing().getPixel(100, 122)); // 48 px wide
        // Half of 48 is 24, so 22 px from the centre line is blue and 26 px is white.
        assertEquals(Color.WHITE, drawing().getPixel(100, 126));
    }

    /** The host's media store: it takes the row as given (Robolectric's own refuses _data). */
    public static class MediaStoreHost extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert gets id 1, which matches the output stream the save test registers for
         * EXTERNAL_CONTENT_URI/1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        /**
         * The other calls report no rows or no change.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void saveWritesThePngThroughTheMediaStore() {
        pick(RED, 5);
        stroke(20, 100, 100, 100, 180, 100);
        // Registering under the media authority sends MediaStore inserts to MediaStoreHost.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreHost());
        // png receives bytes only through the 1 << 20 (1 MiB) buffer registered below, which is
        // larger than this PNG, so nothing arrives until the stream is closed.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // as a file's stream, the host's stream buffers: the bytes arrive when it is closed
        shadowOf(canvas.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new BufferedOutputStream(png, 1 << 20));
        menu(R.drawable.ic_menu_save);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The first insert is the image row, and its values carry the display name and the full
        // path.
        ContentValues values = shadowOf(canvas.getContentResolver()).getInsertStatements().get(0).getContentValues();
        String name = values.getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        // The name is DSfA_, eight digits, an underscore, six digits and .png.
        assertTrue(name, name.matches("DSfA_\\d{8}_\\d{6}\\.png"));
        // The DATA path ends in jp.co.zalveza/DrawingSquare followed by the same name.
        assertTrue(values.getAsString(MediaStore.Images.Media.DATA).endsWith("jp.co.zalveza/DrawingSquare/" + name));
        // Decoding works only if the canvas closed the stream, since until then the bytes sit in
        // the buffer.
        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        assertEquals(Color.RED, saved.getPixel(100, 100));
        assertEquals(Color.WHITE, saved.getPixel(100, 50));
        // A success message follows the write.
        assertEquals(canvas.getString(R.string.message_save_success), latestMessage());
    }

    @Test
    public void shareWritesTheTemporaryPngAndOpensAChooser() {
        pick(RED, 5);
        stroke(20, 100, 100, 100, 180, 100);
        menu(android.R.drawable.ic_menu_share);
        // Sharing writes the drawing to the temporary PNG before it starts anything.
        assertEquals(Color.RED, BitmapFactory.decodeFile(temporaryPng().getPath()).getPixel(100, 100));
        Intent chooser = shadowOf(canvas).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND of image/png whose stream is the temporary file's uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(temporaryPng()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void onABlankCanvasClearSaveShareAndUploadDoNothing() {
        // Each of these items is dimmed while nothing is drawn, and pressing it must open no
        // dialog, start no activity and write no temporary file.
        for (int id : new int[] {R.drawable.ic_menu_clear, R.drawable.ic_menu_save,
                android.R.drawable.ic_menu_share, android.R.drawable.ic_menu_upload}) {
            assertEquals(50, alpha(id));
            menu(id);
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(canvas).getNextStartedActivity());
        assertFalse(temporaryPng().exists());
    }

    @Test
    public void helpOpensTheHelpImageAndCloseReturns() {
        menu(android.R.drawable.ic_menu_help);
        Intent intent = shadowOf(canvas).getNextStartedActivity();
        Act2_Help help = Robolectric.buildActivity(Act2_Help.class, intent).setup().get();
        ImageView image = help.findViewById(R.id.act2_help);
        // Help shows the canvas help image, and its close button finishes that screen.
        assertEquals(R.drawable.act1_help, shadowOf(image.getDrawable()).getCreatedFromResId());
        help.findViewById(R.id.act2_close).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void longPressAndMenuKeyToggleTheBarsAndButtonsShowHelp() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Holding for 1 s lets the long-press timeout fire on the main looper before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, 100, 100);
        settle();
        // A long press hides both bars.
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(Color.WHITE, drawing().getPixel(100, 100)); // a long press draws nothing
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)); // held: once
        // A held key acts once, so down, repeat and up together toggle the bars back to visible a
        // single time.
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // A long click on a bar item shows that item's help text in a dialog.
        bottom.getItems(R.drawable.ic_menu_undo).performLongClick();
        idle();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(canvas.getString(R.string.help_act1_undo),
                ((TextView) help.findViewById(R.id.mcv_help_message)).getText().toString());
    }

    @Test
    public void backAsksThenRemovesTheTemporaryFilesAndCloses() {
        pick(RED, 5);
        stroke(20, 100, 100, 100, 180, 100);
        menu(android.R.drawable.ic_menu_share);
        assertTrue(temporaryPng().exists());
        assertTrue(backup().exists());
        // Back does not close the screen at once; it waits for an answer.
        canvas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(canvas.isFinishing());
        // Yes removes the temporary PNG and the backup, then finishes the screen.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(temporaryPng().exists());
        assertFalse(backup().exists());
        assertTrue(canvas.isFinishing());
    }

    @Test
    public void aNewCanvasRestoresTheBackup() {
        pick(RED, 5);
        stroke(20, 100, 100, 100, 180, 100);
        // The stroke leaves a backup file, which the next canvas takes as a sign of an abnormal
        // termination.
        assertTrue(backup().exists());
        // A second canvas opens while the backup still exists.
        openCanvas();
        assertEquals(canvas.getString(R.string.message_abnormal_termination), latestMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Color.RED, drawing().getPixel(100, 100));
        // the restored drawing goes into the history on the view's own thread
        for (int i = 0; i < 400 && alpha(R.drawable.ic_menu_save) != 255; i++) {
            // At most 400 tries of 5 ms each, about 2 s, waiting for save to become available.
            LockSupport.parkNanos(5_000_000);
            idle();
        }
        assertEquals(255, alpha(R.drawable.ic_menu_save));
    }

    @Test
    public void aBackupStillWritingWhenTheCanvasClosesKeepsTheStroke() {
        List<Runnable> running = new ArrayList<Runnable>();
        // Queued tasks are held instead of run, so the backup write is still pending when the
        // canvas is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        pick(RED, 5);
        stroke(20, 100, 100, 100, 180, 100);
        controller.pause().stop().destroy();
        // Running the tasks only after destroy shows that the pending write still holds the
        // stroke's pixels.
        running.forEach(Runnable::run);
        assertEquals(Color.RED, BitmapFactory.decodeFile(backup().getPath()).getPixel(100, 100));
    }

    /** The host's part: a heap that reports itself nearly full. */
    @Implements(Debug.class)
    public static class FullHeap {
        @Implementation
        protected static long getNativeHeapAllocatedSize() {
            // Reports native heap use equal to the runtime's maximum memory.
            return Runtime.getRuntime().maxMemory();
        }
    }

    @Test
    @Config(shadows = FullHeap.class)
    public void aFullHeapMakesAStrokeWait() {
        // With the heap reported full, the stroke makes the canvas show a wait dialog.
        stroke(20, 100, 100, 100, 180, 100);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        assertEquals(canvas.getString(R.string.message_progress_wait), shadowOf((ProgressDialog) wait).getMessage().toString());
        // By the time settle returns, the dialog has been closed again.
        assertFalse(wait.isShowing());
    }

    @Test
    public void theAdsViewLoadsItsUrl() {
        WebView ads = canvas.findViewById(R.id.act1_ads);
        // On creation, the ads WebView loaded the url_ads string.
        assertEquals(canvas.getString(R.string.url_ads), shadowOf(ads).getLastLoadedUrl());
    }
}
