/*
 * Checks the rules under the canvas. These are MyHistoryArray's undo and redo with its capacity,
 * CanvasManager's zoom mapping and limits, MyDialogFragment's single-choice list, and how
 * MyGestureDetector tells a pinch, scroll, rotate and two-finger tap apart. The gesture tests
 * record every callback through a dynamic proxy, so they see the method names and arguments the
 * detector passes without a real view.
 */
package jp.co.zalveza.DrawingSquare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.ListView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules that the canvas jobs rest on: history, zoom and gesture choice. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void historyKeepsItsCapacityAndANewStepDropsTheRedo() {
        // With capacity 3, three steps fit and a fourth pushes out the oldest entry. Undo then
        // walks back 3, 2, 1, and each undone step moves to the redo side, which leaves three to
        // redo.
        MyHistoryArray<String> h = new MyHistoryArray<String>("blank", 3);
        for (String s : new String[] {"1", "2", "3"}) h.addHistory(s);
        assertFalse(h.isCapacityOver());
        h.addHistory("4");
        assertTrue(h.isCapacityOver());
        assertEquals(3, h.undoSize());
        assertEquals("3", h.undo());
        assertEquals("2", h.undo());
        assertEquals("1", h.undo());
        assertNull(h.undo()); // "blank" was dropped as the oldest
        assertEquals(3, h.redoSize());
        assertEquals("2", h.redo());
        // A new step after a redo empties the redo side.
        h.addHistory("5");
        assertEquals(0, h.redoSize());
        assertNull(h.redo());
        h.initialize();
        assertEquals(0, h.undoSize());
        assertFalse(h.isCapacityOver());
    }

    @Test
    public void canvasManagerMapsPointsThroughTheZoomAndKeepsItsLimits() {
        CanvasManager cm = new CanvasManager(200, 200);
        cm.canvasCorrection(100, 100);
        cm.changeMagnification(2f);
        // For a 200 by 200 canvas centred at (100,100) and zoomed by 2, screen x 60 is 40 left of
        // the centre, which is 20 canvas units, so it maps to 80. The matrix maps the point from
        // the canvas back to the screen.
        PointF p = cm.getCorrectedPoint(60, 100);
        assertEquals(80f, p.x, 0.001f);
        assertEquals(100f, p.y, 0.001f);
        float[] screen = {80, 100};
        cm.getMatrix().mapPoints(screen);
        assertArrayEquals(new float[] {60, 100}, screen, 0.001f);
        // Zoomed by 2 about x 100, the 200-wide canvas spans screen x -100 to 300, so -99 lies on
        // it and -100 is the edge.
        assertTrue(cm.collisionDetection(-99, 0));
        assertFalse(cm.collisionDetection(-100, 0)); // the edge is outside

        cm.changeMagnification(60f); // 120 would pass 100: the step is undone
        // A rejected factor leaves the magnification as it was; it is not clamped to the limit.
        assertEquals(2f, cm.getMagnification(), 0.001f);
        cm.changeMagnification(0.2f); // 0.4 would pass 0.5
        assertEquals(2f, cm.getMagnification(), 0.001f);

        cm.changeDistance(-1000, 0); // far to the right: a quarter of the width stays on screen
        cm.limitProcessing();
        // After limitProcessing, a quarter of the 200 width, 50 px, stays on screen. The canvas
        // then begins at x 150, so 199 is on it and 149 is not.
        assertTrue(cm.collisionDetection(199, 100));
        assertFalse(cm.collisionDetection(149, 100));

        cm.resetCanvas(); // back to the first state, and a second reset returns
        assertEquals(1f, cm.getMagnification(), 0.001f);
        // After a reset, zoom 1 with no offset maps a point to itself.
        assertEquals(30f, cm.getCorrectedPoint(30, 40).x, 0.001f);
        cm.resetCanvas();
        assertEquals(2f, cm.getMagnification(), 0.001f);
    }

    @Test
    public void aSingleChoiceListWithNothingCheckedIsStillASingleChoiceList() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // A checked index of -1 preselects nothing.
        new MyDialogFragment.Builder().setSingleChoiceItems(new String[] {"a", "b"}, -1).create()
                .show(activity.getSupportFragmentManager(), "choice");
        CanvasDriver.idle();
        assertEquals(ListView.CHOICE_MODE_SINGLE, ShadowAlertDialog.getLatestAlertDialog().getListView().getChoiceMode());
    }

    /**
     * Filled by the proxy in detector(): calls gets each callback's method name in order, and args
     * gets the matching argument array.
     */
    final List<String> calls = new ArrayList<String>();
    final List<Object[]> args = new ArrayList<Object[]>();

    MyGestureDetector detector() {
        MyGestureDetector.Callbacks cb = (MyGestureDetector.Callbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MyGestureDetector.Callbacks.class}, (proxy, m, a) -> {
                    calls.add(m.getName());
                    args.add(a);
                    // Callbacks returning boolean get true; all other returns get null.
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        return new MyGestureDetector(RuntimeEnvironment.getApplication(), cb);
    }

    /** Two fingers down at (80,100) and (120,100), then two moves; returns the callbacks after the choice. */
    MyGestureDetector lastDetector;

    /**
     * moves holds the eight coordinates of two ACTION_MOVE events, x and y of finger 0 and then
     * finger 1 for each. The first move's callbacks are cleared, so only what the second move
     * triggers is returned, and lastDetector keeps the detector for further events.
     */
    List<String> gesture(float... moves) {
        MyGestureDetector d = lastDetector = detector();
        d.onTouchEvent(CanvasDriver.event(MotionEvent.ACTION_DOWN, 80, 100));
        // Pointer index 1 goes into the action's index bits, so this reads as the second finger
        // going down.
        d.onTouchEvent(CanvasDriver.event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 100, 120, 100));
        d.onTouchEvent(CanvasDriver.event(MotionEvent.ACTION_MOVE, moves[0], moves[1], moves[2], moves[3]));
        calls.clear();
        args.clear();
        d.onTouchEvent(CanvasDriver.event(MotionEvent.ACTION_MOVE, moves[4], moves[5], moves[6], moves[7]));
        return calls;
    }

    @Test
    public void gestureDetectorChoosesPinchScrollOrRotate() {
        // apart along the finger line: a pinch, measured against the previous step
        assertEquals(List.of("onPinch"), gesture(40, 100, 160, 100, 30, 100, 170, 100));
        // The second argument is the new finger distance over the previous one: 170-30=140 against
        // 160-40=120.
        assertEquals(140f / 120f, (Float) args.get(0)[1], 0.001f);
        // both across the line the same way: a scroll by the midpoint's move
        assertEquals(List.of("onMultiScroll"), gesture(80, 140, 120, 140, 80, 150, 120, 150));
        // The midpoints move from (100,140) to (100,150), and the third argument is the previous y
        // minus the new one, 140-150.
        assertEquals(-10f, (Float) args.get(0)[2], 0.001f);
        // across the line in opposite ways, crossing the old line: a rotation
        assertEquals(List.of("onRotate"), gesture(80, 140, 120, 60, 80, 150, 120, 50));
    }

    @Test
    public void aTwoFingerTapIsReportedOnlyWithoutAGesture() {
        // A second finger going down and both fingers lifting with no move in between is reported
        // as a two-finger tap.
        MyGestureDetector d = detector();
        d.onTouchEvent(CanvasDriver.event(MotionEvent.ACTION_DOWN, 80, 100));
        d.onTouchEvent(CanvasDriver.event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 100, 120, 100));
        d.onTouchEvent(CanvasDriver.event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 100, 120, 100));
        d.onTouchEvent(CanvasDriver.event(MotionEvent.ACTION_UP, 80, 100));
        assertTrue(calls.contains("onMultiTapUp"));

        calls.clear();
        d.onTouchEvent(CanvasDriver.event(MotionEvent.ACTION_DOWN, 80, 100));
        d.onTouchEvent(CanvasDriver.event(MotionEvent.ACTION_UP, 80, 100));
        assertFalse(calls.contains("onMultiTapUp")); // one finger alone is no two-finger tap
        gesture(40, 100, 160, 100, 30, 100, 170, 100); // nor are two fingers that pinched
        calls.clear();
        lastDetector.onTouchEvent(CanvasDriver.event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 100, 170, 100));
        lastDetector.onTouchEvent(CanvasDriver.event(MotionEvent.ACTION_UP, 30, 100));
        assertFalse(calls.contains("onMultiTapUp"));
    }
}
