/*
 * Stand-in for the PatternView library, which no registry here serves: a 3 x 3 grid of dots on
 * which a pattern is drawn. Only the members the project calls.
 */
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

public class PatternView extends View {
    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    private final StringBuilder pattern = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener listener;
    private boolean tactileFeedback = true;
    private boolean drawing;

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /** The taken dots in order, each as its number 1 to 9, row by row. */
    public String getPatternString() {
        return pattern.toString();
    }

    public void clearPattern() {
        pattern.setLength(0);
        drawing = false;
        invalidate();
    }

    /** A repeated press or release leaves the pattern as the first one left it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!drawing) {
                    clearPattern();
                    drawing = true;
                }
                // fall through: the pressed dot is taken too
            case MotionEvent.ACTION_MOVE:
                if (drawing) take(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (drawing && pattern.length() > 0 && listener != null) listener.onPatternDetected();
                drawing = false;
                break;
        }
        return true;
    }

    private void take(float x, float y) {
        float cellWidth = getWidth() / 3f, cellHeight = getHeight() / 3f;
        if (cellWidth <= 0 || cellHeight <= 0) return;
        int column = (int) (x / cellWidth), row = (int) (y / cellHeight);
        if (column < 0 || column > 2 || row < 0 || row > 2) return;
        // Only a touch near the dot takes it, so a diagonal does not catch its neighbours.
        float dx = x - (column + .5f) * cellWidth, dy = y - (row + .5f) * cellHeight;
        float radius = Math.min(cellWidth, cellHeight) / 3;
        char dot = (char) ('1' + row * 3 + column);
        if (dx * dx + dy * dy > radius * radius || pattern.indexOf(String.valueOf(dot)) >= 0) return;
        pattern.append(dot);
        if (tactileFeedback) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f, cellHeight = getHeight() / 3f;
        float radius = Math.min(cellWidth, cellHeight) / 8;
        for (int i = 0; i < 9; i++) {
            boolean taken = pattern.indexOf(String.valueOf((char) ('1' + i))) >= 0;
            paint.setColor(taken ? Color.CYAN : Color.GRAY);
            canvas.drawCircle((i % 3 + .5f) * cellWidth, (i / 3 + .5f) * cellHeight, taken ? radius * 1.5f : radius, paint);
        }
    }
}
