/*
 * Checks that the manifest launches MainActivity, and that after a full start the settings layout
 * is shown, the play button has a laid-out height and the showcase view is visible.
 */
package com.bradalio.volumep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.bradalio.volumep.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does: resolves the launcher intent of the manifest and starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentBringsUpTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Loads the launcher class by the name in the resolved component, so the test follows the
        // manifest rather than naming MainActivity up front.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // setup() runs create, start and resume and makes the window visible, which the isShown
        // and height checks depend on.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(MainActivity.class, launcher);
        assertTrue(activity.findViewById(R.id.settings_layout).isShown());
        assertTrue(activity.findViewById(R.id.play_service).getHeight() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.showcase).getVisibility());
    }
}
