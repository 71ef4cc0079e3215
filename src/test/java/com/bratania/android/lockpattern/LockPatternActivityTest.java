/*
 * Runs LockPatternActivity in compare mode under Robolectric and draws patterns through the
 * PatternScreen helper. It checks the retry limit, the recovery button and that a straight drag
 * over a skipped dot still matches.
 */
package com.bratania.android.lockpattern;

import static com.bratania.android.lockpattern.LockPatternActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.evrerex.applock.ForgetPasswordActivity;
import com.evrerex.applock.PatternScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockPatternActivityTest {

    /**
     * Each call starts a fresh screen expecting the pattern "123", so retry counts never carry
     * over between cases.
     */
    private Activity compare() {
        Intent intent = new Intent(ACTION_COMPARE_PATTERN).putExtra(EXTRA_PATTERN, "123".toCharArray());
        return Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
    }

    @Test
    public void wrongTriesForgotPatternAndStraightDrag() {
        Activity screen = compare();
        // "1478" never matches "123"; the screen must stay open before each of the five tries and
        // be finished after the last.
        for (int i = 0; i < MAX_RETRIES; i++) {
            assertFalse(screen.isFinishing());
            PatternScreen.draw(screen, "1478");
        }
        assertEquals(RESULT_FAILED, shadowOf(screen).getResultCode());
        // The count equals MAX_RETRIES because the limit is checked after each increment.
        assertEquals(5, shadowOf(screen).getResultIntent().getIntExtra(EXTRA_RETRY_COUNT, 0));

        screen = compare();
        ((ViewGroup) PatternScreen.grid(screen).getParent()).getChildAt(2).performClick();
        assertEquals(ForgetPasswordActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(RESULT_FORGOT_PATTERN, shadowOf(screen).getResultCode());

        screen = compare();
        // Drawing from dot 1 to dot 3 is expected to pass through dot 2 and so match "123".
        PatternScreen.draw(screen, "13");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
