/*
 * Shows a pattern grid and either records a new pattern or checks a drawn one, depending on the
 * intent action. onCreate builds the screen in code. Each finished drawing from LockPatternView2
 * arrives in onPatternDetected, which clears the grid and routes it to createPattern or
 * comparePattern. Create mode keeps the first drawing in mFirstPattern until a second, equal one
 * confirms it. Compare mode counts misses in mRetryCount. Each outcome ends the screen through
 * setResult followed by finish.
 */
package com.bratania.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratania.android.lockpattern.widget.LockPatternView2;
import com.evrerex.applock.ForgetPasswordActivity;

import java.util.Arrays;

/**
 * The pattern screen. With {@link #ACTION_CREATE_PATTERN} the user draws a new pattern and draws
 * it again to confirm it; the result carries it in {@link #EXTRA_PATTERN}. With
 * {@link #ACTION_COMPARE_PATTERN} the pattern drawn is compared with {@link #EXTRA_PATTERN}.
 */
public class LockPatternActivity extends Activity implements LockPatternView2.OnPatternListener {

    /**
     * Both actions and both extras are prefixed with the class name so they cannot clash with
     * other apps' keys; callers must use these exact strings.
     */
    public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".create_pattern";
    public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".compare_pattern";
    public static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".pattern";
    public static final String EXTRA_RETRY_COUNT = LockPatternActivity.class.getName() + ".retry_count";

    /** The pattern was drawn wrong {@link #MAX_RETRIES} times. */
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    /** The user asked to recover a forgotten pattern. */
    public static final int RESULT_FORGOT_PATTERN = RESULT_FIRST_USER + 2;

    /**
     * Only create mode enforces this length, so a stored pattern shorter than four can still be
     * matched in compare mode.
     */
    public static final int MIN_PATTERN_SIZE = 4;
    public static final int MAX_RETRIES = 5;

    private LockPatternView2 mPatternView;
    private TextView mMessage;
    /**
     * Null means the first drawing is still awaited; non-null means the next valid drawing must
     * repeat it.
     */
    private char[] mFirstPattern;
    /**
     * Counts consecutive wrong drawings in compare mode; a correct one finishes the screen, so it
     * never needs resetting.
     */
    private int mRetryCount;

    /**
     * Any other action, including none at all, puts the screen in compare mode.
     */
    private boolean isCreating() {
        return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        mMessage = new TextView(this);
        mMessage.setGravity(Gravity.CENTER);
        mMessage.setPadding(0, 32, 0, 32);
        mMessage.setText(isCreating() ? R.string.lockpattern_draw_new : R.string.lockpattern_draw_to_unlock);
        layout.addView(mMessage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mPatternView = new LockPatternView2(this);
        mPatternView.setOnPatternListener(this);
        layout.addView(mPatternView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The recovery button exists only when unlocking, since there is nothing to forget while
        // creating.
        if (!isCreating()) {
            Button forgot = new Button(this);
            forgot.setText(R.string.lockpattern_forgot_pattern);
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The recovery screen is started before this one finishes, so the caller sees
                    // RESULT_FORGOT_PATTERN and no pattern result.
                    startActivity(new Intent(LockPatternActivity.this, ForgetPasswordActivity.class));
                    setResult(RESULT_FORGOT_PATTERN);
                    finish();
                }
            });
            layout.addView(forgot, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setContentView(layout);
    }

    @Override
    public void onPatternDetected(char[] pattern) {
        // Cleared before handling so the grid is empty for the next try, whatever the outcome.
        mPatternView.clearPattern();
        if (isCreating()) {
            createPattern(pattern);
        } else {
            comparePattern(pattern);
        }
    }

    private void createPattern(char[] pattern) {
        // A short drawing such as "123" (3 < 4) only shows a hint; mFirstPattern is left
        // untouched, so during confirmation the first drawing is still kept.
        if (pattern.length < MIN_PATTERN_SIZE) {
            mMessage.setText(getString(R.string.lockpattern_too_short, MIN_PATTERN_SIZE));
        } else if (mFirstPattern == null) {
            mFirstPattern = pattern;
            mMessage.setText(R.string.lockpattern_confirm);
        } else if (Arrays.equals(mFirstPattern, pattern)) {
            // The confirmed drawing is returned as a char array under EXTRA_PATTERN; storing it is
            // left to the caller.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
            finish();
        } else {
            // A mismatch discards both drawings, so the user starts again from the first step.
            mFirstPattern = null;
            mMessage.setText(R.string.lockpattern_patterns_differ);
        }
    }

    private void comparePattern(char[] pattern) {
        // Arrays.equals is false when the caller passed no pattern extra, so every drawing then
        // counts as wrong.
        if (Arrays.equals(getIntent().getCharArrayExtra(EXTRA_PATTERN), pattern)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        mRetryCount++;
        // With MAX_RETRIES = 5 the first four misses only show a message; the fifth makes the
        // count 5, which ends the screen with RESULT_FAILED and 5 in EXTRA_RETRY_COUNT.
        if (mRetryCount >= MAX_RETRIES) {
            setResult(RESULT_FAILED, new Intent().putExtra(EXTRA_RETRY_COUNT, mRetryCount));
            finish();
        } else {
            mMessage.setText(R.string.lockpattern_wrong_pattern);
        }
    }
}
