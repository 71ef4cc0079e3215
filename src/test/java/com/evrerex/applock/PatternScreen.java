/*
 * Test helpers that reach into a pattern screen: nextScreen names the activity the app started
 * last, grid finds the laid-out LockPatternView2 in a screen's view tree, and draw turns a digit
 * pattern into a touch drag across that grid's cell centres. draw runs the main looper before and
 * after the drag, so layout and the work a finished pattern posts have both run when it returns.
 */
package com.evrerex.applock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bratania.android.lockpattern.widget.LockPatternView2;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the next screen the app started; the pattern grid of a pattern screen, and a
 * finger dragged over its dots.
 */
public final class PatternScreen {

    private PatternScreen() {
    }

    public static String nextScreen() {
        // Consumes the next started activity from the application, not from a single activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    public static LockPatternView2 grid(Activity screen) {
        // Runs pending layout first; without it the grid could still have zero width.
        shadowOf(Looper.getMainLooper()).idle();
        LockPatternView2 grid = find(screen.getWindow().getDecorView());
        assertTrue("the pattern grid is laid out", grid != null && grid.getWidth() > 0);
        return grid;
    }

    private static LockPatternView2 find(View view) {
        // Searches depth first and returns the first grid in child order.
        if (view instanceof LockPatternView2) {
            return (LockPatternView2) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LockPatternView2 found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Drags over the dots of a pattern such as "1235" ('1' to '9' row by row), then lifts. */
    public static void draw(Activity screen, String pattern) {
        LockPatternView2 grid = grid(screen);
        long down = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < pattern.length(); i++) {
            // Maps '1'..'9' to cells 0..8; for '6', cell 5 sits in column 2 and row 1, so x is 2.5
            // thirds of the width and y 1.5 thirds of the height.
            int cell = pattern.charAt(i) - '1';
            x = (cell % 3 + 0.5f) * grid.getWidth() / 3f;
            y = (cell / 3 + 0.5f) * grid.getHeight() / 3f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // All events share the down time and are 20 ms apart; the first is a touch down, the
            // rest are moves.
            grid.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, x, y, 0));
        }
        // The lift happens at the last dot.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + pattern.length() * 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
