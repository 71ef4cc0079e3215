/*
 * Turns touch drags on a square 3x3 grid into a dot sequence and reports it when the finger lifts.
 * Touch events feed addCellAt, which maps each sampled point to a cell index 0 to 8 through
 * cellAt, fills in a passed-over middle dot, and appends to mPattern via addCell. onDraw reads the
 * same list, plus the last finger position, to draw the path and the highlighted dots. The list is
 * cleared on each new press, on cancel, or by clearPattern, and stays drawn after the finger lifts
 * until one of those happens.
 */
package com.bratania.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.bratania.android.lockpattern.R;
import com.bratania.android.lockpattern.util.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 pattern grid. A drag joins the dots it passes; when the finger lifts, the pattern is
 * handed to the {@link OnPatternListener} as one char per dot in the order drawn, '1' to '9' row
 * by row. In stealth mode the dots are joined without drawing the path.
 * <p>
 * Has only a Context constructor, so XML layouts cannot inflate it.
 */
public class LockPatternView2 extends View {

    /**
     * Receives the finished pattern once per lift, and only when at least one dot was joined; cell
     * 0 maps to '1' and cell 8 to '9'.
     */
    public interface OnPatternListener {
        void onPatternDetected(char[] pattern);
    }

    /**
     * Hit radius as a fraction of one cell's side: on a 300 px square each cell is 100 px, so a
     * touch within 35 px of a dot's centre selects it.
     */
    private static final float HIT_RADIUS = 0.35f;
    /**
     * Dot radius, and also the path stroke width, as a fraction of a cell's side; that is 10 px
     * for a 100 px cell.
     */
    private static final float DOT_RADIUS = 0.1f;

    /**
     * Cell indices 0 to 8 in the order joined, each at most once; addCellAt enforces the
     * no-duplicate rule.
     */
    private final List<Integer> mPattern = new ArrayList<Integer>();
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read once at construction, so a settings change only takes effect on a newly built view.
     */
    private final boolean mStealthMode;
    private OnPatternListener mListener;
    /**
     * True between press and lift; onDraw uses it to decide whether to draw the segment from the
     * last dot to the finger.
     */
    private boolean mDrawing;
    /**
     * Last touch position, stored after each handled event for that trailing segment.
     */
    private float mFingerX;
    private float mFingerY;

    public LockPatternView2(Context context){
        super(context);
        mStealthMode = Settings.Display.isStealthMode(context);
        mDotPaint.setColor(0xff9e9e9e);
        mSelectedDotPaint.setColor(0xff2daa65);
        mPathPaint.setColor(0xff2daa65);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    /**
     * Also ends any drag in progress, so the trailing segment disappears until the next press.
     */
    public void clearPattern() {
        mPattern.clear();
        mDrawing = false;
        invalidate();
    }

    /**
     * Cells are numbered row by row, so cell % 3 is the column; cell 5 in a 300 px view is at x =
     * 2.5 * 100 = 250.
     */
    private float centerX(int cell) {
        return (cell % 3 + 0.5f) * getWidth() / 3f;
    }

    /**
     * cell / 3 is the row; cell 5 gives y = 1.5 * 100 = 150.
     */
    private float centerY(int cell) {
        return (cell / 3 + 0.5f) * getHeight() / 3f;
    }

    /**
     * Returns the first cell whose centre lies within the hit radius, or -1 for a point between
     * dots; since 0.35 of a cell is under half a cell, at most one cell can match.
     */
    private int cellAt(float x, float y) {
        float radius = HIT_RADIUS * Math.min(getWidth(), getHeight()) / 3f;
        for (int cell = 0; cell < 9; cell++) {
            if (Math.hypot(x - centerX(cell), y - centerY(cell)) <= radius) {
                return cell;
            }
        }
        return -1;
    }

    /**
     * Announces each added dot to accessibility services as its 1-based number, going through
     * ViewCompat_v16 only on API 16 or newer, where View.announceForAccessibility exists.
     */
    private void addCell(int cell) {
        mPattern.add(cell);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewCompat_v16.announceForAccessibility(this,
                    getContext().getString(R.string.lockpattern_dot_added, cell + 1));
        }
    }

    private void addCellAt(float x, float y) {
        int cell = cellAt(x, y);
        // Points off every dot, and dots already joined, are ignored, so dragging back over a dot
        // adds nothing.
        if (cell < 0 || mPattern.contains(cell)) {
            return;
        }
        if (!mPattern.isEmpty()) {
            // a straight drag over a dot between the last one and this one passes that dot too
            int last = mPattern.get(mPattern.size() - 1);
            // Summing the two rows and the two columns gives twice the midpoint, and both sums are
            // even only when a dot lies exactly halfway. From 0 to 8: rows 2, columns 2, middle 1
            // * 3 + 1 = 4. From 0 to 5: rows is 1, which is odd, so no dot is added.
            int rows = last / 3 + cell / 3;
            int columns = last % 3 + cell % 3;
            int middle = rows / 2 * 3 + columns / 2;
            if (rows % 2 == 0 && columns % 2 == 0 && !mPattern.contains(middle)) {
                // The passed-over dot is added before the target so the order matches the drag.
                addCell(middle);
            }
        }
        addCell(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press starts a fresh pattern and discards any pattern left from the last
                // lift.
                mPattern.clear();
                mDrawing = true;
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Move events batch several samples, so checking each historical point keeps a
                // fast drag from skipping a dot that only an intermediate sample touched.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                mDrawing = false;
                // An empty pattern, such as a press that missed every dot, is not reported.
                if (!mPattern.isEmpty() && mListener != null) {
                    char[] pattern = new char[mPattern.size()];
                    for (int i = 0; i < pattern.length; i++) {
                        // Cell index 0 to 8 becomes '1' to '9'.
                        pattern[i] = (char) ('1' + mPattern.get(i));
                    }
                    mListener.onPatternDetected(pattern);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
            default:
                // Other actions, such as extra pointers, are not consumed and cause no redraw.
                return false;
        }
        // Stored for every handled action, including up and cancel, where the trailing segment is
        // no longer drawn.
        mFingerX = event.getX();
        mFingerY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Forces a square using the smaller of the two sizes the parent allows, so the grid cells
        // stay square.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellSize = Math.min(getWidth(), getHeight()) / 3f;
        // Stroke width equals the dot radius, which is half a dot's diameter.
        mPathPaint.setStrokeWidth(cellSize * DOT_RADIUS);
        // In stealth mode no lines are drawn and every dot keeps the unselected colour, though the
        // pattern is still recorded and reported.
        if (!mStealthMode && !mPattern.isEmpty()) {
            for (int i = 1; i < mPattern.size(); i++) {
                int from = mPattern.get(i - 1);
                int to = mPattern.get(i);
                canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), mPathPaint);
            }
            if (mDrawing) {
                int last = mPattern.get(mPattern.size() - 1);
                // Rubber-band segment from the last joined dot to the current finger position,
                // drawn only while the finger is down.
                canvas.drawLine(centerX(last), centerY(last), mFingerX, mFingerY, mPathPaint);
            }
        }
        // Dots are drawn after the lines so they sit on top of them.
        for (int cell = 0; cell < 9; cell++) {
            boolean shown = !mStealthMode && mPattern.contains(cell);
            canvas.drawCircle(centerX(cell), centerY(cell), cellSize * DOT_RADIUS,
                    shown ? mSelectedDotPaint : mDotPaint);
        }
    }
}
