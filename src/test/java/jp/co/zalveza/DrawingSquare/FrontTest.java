/*
 * Checks with Robolectric that the front screen's canvas button starts Act1_Canvas, whose two menu
 * bars carry the expected icons, and that its gallery button starts PostsGalleryViewer with the
 * app's gallery id as its "appId" extra. Each started intent is taken from the front activity's
 * shadow right after its own click, so each check reads the intent its click produced.
 */
package jp.co.zalveza.DrawingSquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.zalveza.mycustomviewlib.MyAlphaViewMenuBar;
import jp.co.zalveza.postsgalleryviewerlib.PostsGalleryViewer;

/** The front screen's two buttons. */
@RunWith(RobolectricTestRunner.class)
public class FrontTest {
    @Test
    public void buttonsOpenTheCanvasAndTheGallery() {
        Act0_Front front = Robolectric.setupActivity(Act0_Front.class);
        front.findViewById(R.id.act0_btn_canvas).performClick();
        Intent canvasIntent = shadowOf(front).getNextStartedActivity();
        assertEquals(Act1_Canvas.class.getName(), canvasIntent.getComponent().getClassName());
        // Building the canvas from the captured intent launches it as that click asked, so the
        // menu bars checked below come from a real launch.
        Act1_Canvas canvas = Robolectric.buildActivity(Act1_Canvas.class, canvasIntent).setup().get();
        MyAlphaViewMenuBar top = canvas.findViewById(R.id.act1_my_alphaview_menubar_top);
        MyAlphaViewMenuBar bottom = canvas.findViewById(R.id.act1_my_alphaview_menubar_bottom);
        // The top bar's icons are matched to the resource they were created from, while the bottom
        // bar's are only checked to exist.
        for (int id : new int[] {R.drawable.ic_menu_clear, R.drawable.ic_menu_save, android.R.drawable.ic_menu_share,
                android.R.drawable.ic_menu_upload, android.R.drawable.ic_menu_help}) {
            assertEquals(id, shadowOf(top.getItems(id).getDrawable()).getCreatedFromResId());
        }
        for (int id : new int[] {android.R.drawable.ic_menu_preferences, android.R.drawable.ic_menu_edit,
                R.drawable.ic_menu_undo, R.drawable.ic_menu_redo}) {
            assertNotNull(bottom.getItems(id).getDrawable());
        }

        front.findViewById(R.id.act0_btn_gallery).performClick();
        Intent gallery = shadowOf(front).getNextStartedActivity();
        assertEquals(PostsGalleryViewer.class.getName(), gallery.getComponent().getClassName());
        // getIntExtra falls back to -1 when the intent has no "appId", so a missing extra fails
        // this check.
        assertEquals(front.getResources().getInteger(R.integer.pgv_drawingsquare_id), gallery.getIntExtra("appId", -1));
    }
}
