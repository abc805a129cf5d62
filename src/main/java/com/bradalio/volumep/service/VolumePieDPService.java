/*
 * Shows a slide-in volume panel as an overlay window, run from an accessibility service that
 * intercepts the hardware volume keys. Volume up and down are consumed unless the foreground app
 * is blacklisted or a call is active. A tap opens the panel, and holding a key repeats music
 * volume steps through the media seek bar. The panel has seek bars for the music, alarm, call and
 * ring streams, a mute toggle and a ringer-mode button, and content observers keep them in step
 * with the system. A shared five-second auto-hide runnable on detectVolumeChange is restarted by
 * every interaction, and a thin edge strip opens the panel on a horizontal drag. init builds all
 * views, params, receivers and observers, and it must run after onCreate has set context.
 */
package com.bradalio.volumep.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradalio.volumep.DimensionConverter;
import com.bradalio.volumep.PhoneCallReceiver;
import com.bradalio.volumep.R;
import com.bradalio.volumep.custom.VerticalSeekBar;

import java.util.Date;

/**
 * The service is also the click listener for the media icon and the ring-mode icon; onClick tells
 * them apart by view id.
 */
public class VolumePieDPService extends AccessibilityService implements View.OnClickListener {

    /**
     * volumeSlider is the inflated panel that is added as its own window; swipe is a bare View
     * added as a 12dp-wide, full-height strip that opens the panel when dragged.
     */
    View volumeSlider, swipe;
    /**
     * callBoolean is set by CallReceiver and blacklist by onAccessibilityEvent; if either is true,
     * onKeyEvent hands volume keys back to the system.
     */
    boolean callBoolean, lockscreenBoolean, swipeBoolean, blacklist;
    CallReceiver callReceiver;
    ImageButton media, alarm, ringIconMode, expand;
    TextView mediaText, alarmText, ringMode, callText;
    String position;
    /**
     * The stream fields cache volumes read by setSound. lastTouchX tracks the previous raw x of a
     * drag on the strip. lastRingVolume holds the ring volume saved when leaving normal ringer
     * mode, so it can be restored later.
     */
    int streamMusic, streamAlarm, streamRing, streamCall, streamVolumeMax, lastTouchX, firstTouchX, lastRingVolume;
    /**
     * visible is true while the panel is shown. clicked keeps repeated key presses from replaying
     * the slide-in animation. expanded records whether the panel is widened, which changes both
     * the layout widths and width().
     */
    boolean visible, clicked, expanded = false;
    WindowManager windowManager;
    WindowManager.LayoutParams volumeSliderParams, swipeParams;
    VerticalSeekBar volumeMedia, volumeAlarm, volumeCall;
    SeekBar volumeRing;
    BroadcastReceiver broadcastReceiver, screenOnOffReceiver;
    IntentFilter theFilter;
    LayoutInflater inflater;
    Context context;
    LinearLayout volumeSliderLayout,mediasLayout;
    RelativeLayout mediaLayout,alarmLayout, ringModeLayout, callLayout;
    SharedPreferences preferences;
    /**
     * detectVolumeChange carries the five-second auto-hide. detectVolume is recreated on each
     * key-down and set to null on key-up, and the repeat runnables stop once it is null. handler
     * runs the delayed collapse in hideVolumeP.
     */
    Handler detectVolumeChange, detectVolume, handler;
    Runnable detectVolumeChangeRunnable, detectVolumeChangeUp, detectVolumeChangeDown;
    AudioManager audioManager;
    Notification notification;
    NotificationManager notificationManager;
    NotificationChannel notificationChannel;
    AnimationDrawable expandedAnimation;
    /**
     * Name of the preferences file read at init and re-read whenever the "preferences" broadcast
     * arrives.
     */
    final String VOLUME_PREFERENCES ="VolumePPreference";

