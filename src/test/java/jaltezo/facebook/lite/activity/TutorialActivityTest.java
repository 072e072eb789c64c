/*
 * Covers the launcher screen: the first run shows the welcome until its start button opens
 * MainActivity and clears the first-time flag, and later runs go from the launcher intent straight
 * on to the news feed page. Each test relies on a fresh preference store, so isTheFirstTime starts
 * out true.
 */
package jaltezo.facebook.lite.activity;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jaltezo.facebook.lite.R;
import jaltezo.facebook.lite.TestApp;
import jaltezo.facebook.lite.util.AppPreferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void welcomeTheFirstTimeThenStraightOn() {
        TutorialActivity welcome = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // The welcome screen stays open while the first-time flag is on.
        assertFalse(welcome.isFinishing());
        welcome.findViewById(R.id.start_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppPreferences.isTheFirstTime());
    }

    /** The README's start: the launcher, then what the screen holds. */
    @Test
    public void launcherOpensTheNewsFeed() {
        AppPreferences.setTheFirstTime(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launch intent resolves to TutorialActivity, so it's the first screen the
        // launcher opens.
        assertEquals(TutorialActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(TutorialActivity.class, launch).setup();
        // With the flag already off, TutorialActivity starts MainActivity, which is built here
        // from that very intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TestApp.idle();
        // Plays the page reporting its title, as the chrome client would hear it.
        TestApp.chrome(main).onReceivedTitle(TestApp.webView(main), "Facebook");
        // The three printed lines are for reading the run's output; only the url is asserted.
        System.out.println("title: " + main.getTitle());
        System.out.println("web view loads: " + TestApp.webView(main).getUrl());
        System.out.println("buttons shown: " + buttons(main.getWindow().getDecorView()));
        assertEquals("https://m.facebook.com/home.php", TestApp.webView(main).getUrl());
    }

    /**
     * Walks the view tree depth-first, skips an invisible view together with all its children, and
     * lists the entry names of visible clickable buttons and image buttons that have an id, each
     * followed by a space.
     */
    private static String buttons(View view) {
        String shown = "";
        if (view.getVisibility() != View.VISIBLE)
            return shown;
        if (view.isClickable() && (view instanceof ImageButton || view instanceof android.widget.Button) && view.getId() != View.NO_ID)
            shown += view.getResources().getResourceEntryName(view.getId()) + " ";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shown += buttons(((ViewGroup) view).getChildAt(i));
        return shown;
    }
}
