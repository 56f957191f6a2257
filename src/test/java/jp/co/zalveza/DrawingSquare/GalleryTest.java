/*
 * Posts drawings through the canvas to the local gallery server, then opens PostsGalleryViewer
 * from the front screen and checks its rows, the detail view's good button and its error messages.
 * A new server process is started before each test and stopped after it, and the server keeps
 * posts only in memory, so every test begins with no posts. Reading the server's list back over
 * HTTP checks what the viewer sent, apart from what it shows.
 */
package jp.co.zalveza.DrawingSquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.co.zalveza.postsgalleryviewerlib.PostsGalleryViewer;

/** The gallery of posted drawings, from the front screen, against the stand-in server. */
public class GalleryTest extends CanvasDriver {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() throws Exception {
        // The error test stops the server itself and clears this field, which this check allows
        // for.
        if (server != null) server.stop();
    }

    /**
     * Opens the viewer through the front screen's button, so it gets the same intent a user's tap
     * would give it.
     */
    ActivityController<PostsGalleryViewer> openGallery() {
        Act0_Front front = Robolectric.setupActivity(Act0_Front.class);
        front.findViewById(R.id.act0_btn_gallery).performClick();
        ActivityController<PostsGalleryViewer> c =
                Robolectric.buildActivity(PostsGalleryViewer.class, shadowOf(front).getNextStartedActivity()).setup();
        // Two idle passes are needed because the rows only ask for their images once the list
        // itself has arrived.
        idle();
        idle(); // the images that the list's rows asked for
        return c;
    }

    /**
     * Draws a red line at y=60 and posts it as "first", then adds a blue line at y=140 on the same
     * canvas and posts "second". The server names them post1.png and post2.png in that order, and
     * only the second image holds both lines.
     */
    void postTwo() {
        pick(RED, 5);
        stroke(20, 60, 100, 60, 180, 60);
        post(upload(), "first", "taro", "sun");
        pick(BLUE, 5);
        stroke(20, 140, 100, 140, 180, 140);
        post(upload(), "second", "hana", "sea");
    }

    /**
     * Passed to pick as RED is; the list test checks that it draws Color.BLUE.
     */
    static final int BLUE = 8;

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.pgv_item_text)).getText().toString();
    }

    static Bitmap image(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.pgv_item_image)).getDrawable()).getBitmap();
    }

    /**
     * Reads the good count from the entry whose member04 is fileName. member05 follows member04 in
     * every entry, so the first member05 after that point is this post's, and the 10 skips the
     * length of "<member05>". With no such entry, indexOf gives -1 and substring throws.
     */
    static int serverGood(String fileName) throws Exception {
        String list = new String(StubServer.get(PostTest.GALLERY + "item_list.php?appId=1"), StandardCharsets.UTF_8);
        String entry = list.substring(list.indexOf("<member04>" + fileName));
        return Integer.parseInt(entry.substring(entry.indexOf("<member05>") + 10, entry.indexOf("</member05>")));
    }

    @Test
    public void showsThePostsWithTheirImagesAndFields() {
        postTwo();
        PostsGalleryViewer gallery = openGallery().get();
        ListView list = (ListView) gallery.findViewById(R.id.pgv_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the newest post because the server lists posts newest first. The row text is
        // name, title, #tag, the date in parentheses, then the good count.
        View newest = list.getChildAt(0), older = list.getChildAt(1);
        assertTrue(text(newest), text(newest).matches("hana: second #sea \\(\\d{4}/\\d\\d/\\d\\d [\\d:]+\\) good 0"));
        assertTrue(text(older), text(older).startsWith("taro: first #sun"));
        // The pixels lie on the two lines from postTwo: (100,60) on the red one and (100,140) on
        // the blue one, which the older image lacks.
        assertEquals(Color.BLUE, image(newest).getPixel(100, 140));
        assertEquals(Color.RED, image(newest).getPixel(100, 60));
        assertEquals(Color.WHITE, image(older).getPixel(100, 140));
        assertEquals(Color.RED, image(older).getPixel(100, 60));
    }

    @Test
    public void aGoodCountsOnceAndIsRememberedAfterReopening() throws Exception {
        postTwo();
        ActivityController<PostsGalleryViewer> c = openGallery();
        PostsGalleryViewer gallery = c.get();
        ListView list = (ListView) gallery.findViewById(R.id.pgv_list);
        View detail = gallery.findViewById(R.id.pgv_detail);
        assertEquals(View.INVISIBLE, detail.getVisibility());
        // Row 1 is the older post, post1.png, since the list is newest first; clicking it opens
        // the detail view.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(View.VISIBLE, detail.getVisibility());
        gallery.findViewById(R.id.pgv_good).performClick();
        idle();
        // The server counted the good once; the detail text shows it at once, and the list row
        // after another idle.
        assertEquals(1, serverGood("post1.png"));
        assertTrue(((TextView) gallery.findViewById(R.id.pgv_detail_text)).getText().toString().endsWith("good 1"));
        idle();
        assertTrue(text(list.getChildAt(1)).endsWith("good 1"));
        // The reopened viewer is a new activity, so a good it still shows must come from state it
        // saved, not from memory.
        c.pause().stop().destroy();

        gallery = openGallery().get();
        list = (ListView) gallery.findViewById(R.id.pgv_list);
        assertTrue(text(list.getChildAt(1)).endsWith("good 1"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        // A second good on the same post is refused: the server count stays at 1 and the viewer
        // shows its already-done message.
        gallery.findViewById(R.id.pgv_good).performClick();
        idle();
        assertEquals(1, serverGood("post1.png"));
        assertEquals(gallery.getString(R.string.pgv_message_good_done),
                ((TextView) gallery.findViewById(R.id.pgv_message)).getText().toString());
    }

    @Test
    public void anUnreachableServerOrABrokenDataFileShowsTheError() throws Exception {
        // With the server stopped, loading the list fails with ConnectException, and the message
        // carries that class's simple name.
        server.stop();
        server = null;
        PostsGalleryViewer gallery = openGallery().get();
        TextView message = (TextView) gallery.findViewById(R.id.pgv_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(gallery.getString(R.string.pgv_message_exception, "ConnectException"), message.getText().toString());

        // Overwriting good.dat with plain text makes the viewer's read of it fail with
        // StreamCorruptedException. The check shows that this error, not the ConnectException from
        // the stopped server, is the one displayed.
        File dir = new File(Environment.getExternalStorageDirectory(), "jp.co.zalveza/PostsGalleryViewer");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "good.dat"))) {
            out.write("not a saved object".getBytes(StandardCharsets.UTF_8));
        }
        gallery = openGallery().get();
        assertEquals(gallery.getString(R.string.pgv_message_exception, "StreamCorruptedException"),
                ((TextView) gallery.findViewById(R.id.pgv_message)).getText().toString());
    }
}
