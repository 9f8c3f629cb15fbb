/*
 * Stand-in for the floating view library's FloatingViewManager, which no registry here serves:
 * views in overlay windows that the user drags, and a trash at the bottom of the screen that
 * finishes them. Only the members the project calls.
 */
package jp.co.recruit_lifestyle.android.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FloatingViewManager implements View.OnTouchListener {
    public static final int SHAPE_CIRCLE = 1;

    public static class Options {
        /**
         * This stub never reads shape, while the library uses it when it checks whether the
         * floating view overlaps the trash.
         */
        public int shape;
        public int overMargin;
        /** Integer.MIN_VALUE: no saved place, the view starts at the top left. */
        public int floatingViewX = Integer.MIN_VALUE;
        public int floatingViewY = Integer.MIN_VALUE;
    }

    private final FloatingViewListener listener;
    private final WindowManager windowManager;
    private final ImageView trash;
    private final List<View> views = new ArrayList<>();
    private final int trashSize, touchSlop;
    private int fixedTrashImage, actionTrashImage;
    private float downX, downY;
    private int startX, startY;
    private boolean dragging;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        trash = new ImageView(context);
        trashSize = (int) (64 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setFixedTrashIconImage(int resId) {
        fixedTrashImage = resId;
    }

    public void setActionTrashIconImage(int resId) {
        actionTrashImage = resId;
    }

    public void addViewToWindow(View view, Options options) {
        WindowManager.LayoutParams params = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = options.floatingViewX == Integer.MIN_VALUE ? options.overMargin : options.floatingViewX;
        params.y = options.floatingViewY == Integer.MIN_VALUE ? options.overMargin : options.floatingViewY;
        view.setOnTouchListener(this);
        windowManager.addView(view, params);
        views.add(view);
    }

    public void removeAllViewToWindow() {
        hideTrash();
        for (View view : views) windowManager.removeView(view);
        views.clear();
    }

    /** Drags the view; a press and release without a drag is left to the view's own click. */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) < touchSlop) return false;
                if (!dragging) windowManager.addView(trash, overlayParams(trashSize));
                dragging = true;
                params.x = startX + (int) (event.getRawX() - downX);
                params.y = startY + (int) (event.getRawY() - downY);
                windowManager.updateViewLayout(view, params);
                trash.setImageResource(overTrash(event) ? actionTrashImage : fixedTrashImage);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) return false;
                // On release the view stays where it was dropped in this stub, whereas the library
                // by default moves it to the nearer side edge of the screen.
                dragging = false;
                hideTrash();
                if (overTrash(event)) listener.onFinishFloatingView();
                return true;
        }
        return false;
    }

    /** The trash stands at the bottom centre of the screen. */
    private boolean overTrash(MotionEvent event) {
        DisplayMetrics metrics = trash.getResources().getDisplayMetrics();
        return Math.abs(event.getRawX() - metrics.widthPixels / 2f) < trashSize
                && event.getRawY() > metrics.heightPixels - 2 * trashSize;
    }

    private void hideTrash() {
        if (trash.getParent() != null) windowManager.removeView(trash);
    }

    private WindowManager.LayoutParams overlayParams(int size) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        return params;
    }
}
