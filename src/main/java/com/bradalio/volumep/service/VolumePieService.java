/*
 * Runs as an accessibility service that takes over the hardware volume keys and shows a slide-in
 * overlay panel with media, ring, alarm and call volume bars, plus a thin edge strip that opens
 * the same panel on a horizontal swipe. onCreate calls init, which reads preferences, builds both
 * overlay windows, wires the bars and buttons to AudioManager, and registers receivers for
 * preference, call and screen changes, along with content observers that refresh the bars through
 * setSound and setRingMode. Key releases and swipes go through showVolumeP, which slides the panel
 * in and arms a 5000 ms auto-hide on detectVolumeChange. hideVolumeP first collapses an expanded
 * panel and only slides a collapsed one out. The shared flags visible, clicked and expanded decide
 * whether a key press changes the volume, whether the slide-in runs again and which width() is
 * used. A configuration change and onDestroy tear down what init registered, and a configuration
 * change then calls init again.
 */
package com.bradalio.volumep.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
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
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.bradalio.volumep.DimensionConverter;
import com.bradalio.volumep.PhoneCallReceiver;
import com.bradalio.volumep.R;
import com.bradalio.volumep.custom.VerticalSeekBar;

import java.util.Date;

public class VolumePieService extends AccessibilityService implements View.OnClickListener
{
    /**
     * True from showVolumeP until the panel slides out; while it is set, a volume key press
     * changes the media volume at once and the held-key runnables keep stepping.
     */
    boolean visible;
    private ContentObserver soundObserver;
    private ContentObserver soundLevelObserver;
    private ContentObserver ringLevelObserver;
    AnimationDrawable expandedAnimation;
    Runnable detectVolumeChangeDown;
    Runnable detectVolumeChangeUp;
    /**
     * Watches screen on, screen off and user present broadcasts to change the panel's window type
     * as the keyguard comes and goes.
     */
    @SuppressLint("InflateParams")
    BroadcastReceiver screenOnOffReceiver;
    BroadcastReceiver broadcastReceiver;
    /**
     * Set by CallReceiver while a call rings or an outgoing call runs; onKeyEvent then hands the
     * volume keys back to the system.
     */
    boolean callBoolean;
    /**
     * Guards the slide-in, so repeated showVolumeP calls only restart the timer; it is cleared
     * when the panel slides out.
     */
    boolean clicked;
    CallReceiver callReceiver;
    String position;
    SharedPreferences preferences;
    /**
     * Raw screen x of the first and the latest touch on the edge strip; the swipe test only
     * compares lastTouchX between successive move events.
     */
    int firstTouchX;
    int lastTouchX;
    boolean lockscreenBoolean;
    Context context;
    /**
     * Whether the package of the last foreground activity is on the block list, as read in
     * onAccessibilityEvent.
     */
    boolean blacklist;
    boolean swipeBoolean;
    /**
     * Whether the panel is in its 256dp form; width(), the ring bar listener and hideVolumeP all
     * branch on it.
     */
    boolean expanded = false;
    LinearLayout.LayoutParams layoutParams;
    AudioManager audioManager;
    NotificationChannel notificationChannel;
    NotificationManager notificationManager;
    Notification notification;
    final String VOLUME_PREFERENCES = "VolumePPreference";
    IntentFilter theFilter;
    /**
     * Created anew on each volume key down; null means no key is held, and the repeat runnables
     * check for that before posting again.
     */
    Handler detectVolume;
    /**
     * Holds the auto-hide runnable; every place that posts it removes it first, so only one 5000
     * ms countdown is pending on this handler.
     */
    Handler detectVolumeChange;
    Handler handler;
    Runnable detectVolumeChangeRunnable;
    View volumeSlider;
    View swipe;
    RelativeLayout alarmLayout;
    RelativeLayout background;
    RelativeLayout callLayout;
    RelativeLayout ringLayout;
    RelativeLayout ringModeLayout;
    LayoutInflater inflater;
    ImageButton media;
    ImageButton call;
    ImageButton alarm;
    ImageButton ring;
    ImageButton ringMode;
    ImageButton settings;
    LinearLayout volumeSliderLayout;
    VerticalSeekBar volumeMedia;
    VerticalSeekBar volumeRing;
    VerticalSeekBar volumeAlarm;
    VerticalSeekBar volumeCall;
    WindowManager.LayoutParams volumeSliderParams;
    WindowManager.LayoutParams swipeParams;
    WindowManager windowManager;
    int streamVolumeMax;
    /**
     * Media volume as last read by setSound; key presses step from this value and the media icon
     * follows it.
     */
    int streamMusic;
    int streamAlarm;
    int streamRing;
    int streamCall;
    /**
     * Ring volume saved when leaving normal ringer mode and put back when returning from silent;
     * it stays 0 until first saved.
     */
    int lastRingVolume;
    /**
     * The three observers are made here with Handlers on the constructing thread's looper and are
     * only registered in init; each reloads the bars from AudioManager and drops any exception the
     * refresh throws.
     */
    public VolumePieService()
    {
        soundObserver = new ContentObserver(new Handler())
        {
            @Override
            public void onChange(boolean selfChange)
            {
                try
                {
                    setSound();
                }
                catch (Exception ee)
                {
                }
            }
        };

        soundLevelObserver = new ContentObserver(new Handler())
        {
            @Override
            public void onChange(boolean selfChange)
            {
                try
                {
                    setSound();
                }
                catch (Exception ee)
                {
                }
            }
        };

        ringLevelObserver = new ContentObserver(new Handler())
        {
            @Override
            public void onChange(boolean selfChange)
            {
                try
                {
                    setSound();
                    // Unlike the other two observers, this one also refreshes the ring mode icon.
                    setRingMode();
                }
                catch (Exception ee)
                {
                }
            }
        };
    }