    /**
     * Registered on the whole system settings tree in init, so any settings change re-reads every
     * stream into the seek bars; exceptions are swallowed so a failed refresh never escapes the
     * observer callback.
     */
    private ContentObserver soundObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                setSound();
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Same refresh as soundObserver, registered separately on the same URI.
     */
    private ContentObserver soundLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                setSound();
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Besides the volume refresh, this also re-syncs the ringer-mode icon and label, since a
     * ringer change can arrive through settings rather than through the panel.
     */
    private ContentObserver ringLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                setSound();
                setRingMode();
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Asks for window-state events, used to track the foreground app for the blacklist, and for
     * key-event filtering, which is what routes hardware volume keys into onKeyEvent.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);
    }

    /**
     * On each window change, checks whether the package/class pair resolves to an activity. If it
     * does, blacklist is read from the preference key made of blacklist_key followed by the
     * package name, defaulting to false. Windows that do not resolve to an activity keep the
     * previous blacklist value.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (event.getPackageName() != null && event.getClassName() != null) {
                ComponentName componentName = new ComponentName(
                        event.getPackageName().toString(),
                        event.getClassName().toString()
                );
                boolean isActivity = tryGetActivity(componentName) != null;
                if (isActivity) {
                    blacklist = preferences.getBoolean(getResources().getString(R.string.blacklist_key)+componentName.getPackageName(), false);
                }
            }
        }
    }

    /**
     * Returns null when the package manager does not know the component as an activity, which
     * onAccessibilityEvent treats as "not an activity".
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Does nothing unless the panel window is attached. The first call slides the window's x from
     * -width() to 0 over 300 ms and fades the layout in; clicked then blocks the animation until
     * hideVolumeP clears it. Every call restarts the five-second auto-hide.
     */
    public void showVolumeP(){
        if (volumeSlider.getWindowToken()!=null) {
            visible=true;
            if (!clicked){
                animate(volumeSlider, -width(), 0, 300);
                volumeSliderLayout.animate().alpha(1f).setDuration(500);
                clicked = true;
            }
            detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
            detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
        }
    }

    /**
     * Cancels the pending auto-hide first. When the panel is expanded, a call only collapses it
     * back to 72dp widths after 50 ms and leaves it on screen; the auto-hide is posted again so
     * that a later call, with expanded now false, slides the window out and fades it.
     */
    public void hideVolumeP(){

        detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);

        if (expanded){

            handler = new Handler();
            Runnable collapse=new Runnable() {
                @Override
                public void run() {
                    expanded=false;
                    expand.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_dp_inverse));
                    expandedAnimation = (AnimationDrawable) expand.getDrawable();
                    expandedAnimation.start();
                    collapseWidth(mediasLayout, 250,(int) DimensionConverter.stringToDimension("72dp", getResources().getDisplayMetrics()));
                    collapseWidth(ringModeLayout, 250,(int) DimensionConverter.stringToDimension("72dp", getResources().getDisplayMetrics()));
                }
            };
            handler.postDelayed(collapse, 50);
            detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);

        } else {

            clicked=false;
            visible=false;
            // width() is read here while expanded is false, so the slide-out distance is always
            // the collapsed width for the current orientation.
            animate(volumeSlider, 0, -width(), 300);
            volumeSliderLayout.animate().alpha(0f).setDuration(500);

        }
    }

    /**
     * While the keyguard restricts input, keys go straight to the system. Otherwise volume up and
     * down return true, so the system never sees them. Key-down steps the music stream only when
     * the panel is already visible, then schedules the hold-repeat after 250 ms. Key-up cancels
     * the repeat and shows the panel. For example, a first tap with the panel hidden changes
     * nothing and just opens it, while a second tap within five seconds raises music by one.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event) {

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) { return super.onKeyEvent(event); }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            if (!blacklist && !callBoolean){
                if (action == KeyEvent.ACTION_DOWN) {
                    // The step starts from the cached streamMusic. The observer refreshes that
                    // value after each change, so rapid taps build on whatever setSound last read.
                    if (visible) { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMusic + 1, 0); }
                    detectVolume=new Handler();
                    detectVolume.postDelayed(detectVolumeChangeUp, 250);
                } else if (action == KeyEvent.ACTION_UP) {
                    // Clearing detectVolume to null is what makes a repeat runnable already queued
                    // stop rescheduling itself.
                    if (detectVolume != null) { detectVolume.removeCallbacks(detectVolumeChangeUp); detectVolume = null; }
                    showVolumeP();
                }
                return true;
            } else { return super.onKeyEvent(event); }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!blacklist && !callBoolean){
                if (action == KeyEvent.ACTION_DOWN) {
                    if (visible) { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMusic - 1, 0); }
                    detectVolume=new Handler();
                    detectVolume.postDelayed(detectVolumeChangeDown, 250);
                } else if (action == KeyEvent.ACTION_UP) {
                    if (detectVolume != null) { detectVolume.removeCallbacks(detectVolumeChangeDown); detectVolume = null; }
                    showVolumeP();
                }
                return true;
            } else { return super.onKeyEvent(event); }
        } else {
            // Any other key cancels a pending hold-repeat in both directions before it is passed
            // on.
            if (detectVolume != null) { detectVolume.removeCallbacks(detectVolumeChangeUp); detectVolume.removeCallbacks(detectVolumeChangeDown); detectVolume = null; }
            return super.onKeyEvent(event);
        }
    }

    /**
     * From Android O a notification channel must exist before the foreground notification, so the
     * channel is created first with IMPORTANCE_NONE. Both branches start the foreground with id 1
     * and the same title, ticker and text. START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.pro.volumep.VolumePieDPService";
            String channelName = "VolumeSlider";
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getResources().getString(R.string.service_dp))
                    .setTicker(getResources().getString(R.string.service_dp))
                    .setContentText(getResources().getString(R.string.service_dp))
                    .build();
            startForeground(1, notification);
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle(getResources().getString(R.string.service_dp))
                    .setTicker(getResources().getString(R.string.service_dp))
                    .setContentText(getResources().getString(R.string.service_dp))
                    .build();
            startForeground(1, notification);
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // context has to be assigned before init, because onKeyEvent uses it to reach the keyguard
        // service.
        context=this;
        init();
    }

    /**
     * Drops the pending auto-hide, the panel window, the strip and the listeners that init adds,
     * then rebuilds everything through init, so the new orientation's layout and width() take
     * effect.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
        windowManager.removeView(volumeSlider);
        removeSwipeAndListeners();
        init();
    }

    /**
     * Takes away the strip, when attached, and the receivers and content observers that init
     * registers, on the contexts that it registered them on.
     */
    private void removeSwipeAndListeners() {
        if(swipe.getWindowToken()!=null)
            windowManager.removeView(swipe);
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(callReceiver);
        getApplicationContext().unregisterReceiver(screenOnOffReceiver);
        getContentResolver().unregisterContentObserver(soundObserver);
        getContentResolver().unregisterContentObserver(soundLevelObserver);
        getContentResolver().unregisterContentObserver(ringLevelObserver);
    }

    /**
     * The order matters. Preferences come first because the receivers and position() read them.
     * audioManager and all views must exist before setSound and setRingMode. Both layout params
     * must exist before position() sets their gravity. The panel is added only after its params
     * are complete.
     */
    public void init(){

        preferences = getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE);

        // Handles only the "preferences" action. It reloads the file, reapplies gravity and
        // re-reads the lock and swipe flags. When swipe is on, the strip's layout is updated if it
        // is attached, and the strip is added back if it is not. The "getting_data" action is
        // registered but falls through with no effect.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("preferences")){
                    preferences = context.getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE);
                    position();
                    lockscreenBoolean = preferences.getBoolean(getResources().getString(R.string.lock_key), false);
                    swipeBoolean = preferences.getBoolean("swipeKey", true);
                    if (swipeBoolean){

                        //Add permission: android.permission.SYSTEM_ALERT_WINDOW
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { swipeParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY; }
                        else { swipeParams.type = WindowManager.LayoutParams.TYPE_PHONE; }
                        if(swipe.getWindowToken()!=null) { windowManager.updateViewLayout(swipe, swipeParams); }
                        else { windowManager.addView(swipe, swipeParams); }

                    } else {

                        if(swipe.getWindowToken()!=null) { windowManager.removeView(swipe); }

                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("getting_data");
        intentFilter.addAction("preferences");
        registerReceiver(broadcastReceiver,intentFilter);

        // Shared by showVolumeP, the seek bars, onClick and the expand button, which all remove
        // and re-post the same runnable so there is one five-second timeout.
        detectVolumeChange=new Handler();

        // Hides only if the panel is still visible. If the panel is expanded, this only collapses
        // it (see hideVolumeP).
        detectVolumeChangeRunnable =new Runnable() {
            @Override
            public void run() {
                if (visible)
                    hideVolumeP();
            }
        };

        // Runs every 100 ms while the key is held and the panel is visible. Each run moves the
        // media bar by one and writes the bar's progress to the music stream. For example, holding
        // for 650 ms gives runs at 250, 350, 450, 550 and 650 ms, so five steps, plus the
        // immediate key-down step if the panel was already open.
        detectVolumeChangeUp =new Runnable() {
            @Override
            public void run() {
                if (visible){
                    if (detectVolume!=null){
                        volumeMedia.incrementProgressBy(1);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia.getProgress(), 0);
                        detectVolume.postDelayed(this, 100);
                    }
                }
            }
        };

        // Mirror of the up-repeat, moving the media bar and music stream down by one every 100 ms.
        detectVolumeChangeDown =new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    if (detectVolume != null) {
                        volumeMedia.incrementProgressBy(-1);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia.getProgress(), 0);
                        detectVolume.postDelayed(this, 100);
                    }
                }
            }
        };

        // Initial snapshot of the streams; setSound below replaces all four with current values.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        streamCall = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

        // The true argument also watches descendant URIs, so changes anywhere under system
        // settings trigger refreshes.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundObserver);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundLevelObserver);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, ringLevelObserver);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view becomes the root of its own overlay window.
        volumeSlider = inflater.inflate(R.layout.volume_pie_dp, null);

        // With FLAG_WATCH_OUTSIDE_TOUCH, a tap anywhere outside the panel arrives as
        // ACTION_OUTSIDE and hides a shown panel. Returning false leaves the event to other
        // handling.
        volumeSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked())    {
                    case MotionEvent.ACTION_OUTSIDE:
                        if (clicked) { hideVolumeP(); }
                        break;
                }
                return false;
            }
        });

        volumeSliderLayout=volumeSlider.findViewById(R.id.volume_slider_layout);
        mediasLayout=volumeSlider.findViewById(R.id.medias_layout);
        mediaLayout=volumeSlider.findViewById(R.id.media_layout);
        alarmLayout=volumeSlider.findViewById(R.id.alarm_layout);
        volumeRing=volumeSlider.findViewById(R.id.ring_volume);
        callLayout=volumeSlider.findViewById(R.id.call_layout);
        ringModeLayout=volumeSlider.findViewById(R.id.ring_mode_layout);

        mediaText=volumeSlider.findViewById(R.id.media);

        expand=volumeSlider.findViewById(R.id.expand);
        // Toggles expanded and animates the widths over 250 ms. Expanded widths are 3 × 72dp for
        // the media group and 72dp + 144dp for the ring-mode group; collapsed, both return to
        // 72dp. Each dp string is converted to pixels and truncated separately; at density 2, for
        // example, the media target is 144 × 3 = 432 px. The auto-hide is removed and not
        // re-posted, so the panel stays until an outside touch or another interaction restarts the
        // timer.
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded){
                    expanded=false;
                    expand.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_dp_inverse));
                    expandedAnimation = (AnimationDrawable) expand.getDrawable();
                    expandedAnimation.start();
                    collapseWidth(mediasLayout, 250,(int) DimensionConverter.stringToDimension("72dp", getResources().getDisplayMetrics()));
                    collapseWidth(ringModeLayout, 250,(int) DimensionConverter.stringToDimension("72dp", getResources().getDisplayMetrics()));
                } else {
                    expanded=true;
                    expand.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_dp));
                    expandedAnimation = (AnimationDrawable) expand.getDrawable();
                    expandedAnimation.start();
                    expandWidth(mediasLayout, 250, (int) DimensionConverter.stringToDimension("72dp", getResources().getDisplayMetrics()) * 3);
                    expandWidth(ringModeLayout, 250, (int) DimensionConverter.stringToDimension("72dp", getResources().getDisplayMetrics())
                            + (int) DimensionConverter.stringToDimension("144dp", getResources().getDisplayMetrics()));
                }
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
            }
        });

        volumeMedia =volumeSlider.findViewById(R.id.media_volume);
        // Fires for any progress change, whether user drags, key repeats or setSound refreshes. It
        // restarts the auto-hide and writes the music volume with FLAG_REMOVE_SOUND_AND_VIBRATE so
        // no feedback tone plays. The icon follows streamMusic, the value cached by the last
        // setSound, not the new progress.
        volumeMedia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if (streamMusic == 0)
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
                else
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        media =volumeSlider.findViewById(R.id.media_icon);
        media.setOnClickListener(this);

        alarmText=volumeSlider.findViewById(R.id.alarm);
        volumeAlarm=volumeSlider.findViewById(R.id.alarm_volume);
        // Same pattern as the media bar, for the alarm stream and the alarm icon.
        volumeAlarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if (streamAlarm == 0)
                    alarm.setImageDrawable(getResources().getDrawable(R.drawable.ic_alarm_off));
                else
                    alarm.setImageDrawable(getResources().getDrawable(R.drawable.ic_alarm));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        alarm=volumeSlider.findViewById(R.id.alarm_icon);

        callText=volumeSlider.findViewById(R.id.call);
        volumeCall=volumeSlider.findViewById(R.id.call_volume);
        // Writes the voice-call stream. There is no icon to update for this stream.
        volumeCall.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ringMode=volumeSlider.findViewById(R.id.ring_mode_text);
        volumeRing =volumeSlider.findViewById(R.id.ring_volume);
        // Ring volume is written only while the panel is expanded, so in the collapsed panel
        // moving this bar only restarts the timer and re-syncs the ringer-mode display.
        volumeRing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                if (expanded)
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                setRingMode();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A tap cycles the ringer mode through onClick. A long press opens the system sound
        // settings; a failed launch is ignored, and the long press is always reported as consumed.
        ringIconMode =volumeSlider.findViewById(R.id.ring_mode_icon);
        ringIconMode.setOnClickListener(this);
        ringIconMode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) { }
                return true;
            }
        });



        // Fills the seek bars and icons from the current system state before the panel is first
        // shown.
        setSound();
        setRingMode();

        // WRAP_CONTENT lets the panel size itself. FLAG_NOT_FOCUSABLE keeps it from taking key
        // focus from the app below, and FLAG_WATCH_OUTSIDE_TOUCH feeds the outside-tap hide. The
        // type given here is replaced below depending on the SDK level.
        volumeSliderParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With START or END gravity, x is measured inward from that edge, so -width() starts the
        // panel fully past the edge; animate later moves x to 0.
        volumeSliderParams.x=-width();
        volumeSliderParams.y=0;

        // A 12dp strip as tall as the screen. FLAG_SPLIT_TOUCH and FLAG_NOT_FOCUSABLE let it take
        // drags without holding focus.
        swipeParams = new WindowManager.LayoutParams(
                (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()),
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_SPLIT_TOUCH |
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        swipeParams.x=0;
        swipeParams.y=0;

        // Sets gravity on both param objects from the saved position, so it must follow their
        // creation.
        position();

        lockscreenBoolean = preferences.getBoolean(getResources().getString(R.string.lock_key), false);
        //Add permission: android.permission.SYSTEM_ALERT_WINDOW
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(volumeSlider, volumeSliderParams);
        } else {
            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.addView(volumeSlider, volumeSliderParams);
        }

        // Listens for phone-state changes and outgoing calls, so callBoolean can pause key
        // handling during calls.
        callReceiver = new CallReceiver();
        IntentFilter callFilter = new IntentFilter();
        callFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        callFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(callReceiver, callFilter);

        swipeBoolean = preferences.getBoolean("swipeKey", true);

        swipe=new View(this);
        // Each move event compares the raw x with the previous one. A jump of more than 25 px in
        // either direction opens the panel. For example, 500 to 470 gives diff 30 and opens it,
        // while 500 to 490 gives 10 and does nothing. Returning true consumes every touch on the
        // strip.
        swipe.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked())    {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = (int) event.getRawX();
                        firstTouchX = lastTouchX;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int diff = lastTouchX - (int) event.getRawX();
                        lastTouchX = (int) event.getRawX();
                        if (diff > 25) {
                            showVolumeP();
                        }
                        if (diff < -25) {
                            showVolumeP();
                        }
                        break;
                }
                return true;
            }
        });

        // The strip is added only when the swipe preference is on, which is the default.
        if (swipeBoolean){
            //Add permission: android.permission.SYSTEM_ALERT_WINDOW
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                swipeParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                windowManager.addView(swipe, swipeParams);
            } else {
                swipeParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                windowManager.addView(swipe, swipeParams);
            }
        }

        theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_USER_PRESENT);

        // On screen on, off or user present, re-types the panel window. Under the keyguard, pre-O
        // devices with the lockscreen option re-add it as TYPE_SYSTEM_ERROR so it can appear over
        // the lock screen. Once unlocked, pre-O devices re-add it as TYPE_PHONE. On O and later
        // the type stays TYPE_APPLICATION_OVERLAY and only the layout is refreshed.
        screenOnOffReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, Intent intent) {

                String strAction = intent.getAction();
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (strAction.equals(Intent.ACTION_USER_PRESENT) || strAction.equals(Intent.ACTION_SCREEN_OFF) || strAction.equals(Intent.ACTION_SCREEN_ON)) {
                    if (keyguardManager.inKeyguardRestrictedInputMode()) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            if(volumeSlider.getWindowToken()!=null)
                                windowManager.updateViewLayout(volumeSlider, volumeSliderParams);
                        } else {
                            if (lockscreenBoolean){
                                windowManager.removeViewImmediate(volumeSlider);
                                volumeSliderParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                                windowManager.addView(volumeSlider, volumeSliderParams);
                            }
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            if(volumeSlider.getWindowToken()!=null)
                                windowManager.updateViewLayout(volumeSlider, volumeSliderParams);
                        } else {
                            windowManager.removeViewImmediate(volumeSlider);
                            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                            windowManager.addView(volumeSlider, volumeSliderParams);
                        }
                    }
                }
            }
        };
        // Registered on the application context, so onDestroy must unregister it there too.
        getApplicationContext().registerReceiver(screenOnOffReceiver, theFilter);
    }

    /**
     * Every tap restarts the five-second auto-hide before acting.
     */
    @Override
    public void onClick(View v) {
        detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
        detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
        switch (v.getId()) {
            // Mute toggle on the cached level. A level of 0 becomes 1, and any other level becomes
            // 0 without being saved; for example, 7 becomes 0, and a second tap gives 1, not 7.
            case R.id.media_icon:
                if (streamMusic == 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
                }
                break;
            // Cycles normal, vibrate, silent, then back to normal. The ring volume is saved on
            // leaving normal and written back on returning, so it survives the round trip; before
            // any save (0) the system's own ring volume is kept. Entering or leaving silent needs
            // Do Not Disturb access; without it the mode stays. Afterwards everything is re-read
            // so the bars match what the system accepted.
            case R.id.ring_mode_icon:
                try {
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        lastRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        ringIconMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_vibrate));
                        ringMode.setText(R.string.vibrate);
                    } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        ringIconMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_do_not_disturb));
                        ringMode.setText(R.string.do_not_disturb);
                    } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        ringIconMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring_mode));
                        ringMode.setText(R.string.ring);
                        if (lastRingVolume > 0) {
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        }
                    }
                } catch (SecurityException ignored) { }
                setSound();
                setRingMode();
                break;

        }

    }

    /**
     * Panel width in pixels, used as the off-screen x. In portrait it is 72dp + 24dp = 96dp
     * collapsed and 3 × 72dp + 24dp = 240dp expanded. In landscape it is 2 × 72dp + 36dp + 48dp =
     * 228dp collapsed and 4 × 72dp + 36dp + 48dp = 372dp expanded. Each term is truncated on its
     * own, so at density 3 the portrait collapsed width is 216 + 72 = 288 px.
     */
    public int width(){
        int width;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (expanded)
                width=(int)DimensionConverter.stringToDimension("72dp", getResources().getDisplayMetrics())*3
                        + (int)DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics());
            else
                width=(int)DimensionConverter.stringToDimension("72dp", getResources().getDisplayMetrics())
                        + (int)DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics());
        } else {
            if (expanded)
                width=(int)DimensionConverter.stringToDimension("72dp", getResources().getDisplayMetrics())*3
                        + (int)DimensionConverter.stringToDimension("72dp", getResources().getDisplayMetrics())
                        + (int)DimensionConverter.stringToDimension("36dp", getResources().getDisplayMetrics())
                        + (int)DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics());
            else
                width=(int)DimensionConverter.stringToDimension("72dp", getResources().getDisplayMetrics())*2
                        + (int)DimensionConverter.stringToDimension("36dp", getResources().getDisplayMetrics())
                        + (int)DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics());
        }
        return width;
    }

    /**
     * Reads "position", defaulting to centerRight, and sets matching gravity on the panel and the
     * strip. Any other stored value leaves the current gravity unchanged. Callers must re-apply
     * the layout for the change to show.
     */
    public void position(){

        position = preferences.getString("position", "centerRight");
        switch (position) {
            case "centerLeft":
                volumeSliderParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                swipeParams.gravity = Gravity.START;
                break;
            case "centerRight":
                volumeSliderParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                swipeParams.gravity = Gravity.END;
                break;
        }

    }

    /**
     * Animates the view's layout width linearly from its current measured width to targetWidth,
     * requesting layout on every frame. The view is made visible first so the growth can be seen.
     * It is static and touches no service state.
     */
    public static void expandWidth(final View v, int duration, int targetWidth) {

        int initialWidth = v.getWidth();
        v.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofInt(initialWidth, targetWidth);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                v.getLayoutParams().width = (Integer)valueAnimator.getAnimatedValue();
                v.requestLayout();
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Same width animation as expandWidth without changing visibility, so the view stays visible
     * at its collapsed width.
     */
    public static void collapseWidth(final View v, int duration, int targetWidth) {

        int initialWidth = v.getWidth();
        ValueAnimator animator = ValueAnimator.ofInt(initialWidth, targetWidth);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                v.getLayoutParams().width = (Integer)valueAnimator.getAnimatedValue();
                v.requestLayout();
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Removes the windows only if they are attached, so a window already removed is skipped.
     * Receivers are unregistered on the same contexts they were registered on, and pending
     * hold-repeat callbacks are cleared so none run after teardown.
     */
    @Override
    public void onDestroy() {
        stopSelf();
        stopForeground(true);
        if(volumeSlider.getWindowToken()!=null)
            windowManager.removeView(volumeSlider);
        removeSwipeAndListeners();
        if (detectVolume != null)
            detectVolume.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Moves the window, not the view. Each frame writes the animated x into volumeSliderParams,
     * the panel's window params, and re-applies them while the view is attached; y stays at 0.
     * AnticipateOvershootInterpolator pulls back slightly before moving and overshoots before
     * settling.
     */
    public void animate(final View view, int initialX, int endX, int duration){
        ValueAnimator v = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("x", initialX, endX),
                PropertyValuesHolder.ofInt("y", 0, 0));
        v.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                volumeSliderParams.x = (Integer) animation.getAnimatedValue("x");
                if(view.getWindowToken()!=null)
                    windowManager.updateViewLayout(view, volumeSliderParams);
            }
        });
        v.setInterpolator(new AnticipateOvershootInterpolator());
        v.setDuration(duration);
        v.start();
    }

    /**
     * callBoolean becomes true when an incoming call rings or an outgoing call starts. It returns
     * to false when the call ends or is missed. Answering a call leaves it true.
     */
    public class CallReceiver extends PhoneCallReceiver {

        @Override
        protected void onIncomingCallReceived(Context ctx, String number, Date start) {
            callBoolean = true;
        }

        @Override
        protected void onIncomingCallAnswered(Context ctx, String number, Date start) {

        }

        @Override
        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
            callBoolean = false;
        }

        @Override
        protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
            callBoolean = true;
        }

        @Override
        protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
            callBoolean = false;
        }

        @Override
        protected void onMissedCall(Context ctx, String number, Date start) {
            callBoolean = false;
        }
    }

    @Override
    public void onInterrupt() { }

    /**
     * Re-reads each stream's current and maximum volume into its seek bar, setting the maximum
     * before the progress so the progress is taken against that stream's own range. Setting the
     * progress fires the bar listeners, which write the same level back and restart the auto-hide.
     * The music and alarm icons switch to their off versions at level 0.
     */
    public void setSound(){
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeMedia.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeMedia.setProgress(streamMusic);
        if (streamMusic == 0)
            media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
        else
            media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        volumeAlarm.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        volumeAlarm.setProgress(streamAlarm);
        if (streamAlarm == 0)
            alarm.setImageDrawable(getResources().getDrawable(R.drawable.ic_alarm_off));
        else
            alarm.setImageDrawable(getResources().getDrawable(R.drawable.ic_alarm));
        streamCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        volumeCall.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        volumeCall.setProgress(streamCall);
        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        volumeRing.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        volumeRing.setProgress(streamRing);
    }

    /**
     * Matches the ringer icon and label to the current ringer mode; each branch writes back the
     * mode it has just read. A mode outside these three leaves the display unchanged.
     */
    public void setRingMode(){
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            ringIconMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring_mode));
            ringMode.setText(R.string.ring);
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            ringIconMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_vibrate));
            ringMode.setText(R.string.vibrate);
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            ringIconMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_do_not_disturb));
            ringMode.setText(R.string.do_not_disturb);
        }
    }

}
