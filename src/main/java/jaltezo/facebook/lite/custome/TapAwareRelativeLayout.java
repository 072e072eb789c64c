/*
 * Watches every touch on its way down to the children and calls the layout's own performClick on a
 * single tap, but never intercepts, so children still get the whole gesture.
 */
package jaltezo.facebook.lite.custome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose click listener hears a tap anywhere inside it, children included, without taking the tap from them.
 */
public class TapAwareRelativeLayout extends RelativeLayout {

    private final GestureDetector tapDetector;

    public TapAwareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        // false on every event, so the stream keeps going to the children and this layout only
        // observes it.
        return false;
    }
}
