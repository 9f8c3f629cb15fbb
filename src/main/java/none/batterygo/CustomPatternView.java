/*
 * Adds one behaviour to the library pattern view used by the lock overlay: the service can pass in
 * a null event to reset an unfinished drawing. Real touch events keep the library's usual
 * handling.
 */
package none.batterygo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.eftimoff.patternview.PatternView;

/** The lock overlay's pattern view. */
public class CustomPatternView extends PatternView {
    public CustomPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A null event, sent when the screen turns on while locked, clears the pattern in progress. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event == null) {
            clearPattern();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
