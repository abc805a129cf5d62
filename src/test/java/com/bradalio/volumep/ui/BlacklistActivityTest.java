/*
 * Robolectric tests for the blacklist screen, which lists launchable apps, each with an on/off
 * state stored per package in the shared "VolumePPreference" file. Every test reaches the screen
 * through the main screen's blacklist card. It then drives rows, the play button or the home item
 * and checks stored preferences, broadcasts and started or stopped services. Fake packages are
 * registered with the shadow package manager before opening, and permission and running-service
 * state comes from static helpers on MainActivityTest.
 */
package com.bradalio.volumep.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.bradalio.volumep.R;
import com.bradalio.volumep.service.VolumePieDPService;
import com.bradalio.volumep.service.VolumePieService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest {

    /**
     * The screen writes its states to this preference file, and the tests read them back from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("VolumePPreference", Context.MODE_PRIVATE);

    /**
     * Registers a fake package with a main activity whose ACTION_MAIN filter carries the launcher
     * category only when launchable is true, otherwise just the default category. The icon is a
     * ColorDrawable whose colour equals the label length, so a test can tell which icon a row
     * shows; "Zeta" gives colour 4.
     */
    private void install(String packageName, String label, boolean launchable) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(launchable ? Intent.CATEGORY_LAUNCHER : Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(label.length()));
    }

    /** Opens the screen as the main screen's blacklist card does. */
    private BlacklistActivity open() {
        // Building the main screen and clicking its card captures the exact intent that screen
        // starts, so the blacklist screen is opened with the same extras as in use.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.blacklist).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class, intent).setup().get();
        // Runs what was posted to the main looper so the rows are bound before callers read the
        // list's children.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads the text of a view inside the row-th child of the list; the rows must already be laid
     * out, which open() arranges.
     */
    private static String text(RecyclerView list, int row, int view) {
        return ((TextView) list.getChildAt(row).findViewById(view)).getText().toString();
    }

    @Test
    public void listsLaunchableAppsByLabelWithTheirStoredState() throws Exception {
        install("com.example.zeta", "Zeta", true);
        install("com.example.alpha", "Alpha", true);
        install("com.example.hidden", "Hidden", false);
        // The stored key is "blacklist_key" joined directly to the package name, with no
        // separator, so Zeta starts On.
        preferences.edit().putBoolean("blacklist_keycom.example.zeta", true).apply();
        // The app's own package is listed too, so it gets an icon here as well.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable());

        RecyclerView list = open().findViewById(R.id.blacklist).findViewById(R.id.listview);

        // Three rows: Alpha, the app itself as "Volume Panel", and Zeta, sorted by label. Hidden
        // is dropped because its main activity lacks the launcher category.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Alpha", text(list, 0, R.id.app_text));
        assertEquals("Volume Panel", text(list, 1, R.id.app_text));
        assertEquals("Zeta", text(list, 2, R.id.app_text));
        assertEquals("Off", text(list, 0, R.id.app_on_off));
        assertEquals("On", text(list, 2, R.id.app_on_off));
        ImageView icon = list.getChildAt(2).findViewById(R.id.app_icon);
        // Zeta's icon colour is 4, the length of "Zeta", which shows the row displays its own
        // package's icon.
        assertEquals(4, ((ColorDrawable) icon.getDrawable()).getColor());
    }

    @Test
    public void tappingARowFlipsItsPackage() throws Exception {
        install("com.example.alpha", "Alpha", true);
        RecyclerView list = open().findViewById(R.id.blacklist).findViewById(R.id.listview);

        list.getChildAt(0).findViewById(R.id.app_layout).performClick();
        assertTrue(preferences.getBoolean("blacklist_keycom.example.alpha", false));
        assertEquals("On", text(list, 0, R.id.app_on_off));
        // Each flip broadcasts a "preferences" intent, so the second flip below brings the count
        // to two.
        assertEquals("preferences", shadowOf(app).getBroadcastIntents().get(0).getAction());

        list.getChildAt(0).findViewById(R.id.app_layout).performClick();
        // The default of true means this check passes only if false was actually stored.
        assertTrue(!preferences.getBoolean("blacklist_keycom.example.alpha", true));
        assertEquals("Off", text(list, 0, R.id.app_on_off));
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void playButtonStartsAndStopsTheServiceBehindThePermissions() {
        // Overlay and Do Not Disturb access are granted but phone state is denied, so the click
        // should only show the toast and start nothing.
        MainActivityTest.grant(true, true, false);
        BlacklistActivity activity = open();
        FloatingActionButton play = activity.findViewById(R.id.play_service_blacklist);
        play.performClick();
        assertEquals(activity.getString(R.string.before_to_start), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        MainActivityTest.grant(true, true, true);
        // With every permission granted, the stored style picks the service: "developerPreview"
        // starts the DP service and the button switches to the stop icon.
        preferences.edit().putString("style", "developerPreview").apply();
        play.performClick();
        assertEquals(VolumePieDPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_stop, MainActivityTest.iconOf(play));

        preferences.edit().putString("style", "default").apply();
        // Reopening with VolumePieService reported as running must show the stop icon from the
        // start; a click then stops that service and restores the play icon.
        MainActivityTest.running(VolumePieService.class);
        activity = open();
        play = activity.findViewById(R.id.play_service_blacklist);
        assertEquals(R.drawable.ic_stop, MainActivityTest.iconOf(play));
        play.performClick();
        assertEquals(VolumePieService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_play, MainActivityTest.iconOf(play));
    }

    @Test
    public void homeItemFinishesTheScreen() {
        BlacklistActivity activity = open();
        // Home-as-up is enabled, so the action bar shows the back arrow that the next click uses.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
