/*
 * Subclasses the library menu only to wrap the menu button's click. The library's own open or
 * close on that click is replaced once a listener is set, so toggle is called here to keep it.
 */
package jaltezo.facebook.lite.custome.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The menu of the message FAB: a click on its button runs the given listener and still opens or closes the menu.
 */
public class FloatingActionMenu extends com.github.clans.fab.FloatingActionMenu {

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuButtonClickListener(final View.OnClickListener listener) {
        setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                // Runs after the listener, animated when the menu is set to animate. A null
                // listener would throw here on every click.
                toggle(isAnimated());
            }
        });
    }
}
