package jp.co.zalveza.mycustomviewlib;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.zalveza.DrawingSquare.Start;
import jp.co.zalveza.DrawingSquare.StubServer;

/**
 * Example: places MyAppsSummaryView in an Activity, as inflation from XML would, lets its tasks
 * finish and writes target/apps-summary.png. It starts the stand-in server of stubs/ for it.
 * Run: mvn test -Dtest=AppsSummaryExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppsSummaryExample {
    @Test
    public void example() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // tasks finish as they are started
        StubServer server = StubServer.start();
        try {
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            MyAppsSummaryView view = new MyAppsSummaryView(controller.get(), Robolectric.buildAttributeSet().build());
            controller.get().setContentView(view);
            ShadowLooper.idleMainLooper();
            // the window gets its focus once the cells have their size, and the view wraps them
            controller.windowFocusChanged(false).windowFocusChanged(true);
            ShadowLooper.idleMainLooper();
            Start.writePng(view, "target/apps-summary.png");
        } finally {
            server.stop();
        }
    }
}
