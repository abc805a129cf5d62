/*
 * Runs each panel service under Robolectric and checks what it leaves behind: windows in the
 * shadow window manager, stream volumes and ringer mode, registered receivers, observers on
 * Settings.System, the foreground notification, and private fields read by reflection. Tests
 * create the service with start(), drive it with reflective onKeyEvent calls, broadcasts, touches,
 * clicks and preference edits, and advance the paused main looper with idle so that delayed
 * hiding, sliding and key repeat run.
 */
package com.bradalio.volumep.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static com.bradalio.volumep.ui.MainActivityTest.iconOf;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradalio.volumep.DimensionConverter;
import com.bradalio.volumep.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Runs each test against both panel styles. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class VolumeServicesTest {

    /**
     * Each row holds, in constructor order: the style name, used only in the test name; the
     * service class; the ids of the expand button, the long-press button and the view whose width
     * changes; that view's narrow and wide widths; and the expected notification title.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> styles() {
        return Arrays.asList(
                new Object[] {"default", VolumePieService.class, R.id.volume_settings, R.id.volume_settings, R.id.background, "64dp", "256dp", R.string.service},
                new Object[] {"developerPreview", VolumePieDPService.class, R.id.expand, R.id.ring_mode_icon, R.id.medias_layout, "72dp", "216dp", R.string.service_dp});
    }

    private final Class<? extends AccessibilityService> serviceClass;
    private final int expandButton, longPressButton, widened;
    private final String narrowWidth, wideWidth;
    private final int notificationText;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same file name as BootReceiver's VOLUME_PREFERENCES; the position and swipe tests
     * expect edits made here to reach the service.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("VolumePPreference", Context.MODE_PRIVATE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private ServiceController<? extends AccessibilityService> controller;
    private AccessibilityService service;

    public VolumeServicesTest(String style, Class<? extends AccessibilityService> serviceClass, int expandButton, int longPressButton,
                              int widened, String narrowWidth, String wideWidth, int notificationText) {
        this.serviceClass = serviceClass;
        this.expandButton = expandButton;
        this.longPressButton = longPressButton;
        this.widened = widened;
        this.narrowWidth = narrowWidth;
        this.wideWidth = wideWidth;
        this.notificationText = notificationText;
    }

    @Before
    public void setUp() {
        // Sets known levels, music 5 and ring 4, that later assertions count from: volume down
        // gives 4, and a normal ringer restores ring to 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
    }

    private void start() {
        // create() runs only onCreate; onStartCommand runs only where a test calls startCommand.
        // idle(0) then runs the work the service posted with no delay.
        controller = Robolectric.buildService(serviceClass).create();
        service = controller.get();
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T> T field(String name) {
        // Reads a private field by name, so both service classes must keep fields named
        // volumeSlider, visible, expanded, swipe, volumeSliderParams, swipeParams and
        // lockscreenBoolean.
        return ReflectionHelpers.getField(service, name);
    }

    private View panel() {
        return field("volumeSlider");
    }

    private <T extends View> T panelView(int id) {
        return panel().findViewById(id);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private int px(String dimension) {
        // Truncates to int, as layout-param widths are; at density 1.5, 216dp gives 324.
        return (int) DimensionConverter.stringToDimension(dimension, service.getResources().getDisplayMetrics());
    }

    private boolean key(int keyCode, int action) {
        // onKeyEvent is protected in AccessibilityService, so it is called reflectively. The
        // result tells whether the service consumed the key.
        return ReflectionHelpers.callInstanceMethod(service, "onKeyEvent",
                ReflectionHelpers.ClassParameter.from(KeyEvent.class, new KeyEvent(action, keyCode)));
    }

    private boolean press(int keyCode) {
        boolean down = key(keyCode, KeyEvent.ACTION_DOWN);
        return key(keyCode, KeyEvent.ACTION_UP) & down;
    }

    private boolean visible() {
        return field("visible");
    }

    private int music() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle(0);
    }

    private void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    /** As the system tells the observers after a volume or ringer change. */
    private void settingsChanged() {
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_ring"), null);
        idle(0);
    }

    @Test
    public void startsInTheForegroundWithItsWindowsAndRemovesThemOnDestroy() {
        // centerLeft is expected to put the panel at the start edge, vertically centred, and the
        // 12dp strip at the start edge. A negative panel x is the hidden position, as the hide
        // test also finds.
        preferences.edit().putString("position", "centerLeft").apply();
        start();
        View swipe = field("swipe");
        WindowManager.LayoutParams panelParams = field("volumeSliderParams");
        WindowManager.LayoutParams swipeParams = field("swipeParams");
        assertTrue(windows().containsAll(List.of(panel(), swipe)));
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, panelParams.gravity);
        assertEquals(Gravity.START, swipeParams.gravity);
        assertEquals(px("12dp"), swipeParams.width);
        assertTrue(panelParams.x < 0);

        // Reads the title after startCommand, where the foreground notification is expected.
        controller.startCommand(0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(notificationText), notification.extras.getString(Notification.EXTRA_TITLE));

        int receivers = shadowOf(app).getRegisteredReceivers().size();
        controller.destroy();
        // Destroy must remove both windows, unregister three receivers and leave no observer on
        // Settings.System.
        assertTrue(windows().isEmpty());
        assertEquals(receivers - 3, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void volumeKeysOpenThePanelThenStepAndRepeatTheMusicVolume() {
        start();
        // Calls onServiceConnected reflectively, as the system would on connecting; mInfo is the
        // AccessibilityService field holding the resulting info.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes);
        assertTrue((info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0);

        // The first volume-up press only opens the panel, so music stays at 5. A second later the
        // panel has slid in to x 0.
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(visible());
        assertEquals(5, music());
        idle(1000);
        assertEquals(0, ((WindowManager.LayoutParams) field("volumeSliderParams")).x);

        // With the panel open, volume down takes one step, from 5 to 4. settingsChanged then
        // notifies the observers of the new level before the next key.
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, music());
        settingsChanged();

        // Holding volume up for a second must repeat steps: going from 4 to above 6 means at least
        // three steps. One more second after the release shows that the repeat stopped.
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN);
        idle(1000);
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP);
        int held = music();
        assertTrue("held at " + held, held > 6);
        idle(1000);
        assertEquals(held, music());
    }

    @Test
    public void volumeKeysGoToTheSystemInBlacklistedAppsDuringCallsAndOnTheLockScreen() {
        start();
        // The blacklist key is "blacklist_key" followed by the package name. The window-state
        // event makes this app's MainActivity current, so its volume keys go to the system and the
        // panel stays shut.
        preferences.edit().putBoolean("blacklist_keycom.bradalio.volumep", true).apply();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.bradalio.volumep");
        event.setClassName("com.bradalio.volumep.ui.MainActivity");
        service.onAccessibilityEvent(event);
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(visible());

        // An event naming a class the package manager doesn't know is expected to keep the
        // blacklisted app current. Keys are consumed again only after another app's activity is
        // registered and reported.
        event.setClassName("com.bradalio.volumep.ui.NoSuchActivity");
        service.onAccessibilityEvent(event);
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        event.setPackageName("com.example.other");
        event.setClassName("com.example.other.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.other", "com.example.other.Main"));
        service.onAccessibilityEvent(event);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));

        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // A ringing phone state hands volume keys to the system, and idle takes them back.
        broadcast(ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        broadcast(idle.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));

        // Restricted input mode stands for the lock screen: volume keys pass through, and the back
        // key is not consumed either.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP));
    }

    @Test
    public void panelControlsSetStreamsRingerModeAndWidth() {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        start();
        ImageButton ringMode = panelView(R.id.ring_mode_icon);
        ringMode.performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        SeekBar alarm = panelView(R.id.alarm_volume);
        SeekBar call = panelView(R.id.call_volume);
        SeekBar ring = panelView(R.id.ring_volume);
        // The alarm and call sliders set their streams directly. Setting the ring slider to 1 in
        // the narrow panel leaves ring at 4; after widening, the same slider sets ring to 2.
        alarm.setProgress(3);
        call.setProgress(2);
        ring.setProgress(1);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));

        ImageButton media = panelView(R.id.media_icon);
        // A media click mutes music from 5 to 0. After the observers are told, a second click
        // unmutes it to 1, not back to 5.
        media.performClick();
        assertEquals(0, music());
        assertEquals(R.drawable.ic_music_off, iconOf(media));
        settingsChanged();
        media.performClick();
        assertEquals(1, music());
        assertEquals(R.drawable.ic_music, iconOf(media));

        // Ring mode cycles from normal to vibrate, then to silent once ring volume is 0, then back
        // to normal with ring restored to 4; each mode has its own icon.
        ringMode.performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(R.drawable.ic_vibrate, iconOf(ringMode));
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        ringMode.performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(R.drawable.ic_do_not_disturb, iconOf(ringMode));
        ringMode.performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(R.drawable.ic_ring_mode, iconOf(ringMode));
        TextView ringText = panelView(R.id.ring_mode_text);
        if (ringText != null) {
            assertEquals(service.getString(R.string.ring), ringText.getText().toString());
        }

        // Expanding widens the style's view to its wide width within a second, and a second click
        // narrows it back.
        panelView(expandButton).performClick();
        idle(1000);
        assertEquals(px(wideWidth), panelView(widened).getLayoutParams().width);
        ring.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        panelView(expandButton).performClick();
        idle(1000);
        assertEquals(px(narrowWidth), panelView(widened).getLayoutParams().width);

        // A long press opens the system sound settings. NEW_TASK is needed to start an activity
        // from a service context.
        panelView(longPressButton).performLongClick();
        Intent soundSettings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, soundSettings.getAction());
        assertTrue((soundSettings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A volume change made outside the panel must reach the alarm slider once the observers
        // are notified.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
        settingsChanged();
        assertEquals(6, alarm.getProgress());
    }

    @Test
    public void panelHidesAfterFiveSecondsOrATouchOutsideNarrowingFirst() {
        start();
        // The panel is still shown at 4 seconds and hidden by 5.5. A second after that it has slid
        // back to a negative x.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        idle(4000);
        assertTrue(visible());
        idle(1500);
        assertFalse(visible());
        idle(1000);
        WindowManager.LayoutParams params = field("volumeSliderParams");
        assertTrue(params.x < 0);

        press(KeyEvent.KEYCODE_VOLUME_UP);
        panelView(expandButton).performClick();
        // While expanded, an outside touch only narrows the panel; a second outside touch hides
        // it.
        touch(panel(), MotionEvent.ACTION_OUTSIDE, 0);
        idle(1000);
        assertTrue(visible());
        assertFalse(field("expanded"));
        touch(panel(), MotionEvent.ACTION_OUTSIDE, 0);
        assertFalse(visible());

        press(KeyEvent.KEYCODE_VOLUME_UP);
        panelView(expandButton).performClick();
        // After a key press on the expanded panel, six seconds narrow it and 5.5 more hide it.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        idle(6000);
        assertFalse(field("expanded"));
        idle(5500);
        assertFalse(visible());
    }

    @Test
    public void swipeStripOpensThePanelOnAFastHorizontalMove() {
        start();
        View swipe = field("swipe");
        // With a down at x 500, a move to 480 leaves the panel shut, and a move on to 510, past
        // the down point, opens it.
        touch(swipe, MotionEvent.ACTION_DOWN, 500);
        touch(swipe, MotionEvent.ACTION_MOVE, 480);
        assertFalse(visible());
        touch(swipe, MotionEvent.ACTION_MOVE, 510);
        assertTrue(visible());
    }

    @Test
    public void preferencesBroadcastMovesRemovesAndAddsBackTheStrip() {
        start();
        View swipe = field("swipe");
        // One "preferences" broadcast applies position, strip and lock settings together: the
        // strip window is removed, its params still take the new gravity, and the lock flag is
        // read.
        preferences.edit().putString("position", "centerLeft").putBoolean("swipeKey", false)
                .putBoolean(app.getString(R.string.lock_key), true).apply();
        broadcast(new Intent("preferences"));
        assertFalse(windows().contains(swipe));
        assertEquals(Gravity.START, ((WindowManager.LayoutParams) field("swipeParams")).gravity);
        assertTrue(field("lockscreenBoolean"));

        preferences.edit().putBoolean("swipeKey", true).apply();
        broadcast(new Intent("preferences"));
        assertTrue(windows().contains(swipe));
        // A repeated broadcast with the strip on must not add its window twice.
        broadcast(new Intent("preferences"));
        assertEquals(1, windows().stream().filter(swipe::equals).count());
    }

    @Test
    public void screenChangesKeepThePanelAnOverlayAndConfigurationChangesRebuildItOnce() {
        start();
        View before = panel();
        // Turning the screen off while locked, then on unlocked, must leave the panel an
        // application overlay in the same window.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) field("volumeSliderParams")).type);
        assertTrue(windows().contains(before));

        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // A configuration change must build a new panel without registering receivers again,
        // leaving exactly the new panel and the strip, in that order.
        service.onConfigurationChanged(new Configuration(service.getResources().getConfiguration()));
        idle(0);
        assertNotSame(before, panel());
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        View swipe = field("swipe");
        assertEquals(List.of(panel(), swipe), windows());

        // Preference broadcasts still act on the rebuilt service, removing and re-adding the strip
        // and setting gravity on the strip view's own layout params.
        preferences.edit().putBoolean("swipeKey", false).apply();
        broadcast(new Intent("preferences"));
        assertEquals(List.of(panel()), windows());
        preferences.edit().putBoolean("swipeKey", true).putString("position", "centerLeft").apply();
        broadcast(new Intent("preferences"));
        assertEquals(List.of(panel(), swipe), windows());
        assertEquals(Gravity.START, ((WindowManager.LayoutParams) swipe.getLayoutParams()).gravity);

        // Destroy after a rebuild still removes both windows and three receivers.
        controller.destroy();
        assertTrue(windows().isEmpty());
        assertEquals(receivers - 3, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }
}
