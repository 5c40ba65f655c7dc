package org.vv.gdwords;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

/** What a user does: waits for the screen and taps it. */
final class Ui {
    /** Runs the main looper until the app's worker threads have posted what the condition waits for. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits, without running the main looper, until a worker thread has posted this message. */
    static void posted(Handler handler, int what) throws InterruptedException {
        for (int i = 0; i < 500 && !handler.hasMessages(what); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", handler.hasMessages(what));
    }

    /** A finger down and up on the view: a disabled view ignores it, as on a device. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
