/*
 * Draws on the canvas, opens the post screen and sends the drawing with a title, name and tag to
 * the local gallery server, then reads back the server's list and the stored PNG to check what
 * arrived. It also checks the error message once the server is gone and the view intents of the
 * two link buttons. A second test checks how the server's answer text picks a message, calling
 * Act3_Post's private postMessage by reflection.
 */
package jp.co.zalveza.DrawingSquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Posting a drawing to the gallery server (the stand-in of stubs/). */
public class PostTest extends CanvasDriver {
    /**
     * The gallery path on the server, which routes requests by path; tests append item_list.php or
     * images/ to it.
     */
    static final String GALLERY = "http://upload.example/oekaki_hiroba-system/";

    @Test
    public void postUploadsTheDrawingAndItsFields() throws Exception {
        pick(RED, 5);
        stroke(20, 60, 100, 60, 180, 60);
        stroke(20, 140, 100, 140, 180, 140);
        Act3_Post post = upload();
        Bitmap thumb = ((BitmapDrawable) ((ImageView) post.findViewById(R.id.act3_thumb)).getDrawable()).getBitmap();
        // The thumbnail is a quarter of the canvas width W, and (25,15) is the stroke point
        // (100,60) divided by four.
        assertEquals(W / 4, thumb.getWidth());
        assertEquals(Color.RED, thumb.getPixel(25, 15));

        StubServer server = StubServer.start();
        try {
            post(post, "sunset", "taro", "sky");
            assertEquals(post.getString(R.string.message_post_success), latestMessage());
            String list = new String(StubServer.get(GALLERY + "item_list.php?appId=1"), StandardCharsets.UTF_8);
            // rel carries the CATEGORY field and member08 the DEVICE field, as the server copies
            // them. member04 is post1.png because this is the first post to a fresh server.
            assertTrue(list, list.contains("<rel>0</rel>"));
            assertTrue(list, list.contains("<member02>sunset</member02><member03>taro</member03><member04>post1.png</member04>"));
            assertTrue(list, list.contains("<member08>2</member08><member09>sky</member09>"));
            byte[] png = StubServer.get(GALLERY + "images/post1.png");
            Bitmap stored = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertEquals(Color.RED, stored.getPixel(100, 60));
            assertEquals(Color.RED, stored.getPixel(100, 140));
            // (100,100) lies between the two strokes, so it stays white.
            assertEquals(Color.WHITE, stored.getPixel(100, 100));
        } finally {
            server.stop();
        }
        // Posting again after the server process is stopped must give the error message, not
        // success.
        post(post, "sunset", "taro", "sky");
        assertEquals(post.getString(R.string.message_post_error), latestMessage());

        post.findViewById(R.id.act3_twitter).performClick();
        Intent twitter = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals(Uri.parse(post.getString(R.string.url_twitter)), twitter.getData());
        post.findViewById(R.id.act3_agreement).performClick();
        assertEquals(Uri.parse(post.getString(R.string.url_agreement)), shadowOf(post).getNextStartedActivity().getData());
    }

    @Test
    public void theServersAnswerChoosesTheMessage() throws Exception {
        stroke(20, 100, 100, 100, 180, 100);
        Act3_Post post = upload();
        Method postMessage = Act3_Post.class.getDeclaredMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        // Only the exact text "OK" counts as success and "CHECKING" as the check message; any
        // other case, and null, fall to the error message.
        assertEquals(post.getString(R.string.message_post_success), postMessage.invoke(post, "OK"));
        assertEquals(post.getString(R.string.message_post_check), postMessage.invoke(post, "CHECKING"));
        assertEquals(post.getString(R.string.message_post_error), postMessage.invoke(post, "ok"));
        assertEquals(post.getString(R.string.message_post_error), postMessage.invoke(post, (String) null));
    }
}
