/*
 * SwipeRefreshLayout starts a refresh only when canChildScrollUp returns false. Once a callback is
 * set it has full say over that; without one, the base class check is used.
 */
package jaltezo.facebook.lite.custome;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout that asks a callback whether its child can still scroll up.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private CanChildScrollUpCallback canChildScrollUpCallback;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface CanChildScrollUpCallback {
        boolean canSwipeRefreshChildScrollUp();
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback canChildScrollUpCallback) {
        this.canChildScrollUpCallback = canChildScrollUpCallback;
    }

    @Override
    public boolean canChildScrollUp() {
        // true means the child still has content above, so the pull scrolls it instead of
        // refreshing.
        if (canChildScrollUpCallback != null)
            return canChildScrollUpCallback.canSwipeRefreshChildScrollUp();
        return super.canChildScrollUp();
    }
}
