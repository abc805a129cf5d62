/*
 * Robolectric tests for the main screen: the tutorial showcase, the permission cards and the play
 * button they gate, collapsible sections, style and position radios, toggle cards, the boot
 * receiver, and cards that open other screens. All state lives in the shared "VolumePPreference"
 * file, which persists across launches within a test, so a second launch checks what the first one
 * stored. The static helpers grant, running and iconOf fake system permission and service state
 * and read drawables; BlacklistActivityTest uses them too. The settle helper advances the main
 * looper so delayed work, such as section animations, finishes before visibility is read.
 */
package com.bradalio.volumep.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.bradalio.volumep.R;
import com.bradalio.volumep.service.VolumePieDPService;
import com.bradalio.volumep.service.VolumePieService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences("VolumePPreference", Context.MODE_PRIVATE);

    /** Makes the system report the overlay, Do Not Disturb access and phone-state permissions. */
    public static void grant(boolean overlay, boolean dnd, boolean phone) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(overlay);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(dnd);
        if (phone) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        }
    }

    /** Makes the system report the given service as running. */
    public static void running(Class<?> service) {
        // setServices replaces the whole list, so only the given service reads as running and any
        // service passed earlier is no longer reported.
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, service);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
    }

    /** The drawable resource that an image view shows. */
    public static int iconOf(ImageView view) {
        // The shadow records the resource id the drawable was created from, so tests can compare
        // it with R.drawable ids such as ic_play and ic_stop.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void settle() {
        // Moving the looper clock forward one second also runs tasks delayed up to that time, not
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String onOff(View card) {
        return ((TextView) card.findViewById(R.id.on_off)).getText().toString();
    }

    private MainActivity launch() {
        // Each call builds a fresh activity through create, start and resume, and that activity
        // reads whatever preferences are stored so far.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tutorialStepsThroughItsCardsAndIsNotShownAgain() {
        MainActivity activity = launch();
        View showcase = activity.findViewById(R.id.showcase);
        TextView text = showcase.findViewById(R.id.card_text);
        Button permissions = showcase.findViewById(R.id.card_permissions_button);
        Button accessibility = showcase.findViewById(R.id.card_accessibility_button);
        Button changes = showcase.findViewById(R.id.card_changes_button);
        assertTrue(showcase.isShown());
        // The first card explains the permissions. The permissions button advances to the
        // accessibility card, its button advances to the changes card, and the changes button
        // closes the showcase.
        assertEquals(activity.getString(R.string.before_to_start), text.getText().toString());

        permissions.performClick();
        assertEquals(activity.getString(R.string.accessibility_explanation), text.getText().toString());
        assertEquals(View.GONE, permissions.getVisibility());
        accessibility.performClick();
        assertEquals(activity.getString(R.string.changes_explanation), text.getText().toString());
        changes.performClick();

        // Closing hides the showcase, resets it to the first card with the permissions button
        // shown and the changes button hidden, and stores the tutorials flag.
        assertEquals(View.GONE, showcase.getVisibility());
        assertEquals(activity.getString(R.string.before_to_start), text.getText().toString());
        assertTrue(permissions.getVisibility() == View.VISIBLE && changes.getVisibility() == View.GONE);
        assertTrue(preferences.getBoolean(activity.getString(R.string.tutorials), false));

        // A new launch sees the stored flag and keeps the showcase hidden until the tutorial
        // button is tapped.
        MainActivity next = launch();
        assertEquals(View.GONE, next.findViewById(R.id.showcase).getVisibility());
        next.findViewById(R.id.tutorial_button).performClick();
        assertTrue(next.findViewById(R.id.showcase).isShown());
    }

    @Test
    public void permissionCardsFollowTheSystemAndOpenItsSettings() {
        // Only overlay is granted, so two cards read Off, the play button is scaled to zero, and
        // the permissions section stays open.
        grant(true, false, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        FloatingActionButton play = activity.findViewById(R.id.play_service);
        settle();
        assertEquals("On", onOff(activity.findViewById(R.id.overlay_permission)));
        assertEquals("Off", onOff(activity.findViewById(R.id.dnd_permission)));
        assertEquals("Off", onOff(activity.findViewById(R.id.call_permission)));
        assertEquals(0f, play.getScaleX(), 0f);
        assertTrue(activity.findViewById(R.id.permissions_layout).isShown());

        activity.findViewById(R.id.overlay_permission).performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay settings intent targets this app through a package: URI.
        assertEquals("package:com.bradalio.volumep", overlay.getDataString());
        activity.findViewById(R.id.dnd_permission).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.call_permission).performClick();
        // Phone state is a runtime permission, so it is requested in the app rather than through a
        // settings screen.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grant(true, true, true);
        // Cycling the lifecycle back to resume makes the screen re-read the now complete
        // permissions: every card reads On, the section is hidden and the play button is at full
        // scale.
        controller.pause().stop().restart().start().resume();
        settle();
        assertEquals("On", onOff(activity.findViewById(R.id.dnd_permission)));
        assertEquals("On", onOff(activity.findViewById(R.id.call_permission)));
        assertEquals(View.GONE, activity.findViewById(R.id.permissions_layout).getVisibility());
        assertEquals(1f, play.getScaleX(), 0f);
    }

    @Test
    public void sectionTitlesCloseAndOpenTheirSections() {
        MainActivity activity = launch();
        View settings = activity.findViewById(R.id.settings_layout);

        // Each click on a section title toggles its content, and settle lets the collapse or
        // expansion finish.
        activity.findViewById(R.id.settings).performClick();
        settle();
        assertEquals(View.GONE, settings.getVisibility());
        activity.findViewById(R.id.settings).performClick();
        settle();
        assertEquals(View.VISIBLE, settings.getVisibility());

        activity.findViewById(R.id.permissions).performClick();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.permissions_layout).getVisibility());
    }

    @Test
    public void playButtonStartsAndStopsTheServiceOfTheStoredStyle() {
        grant(true, true, false);
        MainActivity activity = launch();
        FloatingActionButton play = activity.findViewById(R.id.play_service);
        play.performClick();
        // With phone state missing, the click only shows the before-to-start toast.
        assertEquals(activity.getString(R.string.before_to_start), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        grant(true, true, true);
        preferences.edit().putString("style", "developerPreview").apply();
        // After relaunching with every permission granted, nothing runs yet, so the button shows
        // play and a click starts the service for the stored style.
        activity = launch();
        play = activity.findViewById(R.id.play_service);
        assertEquals(R.drawable.ic_play, iconOf(play));
        play.performClick();
        assertEquals(VolumePieDPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_stop, iconOf(play));

        preferences.edit().putString("style", "default").apply();
        // With VolumePieService running, the new screen starts on the stop icon. A click sends
        // stop requests for both services, VolumePieService first, and then the button returns to
        // play.
        running(VolumePieService.class);
        activity = launch();
        play = activity.findViewById(R.id.play_service);
        assertEquals(R.drawable.ic_stop, iconOf(play));
        play.performClick();
        assertEquals(VolumePieService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(VolumePieDPService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_play, iconOf(play));
    }

    @Test
    public void bootStartsTheChosenStyleOnlyWithStartAfterBootOnAndEveryPermission() {
        grant(true, true, true);
        MainActivity activity = launch();
        // Picking the developer-preview style and turning start-after-boot on, since it starts
        // off, means a boot starts the DP service.
        activity.findViewById(R.id.style).findViewById(R.id.developer_preview_style).performClick();
        View boot = activity.findViewById(R.id.start_after_boot);
        boot.performClick();
        bootCompleted();
        assertEquals(VolumePieDPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Losing Do Not Disturb access means the boot starts nothing.
        grant(true, false, true);
        bootCompleted();
        assertNull(shadowOf(app).getNextStartedService());

        grant(true, true, true);
        // A second click turns start-after-boot off again, so nothing starts even with every
        // permission granted.
        boot.performClick();
        bootCompleted();
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void bootCompleted() {
        // setPackage limits delivery to this app's receivers, and idling the looper runs the
        // receiver before the caller asserts.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void radiosStoreStyleAndPositionAndRestoreThemWithoutWriting() {
        MainActivity activity = launch();
        activity.findViewById(R.id.style).findViewById(R.id.developer_preview_style).performClick();
        activity.findViewById(R.id.position).findViewById(R.id.centerLeft).performClick();
        // Each radio stores its name as a string and each click sends one broadcast, two in all.
        // The centerLeft position also switches the swipe card's image to the left-to-right swipe
        // icon.
        assertEquals("developerPreview", preferences.getString("style", null));
        assertEquals("centerLeft", preferences.getString("position", null));
        assertEquals(2, preferencesBroadcasts());
        assertEquals(R.drawable.ic_swipe_left_to_right,
                iconOf(activity.findViewById(R.id.swipe).findViewById(R.id.card_image)));

        MainActivity next = launch();
        assertTrue(((android.widget.RadioButton) next.findViewById(R.id.style).findViewById(R.id.developer_preview_style)).isChecked());
        assertTrue(((android.widget.RadioButton) next.findViewById(R.id.position).findViewById(R.id.centerLeft)).isChecked());
        // The count is still 2 after relaunch, so restoring the checked radios writes nothing and
        // sends no broadcast.
        assertEquals(2, preferencesBroadcasts());
    }

    /**
     * Counts only broadcasts with the "preferences" action and ignores others the app sent, such
     * as the boot intent.
     */
    private int preferencesBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("preferences".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void toggleCardsFlipTheirStoredValues() {
        MainActivity activity = launch();
        View swipe = activity.findViewById(R.id.swipe);
        View boot = activity.findViewById(R.id.start_after_boot);
        View lockscreen = activity.findViewById(R.id.lockscreen);
        // Swipe starts On while the other two start Off, so one click each gives Off, On, On and
        // three broadcasts.
        assertEquals("On", onOff(swipe));

        swipe.performClick();
        boot.performClick();
        lockscreen.performClick();
        assertEquals("Off", onOff(swipe));
        assertFalse(preferences.getBoolean("swipeKey", true));
        assertEquals("On", onOff(boot));
        assertTrue(preferences.getBoolean(activity.getString(R.string.start_after_boot_key), false));
        assertEquals("On", onOff(lockscreen));
        assertTrue(preferences.getBoolean(activity.getString(R.string.lock_key), false));
        assertEquals(3, preferencesBroadcasts());

        lockscreen.performClick();
        assertEquals("Off", onOff(lockscreen));
        assertFalse(preferences.getBoolean(activity.getString(R.string.lock_key), true));

        activity.findViewById(R.id.dark_mode).performClick();
        assertTrue(preferences.getBoolean("darkModeKey", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Five broadcasts in all: the three first toggles, the second lockscreen flip and the
        // dark-mode flip, which also sets the default night mode to yes.
        assertEquals(5, preferencesBroadcasts());
    }

    @Test
    public void cardsOpenScreensAndExpandTheirDescriptions() {
        // With overlay missing, the accessibility card only shows the toast and starts no
        // activity.
        grant(false, true, true);
        MainActivity activity = launch();
        activity.findViewById(R.id.accessibility_permission).performClick();
        assertEquals(activity.getString(R.string.before_to_start), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        grant(true, true, true);
        activity.findViewById(R.id.accessibility_permission).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.blacklist).performClick();
        assertEquals(BlacklistActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The info card's extra description switches between visible and gone on each click.
        View info = activity.findViewById(R.id.info).findViewById(R.id.description_rest);
        activity.findViewById(R.id.info).performClick();
        settle();
        assertEquals(View.VISIBLE, info.getVisibility());
        activity.findViewById(R.id.info).performClick();
        settle();
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void cardImagesTakeTheirColourOrTheAccent() {
        MainActivity activity = launch();
        // A card with its own colour tints its image with it, as the overlay card does with
        // android green; info has none and falls back to the accent colour.
        assertEquals(activity.getColor(R.color.android_green), tint(activity, R.id.overlay_permission));
        assertEquals(activity.getColor(R.color.colorAccent), tint(activity, R.id.info));
    }

    private static int tint(MainActivity activity, int card) {
        // Reads the default colour of the card image's background tint list.
        return activity.findViewById(card).findViewById(R.id.card_image).getBackgroundTintList().getDefaultColor();
    }
}