    @Override
    protected void onServiceConnected()
    {
        super.onServiceConnected();
        // Asks for window state changes, which are used to track the foreground app, and for key
        // event filtering.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        // FLAG_REQUEST_FILTER_KEY_EVENTS is what makes onKeyEvent receive the volume keys at all.
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        setServiceInfo(info);
    }
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        {
            if(event.getPackageName()!=null && event.getClassName()!=null)
            {
                // Each window change is matched to an activity through the package manager; a
                // window whose class is not a registered activity fails the lookup and leaves
                // blacklist as the last activity set it.
                ComponentName componentName = new ComponentName(
                        event.getPackageName().toString(),
                        event.getClassName().toString());

                boolean isActivity = tryGetActivity(componentName) != null;
                if (isActivity)
                {
                    // The preference key is the blacklist_key string followed by the package name,
                    // so each package has its own flag, false when never stored.
                    blacklist = preferences.getBoolean(getResources().getString(R.string.blacklist_key) + componentName.getPackageName(), false);
                }
            }
        }
    }
    /**
     * Returns null instead of throwing when the component is not a known activity, and
     * onAccessibilityEvent uses that as its test.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName)
    {
        try
        {
            return getPackageManager().getActivityInfo(componentName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }
    /**
     * Does nothing until the panel window is attached. The window x offset counts in from the edge
     * named by the gravity, so sliding x from -width() to 0 brings the panel in from beyond the
     * screen edge; a collapsed portrait panel, for example, starts 90dp out.
     */
    public void showVolumeP()
    {
        if(volumeSlider.getWindowToken()!=null)
        {
            visible = true;
            if (!clicked)
            {
                animate(volumeSlider, -width(), 0, 300);
                volumeSliderLayout.animate().alpha(1).setDuration(500);
                clicked = true;
            }
            // The earlier auto-hide is removed, so the panel hides 5000 ms after the last call.
            detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
            detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
        }
    }
    /**
     * Called by the auto-hide runnable and by touches outside the panel.
     */
    public void hideVolumeP()
    {
        detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
        // An expanded panel is first collapsed back to 64dp after 500 ms and stays visible; the
        // auto-hide is posted again to slide it out.
        if (expanded)
        {
            // A new Handler is made on each call. Because expanded is already false when the
            // re-posted auto-hide fires, that next call takes the slide-out branch.
            handler = new Handler();
            Runnable r = new Runnable()
            {
                public void run()
                {
                    expanded = false;
                    settings.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_inverse));
                    expandedAnimation = (AnimationDrawable) settings.getDrawable();
                    expandedAnimation.start();
                    collapseWidth(background, 250, (int) DimensionConverter.stringToDimension("64dp", getResources().getDisplayMetrics()));
                }
            };
            handler.postDelayed(r, 500);
            detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
        }
        else
        {
            visible = false;
            clicked = false;
            // width() is read here with expanded false, so the slide-out distance matches the
            // collapsed panel.
            animate(volumeSlider, 0, -width(), 300);
            volumeSliderLayout.animate().alpha(0).setDuration(500);
        }
    }
    /**
     * Decides for each key whether to consume it (true) or pass it on through super, which by
     * default returns false. While the keyguard is up, during a call or in a blocked app, volume
     * keys go to the system. Otherwise they are consumed and drive the panel: a down event steps
     * the media volume by one only if the panel is already visible, a hold past 100 ms starts the
     * repeat runnable, and the up event shows the panel.
     */
    @Override
    public boolean onKeyEvent(KeyEvent event)
    {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
        // While the keyguard restricts input, every key is left to the system.
        if (keyguardManager.inKeyguardRestrictedInputMode())
        {
            return super.onKeyEvent(event);
        }
        else if (keyCode==KeyEvent.KEYCODE_VOLUME_UP)
        {
            if (blacklist || callBoolean)
            {
                return super.onKeyEvent(event);
            }
            else if (action == KeyEvent.ACTION_DOWN)
            {
                if (visible)
                {
                    // Steps from the cached streamMusic rather than reading the stream again, so a
                    // press on a visible panel at volume 7 asks for 8.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMusic + 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
                // If the key is still down 100 ms later, the repeat runnable starts; a release
                // before then removes the callback, so only the single step happens.
                detectVolume = new Handler();
                detectVolume.postDelayed(detectVolumeChangeUp, 100);
            }
            else if(action == KeyEvent.ACTION_UP)
            {
                // Setting detectVolume to null also stops a repeat that has already started, since
                // each runnable checks it before posting again.
                if(detectVolume != null)
                {
                    detectVolume.removeCallbacks(detectVolumeChangeUp);
                    detectVolume = null;
                }
                // The release shows the panel, or keeps it shown, and restarts its 5000 ms hide
                // timer.
                showVolumeP();
            }
        }
        else if(keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (blacklist||callBoolean)
            {
                return super.onKeyEvent(event);
            }
            else if (action == KeyEvent.ACTION_DOWN)
            {
                if (visible)
                {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMusic - 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
                detectVolume = new Handler();
                detectVolume.postDelayed(detectVolumeChangeDown, 100);
            }
            else if (action == KeyEvent.ACTION_UP)
            {
                if (detectVolume != null)
                {
                    detectVolume.removeCallbacks(detectVolumeChangeDown);
                    detectVolume = null;
                }
                showVolumeP();
            }
        }
        else
        {
            // Any other key cancels a held-key repeat and goes to the system.
            if (detectVolume != null)
            {
                detectVolume.removeCallbacks(detectVolumeChangeUp);
                detectVolume.removeCallbacks(detectVolumeChangeDown);
                detectVolume = null;
            }
            return super.onKeyEvent(event);
        }
        // Volume key events that get this far are consumed, so the system does not act on them.
        return true;
    }
    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flag, int startId)
    {
        // Runs the service in the foreground with notification id 1 and returns START_STICKY so it
        // is restarted after being killed. From Android O on, the channel must exist before the
        // builder can use its id, so it is created first with IMPORTANCE_NONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationChannel = new NotificationChannel("com.pro.volumep.VolumePTwoService", "VolumeSlider", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            notification = new Notification.Builder(this, "com.pro.volumep.VolumePTwoService")
                    .setContentTitle(getResources().getString(R.string.service))
                    .setTicker(getResources().getString(R.string.service))
                    .setContentText(getResources().getString(R.string.service)).build();
            startForeground(1, notification);
        }
        else
        {
            notification = new Notification.Builder(this).setContentTitle(getResources().getString(R.string.service))
                    .setTicker(getResources().getString(R.string.service))
                    .setContentText(getResources().getString(R.string.service)).build();
            startForeground(1, notification);
        }
        return Service.START_STICKY;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // context has to be set before init and before any key event, because onKeyEvent reaches
        // the keyguard service through it.
        context = this;
        init();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // A pending auto-hide would otherwise act on views that init is about to replace.
        detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
        // The old panel goes away, and init adds a new one whose starting offset -width() is
        // computed for the new orientation.
        windowManager.removeView(volumeSlider);
        // init() adds the strip and registers the receivers and content observers again, so the
        // ones it added before are taken away first.
        removeSwipeAndListeners();
        init();
    }
    /**
     * Takes away the strip, when attached, and the receivers and content observers that init()
     * registers, on the contexts that it registered them on.
     */
    private void removeSwipeAndListeners()
    {
        if (swipe.getWindowToken() != null)
        {
            windowManager.removeView(swipe);
        }
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(callReceiver);
        getApplicationContext().unregisterReceiver(screenOnOffReceiver);
        getContentResolver().unregisterContentObserver(soundObserver);
        getContentResolver().unregisterContentObserver(soundLevelObserver);
        getContentResolver().unregisterContentObserver(ringLevelObserver);
    }
    /**
     * Builds all state in a fixed order: preferences first, then the receivers and runnables,
     * AudioManager and the observers, then the panel views and their listeners. setSound and
     * setRingMode run only after every bar and icon has been found, position() only after both
     * window parameter sets exist, and the panel is added before the edge strip. Each call
     * registers new receivers and observers, so a second call needs removeSwipeAndListeners first,
     * as onConfigurationChanged does.
     */
    public void init()
    {
        preferences = getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE);
        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // On the preferences action, the saved position, lock screen option and swipe
                // option are reloaded and applied to the live windows.
                if(intent.getAction().equalsIgnoreCase("preferences"))
                {
                    preferences = context.getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE);
                    // position() only sets gravity in the params; the panel takes the new gravity
                    // at its next updateViewLayout, as in animate, while the strip is updated just
                    // below.
                    position();
                    lockscreenBoolean = preferences.getBoolean(getResources().getString(R.string.lock_key), false);
                    swipeBoolean= preferences.getBoolean("swipeKey",true);
                    // Turning the swipe strip on updates its window, or adds it back when it is
                    // not attached, as after swipe was turned off.
                    if(swipeBoolean)
                    {
                        // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on and
                        // TYPE_PHONE before it.
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                        {
                            swipeParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        }
                        else
                        {
                            swipeParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                        }
                        if (swipe.getWindowToken() != null)
                        {
                            windowManager.updateViewLayout(swipe, swipeParams);
                        }
                        else
                        {
                            windowManager.addView(swipe, swipeParams);
                        }
                    }
                    else
                    {
                        if (swipe.getWindowToken() != null)
                        {
                            windowManager.removeView(swipe);
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("getting_data");
        filter.addAction("preferences");
        registerReceiver(broadcastReceiver, filter);

        detectVolumeChange = new Handler();
        // Target of the auto-hide; the visible check makes a late run after the panel has already
        // slid out do nothing.
        detectVolumeChangeRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(visible)
                {
                    hideVolumeP();
                }
            }
        };
        // While a volume key is held, keep stepping the media volume every 25 ms
        detectVolumeChangeUp = new Runnable()
        {
            @Override
            public void run()
            {
                // Each tick moves the bar by one, which the seek bar keeps within 0..max, and
                // writes the bar's value to the stream. A key held for 300 ms gets ticks at 100,
                // 125 and so on up to 300 ms, nine in all.
                if(visible && detectVolume!=null)
                {
                    volumeMedia.incrementProgressBy(+1);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    detectVolume.postDelayed(this, 25);
                }
            }
        };
        detectVolumeChangeDown = new Runnable()
        {
            @Override
            public void run()
            {
                if(visible && detectVolume!=null)
                {
                    // Steps one lower per tick; at 0 the bar stays at 0 and the same value is
                    // written again.
                    volumeMedia.incrementProgressBy(-1);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMedia.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    detectVolume.postDelayed(this, 25);
                }
            }
        };
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // First readings only; setSound reloads all of them once the bars exist.
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        streamCall = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // All three observers watch the whole system settings tree with descendants, so any write
        // there triggers all three refreshes.
        getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI,true,soundObserver);
        getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI,true,soundLevelObserver);
        getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI,true,ringLevelObserver);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because its window parameters come from volumeSliderParams
        // when it is added to the WindowManager.
        volumeSlider = inflater.inflate(R.layout.volume_pie, null);
        volumeSlider.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Outside touches arrive because the window sets FLAG_WATCH_OUTSIDE_TOUCH, and
                // they hide the panel only if it was shown; returning false leaves every event
                // unconsumed.
                if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE)
                {
                    if (clicked)
                    {
                        hideVolumeP();
                    }
                }
                return false;
            }
        });
        volumeSliderLayout = volumeSlider.findViewById(R.id.volume_slider_layout);
        ringModeLayout = volumeSlider.findViewById(R.id.ring_mode_layout);
        ringMode = volumeSlider.findViewById(R.id.ring_mode_icon);
        ringMode.setOnClickListener(this);
        background = volumeSlider.findViewById(R.id.background);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins((int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()),
                (int) DimensionConverter.stringToDimension("4dp", getResources().getDisplayMetrics()),
                (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()),
                (int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()));
        volumeMedia = volumeSlider.findViewById(R.id.media_volume);
        volumeMedia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // fromUser is not checked, so setProgress from setSound and the repeat runnables
                // also lands here: each change restarts the hide timer and writes progress to the
                // media stream. The icon follows streamMusic, the value from the last setSound,
                // not progress.
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if (streamMusic==0)
                {
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
                }
                else
                {
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        media = volumeSlider.findViewById(R.id.media_icon);
        media.setOnClickListener(this);
        ringLayout = volumeSlider.findViewById(R.id.ring_layout);
        volumeRing = volumeSlider.findViewById(R.id.ring_volume);
        volumeRing.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                // The ring stream is written only while expanded; in the collapsed panel a
                // progress change, such as setSound filling the bar, leaves the stream as it is.
                if(expanded)
                {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING,progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        ring = volumeSlider.findViewById(R.id.ring_icon);
        alarmLayout = volumeSlider.findViewById(R.id.alarm_layout);
        volumeAlarm = volumeSlider.findViewById(R.id.alarm_volume);
        volumeAlarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                // Unlike the ring bar, the alarm and call bars write on every change, expanded or
                // not.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM,progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        alarm = volumeSlider.findViewById(R.id.alarm_icon);
        callLayout = volumeSlider.findViewById(R.id.call_layout);
        volumeCall = volumeSlider.findViewById(R.id.call_volume);
        volumeCall.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
                detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        call = volumeSlider.findViewById(R.id.call_icon);
        settings = volumeSlider.findViewById(R.id.volume_settings);
        settings.setOnClickListener(this);
        settings.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                try
                {
                    // A long press opens the system sound settings; NEW_TASK is needed to start an
                    // activity from a service, and a failure to start it is ignored.
                    Intent intent = new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                catch (Exception e)
                {
                }
                return false;
            }
        });
        // Fills the bars and icons from the current stream values before the panel is shown.
        setSound();
        setRingMode();
        // The panel takes no focus, so keys keep going to the app below. It can extend past the
        // screen while sliding and gets ACTION_OUTSIDE for touches elsewhere. The type given here
        // is replaced below according to the Android version.
        volumeSliderParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                 |WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, PixelFormat.TRANSLUCENT);
        // The panel starts fully off screen at -width(), the distance showVolumeP slides it in
        // from.
        volumeSliderParams.x = -width();
        volumeSliderParams.y = 0;
        // A strip 12dp wide and full height, placed along the edge that position() picks.
        swipeParams = new WindowManager.LayoutParams((int) DimensionConverter.stringToDimension("12dp", getResources().getDisplayMetrics()), WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_PHONE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                 |WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|WindowManager.LayoutParams.FLAG_SPLIT_TOUCH|WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,PixelFormat.TRANSLUCENT);
        swipeParams.x = 0;
        swipeParams.y = 0;
        // Sets gravity on both parameter sets, so it must run after both are created and before
        // either window is added.
        position();
        lockscreenBoolean = preferences.getBoolean(getResources().getString(R.string.lock_key),false);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
        {
            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(volumeSlider, volumeSliderParams);
        }
        else
        {
            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.addView(volumeSlider, volumeSliderParams);
        }
        // Tracks call state, so onKeyEvent can pass the volume keys to the system during calls.
        callReceiver = new CallReceiver();
        IntentFilter callFilter = new IntentFilter();
        callFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        callFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(callReceiver, callFilter);
        swipeBoolean=preferences.getBoolean("swipeKey",true);
        // The strip is created on every init but added only when swipe is on; the preferences
        // receiver adds or removes it later.
        swipe = new View(this);
        // A horizontal swipe in either direction on the edge strip opens the slider
        @SuppressWarnings("deprecation")
        View.OnTouchListener gestureListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // dx is measured between successive move events, not from firstTouchX, so only
                // more than 25 px within one event opens the panel. For example, moves at x 1000,
                // 990 and 960 give dx 10 and then 30, and the second one opens it. Left and right
                // swipes act the same.
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = (int) event.getRawX();
                        firstTouchX = lastTouchX;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = lastTouchX - (int) event.getRawX();
                        lastTouchX = (int) event.getRawX();
                        if (dx > 25)
                        {
                            showVolumeP();
                        }
                        if(dx < -25)
                        {
                            showVolumeP();
                        }
                        break;
                }
                // Consuming every event keeps the move events coming to this strip after the down.
                return true;
            }
        };
        swipe.setOnTouchListener(gestureListener);
        if(swipeBoolean)
        {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
            {
                swipeParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                windowManager.addView(swipe, swipeParams);
            }
            else
            {
                swipeParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                windowManager.addView(swipe, swipeParams);
            }
        }
        theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Changes the panel's window type as the device locks and unlocks. Before O, with the lock
        // screen option on, the panel is re-added as TYPE_SYSTEM_ERROR while the keyguard is up;
        // when unlocked it is re-added as TYPE_PHONE, removing and adding the view to change its
        // type. From O on it stays TYPE_APPLICATION_OVERLAY and its layout is only updated while
        // it is attached.
        screenOnOffReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context contextObj, Intent intent)
            {
                String action = intent.getAction();
                KeyguardManager keyguardManager = (KeyguardManager) contextObj.getSystemService(Context.KEYGUARD_SERVICE);
                if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON))
                {
                    if (keyguardManager.inKeyguardRestrictedInputMode())
                    {
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                        {
                            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            if (volumeSlider.getWindowToken() != null)
                            {
                                windowManager.updateViewLayout(volumeSlider, volumeSliderParams);
                            }
                        }
                        else
                        {
                            if (lockscreenBoolean)
                            {
                                windowManager.removeViewImmediate(volumeSlider);
                                volumeSliderParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                                windowManager.addView(volumeSlider, volumeSliderParams);
                            }
                        }
                    }
                    else
                    {
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                        {
                            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            if (volumeSlider.getWindowToken() != null)
                            {
                                windowManager.updateViewLayout(volumeSlider, volumeSliderParams);
                            }
                        }
                        else
                        {
                            // Before O this runs on every unlocked screen on, screen off or user
                            // present broadcast, even when the type is already TYPE_PHONE.
                            windowManager.removeViewImmediate(volumeSlider);
                            volumeSliderParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                            windowManager.addView(volumeSlider, volumeSliderParams);
                        }
                    }
                }
            }
        };
        getApplicationContext().registerReceiver(screenOnOffReceiver, theFilter);
    }
    @Override
    public void onClick(View v)
    {
        // Any click restarts the auto-hide countdown.
        detectVolumeChange.removeCallbacks(detectVolumeChangeRunnable);
        detectVolumeChange.postDelayed(detectVolumeChangeRunnable, 5000);
        switch (v.getId())
        {
            case R.id.media_icon:
                // The media icon toggles mute: from 0 it sets volume 1, otherwise it sets 0. The
                // choice uses streamMusic as refreshed by the settings observers.
                if (streamMusic==0)
                {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
                }
                else
                {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
                }
                break;
            case R.id.ring_mode_icon:
                // Cycle normal -> vibrate -> silent -> normal, restoring the last ring volume.
                // Entering or leaving silent needs Do Not Disturb access; without it the mode
                // stays and the refresh below shows it.
                try
                {
                    if (audioManager.getRingerMode()== AudioManager.RINGER_MODE_NORMAL)
                    {
                        // The ring volume is stored before vibrate, since the ring stream drops to
                        // zero in vibrate and silent.
                        lastRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }
                    else if (audioManager.getRingerMode()== AudioManager.RINGER_MODE_VIBRATE)
                    {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                    else if (audioManager.getRingerMode()== AudioManager.RINGER_MODE_SILENT)
                    {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        // lastRingVolume is 0 until the first trip through normal mode; then the
                        // system's own last ring volume is kept.
                        if (lastRingVolume > 0)
                        {
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        }
                    }
                }
                catch (SecurityException e)
                {
                }
                // Reloads the bars and the icon so they show the mode actually in effect,
                // including after a refused change.
                setSound();
                setRingMode();
                break;
            case R.id.volume_settings:
                // The settings button toggles expanded and animates the background between 64dp
                // and 256dp over 250 ms, with the matching animated icon. Changing expanded also
                // changes what width() returns for the next slide.
                if (expanded)
                {
                    expanded = false;
                    settings.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_inverse));
                    expandedAnimation = (AnimationDrawable) settings.getDrawable();
                    expandedAnimation.start();
                    collapseWidth(background, 250, (int) DimensionConverter.stringToDimension("64dp", getResources().getDisplayMetrics()));
                }
                else
                {
                    expanded = true;
                    settings.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings));
                    expandedAnimation = (AnimationDrawable) settings.getDrawable();
                    expandedAnimation.start();
                    expandWidth(background, 250, (int) DimensionConverter.stringToDimension("256dp", getResources().getDisplayMetrics()));
                }
                break;
        }
    }
    /**
     * Gives the panel's off-screen distance: collapsed it is 90dp in portrait and 212dp in
     * landscape; expanded it is 64dp×4+24dp = 280dp in portrait and 64dp×4+64dp+36dp+48dp = 404dp
     * in landscape. Each term is cast to int separately before summing, so if 64dp comes back as
     * 96 and 24dp as 36, the portrait sum is 96×4+36 = 420.
     */
    public int width()
    {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (expanded)
            {
                return ((int) DimensionConverter.stringToDimension("64dp", getResources().getDisplayMetrics())) *4
                        + ((int) DimensionConverter.stringToDimension("24dp", getResources().getDisplayMetrics()));
            }
            else
            {
                return (int) DimensionConverter.stringToDimension("90dp", getResources().getDisplayMetrics());
            }
        }
        else
        {
            if (expanded)
            {
                return ((int) DimensionConverter.stringToDimension("64dp", getResources().getDisplayMetrics())) *4
                        + ((int) DimensionConverter.stringToDimension("64dp", getResources().getDisplayMetrics()))
                        + ((int) DimensionConverter.stringToDimension("36dp", getResources().getDisplayMetrics()))
                        + ((int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics()));
            }
            else
            {
                return (int) DimensionConverter.stringToDimension("212dp", getResources().getDisplayMetrics());
            }
        }
    }
    public void position()
    {
        // Reads the saved side, centerRight by default, and sets the gravity of both windows: the
        // panel centred vertically at that edge and the strip along it. Any other stored value
        // leaves both gravities as they were.
        position = preferences.getString("position","centerRight");
        switch (position)
        {
            case "centerRight":
                volumeSliderParams.gravity = Gravity.END|Gravity.CENTER_VERTICAL;
                swipeParams.gravity = Gravity.END;
                break;
            case "centerLeft":
                volumeSliderParams.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
                swipeParams.gravity = Gravity.START;
                break;
        }
    }
    @SuppressWarnings("deprecation")
    public static void expandWidth(final View v, int duration, int targetWidth) {
        final int prevWidth = v.getWidth();
        v.setVisibility(View.VISIBLE);
        ValueAnimator widthAnimator = ValueAnimator.ofInt(prevWidth, targetWidth);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        widthAnimator.setInterpolator(new LinearInterpolator());
        widthAnimator.setDuration(duration);
        widthAnimator.start();
    }
    @SuppressWarnings("deprecation")
    public static void collapseWidth(final View v, int duration, int targetWidth) {
        final int prevWidth = v.getWidth();
        ValueAnimator widthAnimator = ValueAnimator.ofInt(prevWidth, targetWidth);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        widthAnimator.setInterpolator(new LinearInterpolator());
        widthAnimator.setDuration(duration);
        widthAnimator.start();
    }
    @Override
    public void onDestroy()
    {
        // Removes the panel only if it is attached, then the strip, receivers and observers, and
        // finally drops any pending held-key callbacks.
        stopSelf();
        stopForeground(true);
        if (volumeSlider.getWindowToken() != null)
        {
            windowManager.removeView(volumeSlider);
        }
        removeSwipeAndListeners();
        if (detectVolume != null)
        {
            detectVolume.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    /**
     * Required by AccessibilityService; there is nothing to stop when feedback is interrupted.
     */
    public void onInterrupt()
    {
    }
    /**
     * Moves a window rather than a view property: each frame writes the animated x into
     * volumeSliderParams and applies it with updateViewLayout, skipping frames while the window is
     * detached. AnticipateOvershootInterpolator first pulls back past x0 and overshoots x1 before
     * settling, so the panel briefly goes beyond its end positions, which FLAG_LAYOUT_NO_LIMITS
     * allows. Only volumeSliderParams is written, so v must be the panel.
     */
    public void animate(final View v, int x0, int x1, final int duration)
    {
        PropertyValuesHolder propertyValuesHolderX = PropertyValuesHolder.ofInt("x", x0, x1);
        PropertyValuesHolder propertyValuesHolderY = PropertyValuesHolder.ofInt("y", 0, 0);
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(propertyValuesHolderX, propertyValuesHolderY);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override public void onAnimationUpdate(ValueAnimator animation)
            {
                volumeSliderParams.x = (Integer) animation.getAnimatedValue("x");
                if (v.getWindowToken() != null)
                {
                    windowManager.updateViewLayout(v,volumeSliderParams);
                }
            }
        });
        animator.setInterpolator(new AnticipateOvershootInterpolator());
        animator.setDuration(duration);
        animator.start();
    }
    /**
     * Copies the current volume and maximum of the four streams into the bars. The maximum is set
     * before the progress so a value is not clamped by an older, smaller maximum, such as volume
     * 12 against a previous max of 7. When a value changes, setProgress fires that bar's listener,
     * which writes it back to its stream and restarts the hide timer.
     */
    public void setSound()
    {
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeMedia.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeMedia.setProgress(streamMusic);
        if (streamMusic==0)
        {
            media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music_off));
        }
        else
        {
            media.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
        }
        streamRing = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        volumeRing.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        volumeRing.setProgress(streamRing);
        streamAlarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        volumeAlarm.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        volumeAlarm.setProgress(streamAlarm);
        streamCall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        volumeCall.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        volumeCall.setProgress(streamCall);
    }
    /**
     * Shows the current ringer mode (normal, vibrate or silent) on the ring mode icon; the mode
     * just read is also set again.
     */
    public void setRingMode()
    {
        if (audioManager.getRingerMode()== AudioManager.RINGER_MODE_NORMAL)
        {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring_mode));
        }
        else if (audioManager.getRingerMode()== AudioManager.RINGER_MODE_VIBRATE)
        {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_vibrate));
        }
        else if (audioManager.getRingerMode()== AudioManager.RINGER_MODE_SILENT)
        {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            ringMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_do_not_disturb));
        }
    }
    /**
     * Keeps callBoolean true from an incoming ring or an outgoing call start until that call ends
     * or is missed; answering a call leaves it true.
     */
    public class CallReceiver extends PhoneCallReceiver
    {
        @Override
        protected void onIncomingCallReceived(Context ctx, String number, Date start)
        {
            callBoolean = true;
        }
        @Override
        protected void onIncomingCallAnswered(Context ctx, String number, Date start)
        {
        }
        @Override
        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end)
        {
            callBoolean = false;
        }
        @Override
        protected void onOutgoingCallStarted(Context ctx, String number, Date start)
        {
            callBoolean = true;
        }
        @Override
        protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end)
        {
            callBoolean = false;
        }
        @Override
        protected void onMissedCall(Context ctx, String number, Date start)
        {
            callBoolean = false;
        }
    }
}
