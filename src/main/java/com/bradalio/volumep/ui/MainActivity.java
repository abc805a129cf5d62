/*
 * Main settings screen. It loads its state from the private preferences file, shows a tutorial
 * overlay until the tutorial flag is stored, and offers a play/stop button that starts or stops
 * one of two services depending on the saved "style". Permission cards show whether overlay, Do
 * Not Disturb access and phone-state access are granted; on API 23+ checkPermission hides the play
 * button until all three are. Each toggle or radio change writes its preference with apply() and
 * then broadcasts an Intent with action "preferences". The permissions and settings sections open
 * and close with a circular reveal animation.
 */
package com.bradalio.volumep.ui;

import android.Manifest;
import android.animation.Animator;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.bradalio.volumep.R;
import com.bradalio.volumep.custom.CardLayout;
import com.bradalio.volumep.custom.Tutorial;
import com.bradalio.volumep.service.VolumePieDPService;
import com.bradalio.volumep.service.VolumePieService;
import com.google.android.material.circularreveal.CircularRevealRelativeLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Name of the SharedPreferences file behind both preferences and editor; every read and write
     * in this activity uses it.
     */
    final String VOLUME_PREFERENCES = "VolumePPreference";

    NotificationManager notificationManager;
    DisplayMetrics displayMetrics;
    /**
     * styleString holds "default" or "developerPreview", and positionString holds "centerLeft" or
     * "centerRight"; each is read with its default when absent.
     */
    String styleString, positionString;
    /**
     * intent is reused for each settings screen launched from onClick, and broadcast is rebuilt
     * before each "preferences" broadcast.
     */
    Intent intent, broadcast;
    /**
     * Shared by both branches of openCloseTitles and replaced on every call, so the listeners and
     * runnables capture their own local copy instead.
     */
    Animator revealAnimation;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    /**
     * Cached copies of preference values; the swipe, boot and lockscreen handlers re-read the
     * stored value before inverting it, while dark mode inverts this field directly.
     */
    boolean tutorials, startAfterBootBoolean, swipeBoolean, lockscreenBoolean, callBoolean, darkModeBoolean;
    /**
     * UI_MODE_NIGHT_* value taken from the current configuration, which decides the toolbar title
     * background.
     */
    int currentNightMode;

    RelativeLayout showcase, toolbar;
    TextView permissions, settings, toolbarTitle;
    CircularRevealRelativeLayout permissionsLayout, settingsLayout;
    /**
     * style and position hold radio buttons and open a description on click, while the other
     * toggle cards display an on/off state through setOn.
     */
    CardLayout style, darkMode, position, swipe, startAfterBoot, lockscreen, overlayPermission, dndPermission, accessibilityPermission, callPermission, blacklist, info;
    ImageView tutorialButton;
    FloatingActionButton playService;
    Tutorial tutorial;

    /**
     * Order matters: preferences and editor must exist before any card reads its saved value, and
     * listeners are attached only after the saved radio choice is checked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        preferences = getSharedPreferences(VOLUME_PREFERENCES, MODE_PRIVATE);
        // Obtained by name from the same file as preferences, so values written here are visible
        // to preferences reads after apply().
        editor = getSharedPreferences(VOLUME_PREFERENCES, MODE_PRIVATE).edit();

        showcase = findViewById(R.id.showcase);
        tutorial = new Tutorial(MainActivity.this);

        // Tutorial cards are steps (permissions, then accessibility, then changes), and only one
        // is visible at a time. Below API 23 there are no runtime permissions, so the flow starts
        // at the accessibility step.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            tutorial.setCardText(getResources().getString(R.string.before_to_start));

            tutorial.getCardPermissions().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tutorial.getCardPermissions().setVisibility(View.GONE);
                    tutorial.setCardText(getResources().getString(R.string.accessibility_explanation));
                    tutorial.getCardAccessibility().setVisibility(View.VISIBLE);
                }
            });
        }
        else{
            tutorial.getCardPermissions().setVisibility(View.GONE);
            tutorial.setCardText(getResources().getString(R.string.accessibility_explanation));
            tutorial.getCardAccessibility().setVisibility(View.VISIBLE);
        }
        showcase.addView(tutorial);

        tutorial.getCardAccessibility().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorial.getCardAccessibility().setVisibility(View.GONE);
                tutorial.setCardText(getResources().getString(R.string.changes_explanation));
                tutorial.getCardChanges().setVisibility(View.VISIBLE);
            }
        });

        // The last step hides the overlay and resets the text and cards to the permissions step,
        // so reopening it from the tutorial button starts over. It also stores the tutorial flag
        // so the overlay stays hidden on later launches.
        tutorial.getCardChanges().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showcase.setVisibility(View.GONE);
                tutorial.getCardChanges().setVisibility(View.GONE);
                tutorial.setCardText(getResources().getString(R.string.before_to_start));
                tutorial.getCardPermissions().setVisibility(View.VISIBLE);

                editor.putBoolean(getResources().getString(R.string.tutorials), true);
                editor.apply();
            }
        });

        // The flag defaults to false, so a fresh install shows the tutorial on first launch.
        tutorials = preferences.getBoolean(getResources().getString(R.string.tutorials), false);
        if(tutorials == false) showcase.setVisibility(View.VISIBLE);
        else showcase.setVisibility(View.GONE);

        tutorialButton = findViewById(R.id.tutorial_button);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showcase.setVisibility(View.VISIBLE);
            }
        });

        styleString = preferences.getString("style", "default");

        playService = findViewById(R.id.play_service);
        playService.setOnClickListener(this);

        // The icon shows stop when the service for the saved style is running, and play otherwise;
        // a style string matching neither case leaves the layout's icon.
        switch(styleString){
            case "default":
                if(isMyServiceRunning(VolumePieService.class)){
                    playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                }
                else{
                    playService.setImageDrawable(getDrawable(R.drawable.ic_play));
                }
                break;
            case "developerPreview":
                if(isMyServiceRunning(VolumePieDPService.class)){
                    playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                }
                else{
                    playService.setImageDrawable(getDrawable(R.drawable.ic_play));
                }
                break;
        }

        /*
            Push the toolbar below the status bar by using its height as top margin
         */
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Stays 0 when the platform dimen is not found, which leaves the toolbar with no top
        // margin.
        int statusBarHeight = 0;
        if(id > 0){
            statusBarHeight = getResources().getDimensionPixelSize(id);
        }
        toolbar = findViewById(R.id.toolbar);
        // New WRAP_CONTENT params replace the ones from the layout XML, so only this size and top
        // margin apply to the toolbar.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, statusBarHeight, 0, 0);
        toolbar.setLayoutParams(layoutParams);

        toolbarTitle = findViewById(R.id.toolbar_title);

        permissions = findViewById(R.id.permissions);
        permissions.setOnClickListener(this);
        permissionsLayout = findViewById(R.id.permissions_layout);

        overlayPermission = findViewById(R.id.overlay_permission);
        overlayPermission.setOnClickListener(this);
        dndPermission = findViewById(R.id.dnd_permission);
        dndPermission.setOnClickListener(this);
        callBoolean = preferences.getBoolean("call_key", false);
        callPermission = findViewById(R.id.call_permission);
        callPermission.setOnClickListener(this);

        settings = findViewById(R.id.settings);
        settings.setOnClickListener(this);
        settingsLayout = findViewById(R.id.settings_layout);

        style = findViewById(R.id.style);
        style.setOnClickListener(this);
        // The saved choice is checked before setRadioButton attaches listeners, so this initial
        // check does not write the preference or send a broadcast.
        switch(styleString){
            case "default":
                style.getDefaultStyle().setChecked(true);
                break;
            case "developerPreview":
                style.getDeveloperPreviewStyle().setChecked(true);
                break;
        }
        setRadioButton(style.getDefaultStyle(), "style", "default");
        setRadioButton(style.getDeveloperPreviewStyle(), "style", "developerPreview");

        accessibilityPermission = findViewById(R.id.accessibility_permission);
        accessibilityPermission.setOnClickListener(this);

        // Applies the stored night mode to AppCompat before the configuration is read further
        // down.
        darkModeBoolean = preferences.getBoolean("darkModeKey", false);
        setDarkMode();

        darkMode = findViewById(R.id.dark_mode);
        darkMode.setOnClickListener(this);
        darkMode.setOn(darkModeBoolean);

        position = findViewById(R.id.position);
        position.setOnClickListener(this);
        swipe = findViewById(R.id.swipe);

        // Defaults to "centerRight". The swipe icon points away from the chosen edge: a left
        // position shows the left-to-right swipe.
        positionString = preferences.getString("position", "centerRight");
        switch(positionString){
            case "centerLeft":
                position.getCenterLeft().setChecked(true);
                swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_left_to_right));
                break;
            case "centerRight":
                position.getCenterRight().setChecked(true);
                swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_right_to_left));
                break;
        }
        // Attached after the saved button is checked, for the same reason as the style radios.
        setRadioButton(position.getCenterLeft(), "position", "centerLeft");
        setRadioButton(position.getCenterRight(), "position", "centerRight");

        // Swipe defaults to on, unlike the boot and lockscreen options, which default to off.
        swipeBoolean = preferences.getBoolean("swipeKey", true);
        swipe.setOnClickListener(this);
        swipe.setOn(swipeBoolean);

        startAfterBootBoolean = preferences.getBoolean(getResources().getString(R.string.start_after_boot_key), false);
        startAfterBoot = findViewById(R.id.start_after_boot);
        startAfterBoot.setOnClickListener(this);
        startAfterBoot.setOn(startAfterBootBoolean);

        lockscreenBoolean = preferences.getBoolean(getResources().getString(R.string.lock_key), false);
        lockscreen = findViewById(R.id.lockscreen);
        lockscreen.setOnClickListener(this);
        lockscreen.setOn(lockscreenBoolean);

        blacklist = findViewById(R.id.blacklist);
        blacklist.setOnClickListener(this);

        info = findViewById(R.id.info);
        info.setOnClickListener(this);

        // On API 23+ checkPermission sets the cards and the play button scale. Below it, the
        // permission UI is hidden and the play button is scaled to full size.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            checkPermission();
        }
        else{
            permissions.setVisibility(View.GONE);
            overlayPermission.setVisibility(View.GONE);
            dndPermission.setVisibility(View.GONE);
            callPermission.setVisibility(View.GONE);
            playService.animate().scaleX(1).scaleY(1);
        }

        // The configuration's actual night mode overrides the stored flag. For example, if the
        // stored flag is true but the mode is NIGHT_NO, the field becomes false and the next dark
        // mode tap writes true. Other modes keep the stored value.
        currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                toolbarTitle.setBackground(getResources().getDrawable(R.drawable.toolbar_bg));
                darkModeBoolean = false;
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                toolbarTitle.setBackground(getResources().getDrawable(R.drawable.toolbar_bg_night));
                darkModeBoolean = true;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // On API 23+ the service is toggled only when overlay, DND-access and READ_PHONE_STATE
            // are all granted; otherwise a toast repeats the "before to start" text.
            case R.id.play_service:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this) || !notificationManager.isNotificationPolicyAccessGranted() || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        startService();
                    }
                }
                else {
                    startService();
                }
                break;
            case R.id.permissions:
                openCloseTitles(permissions, permissionsLayout, R.color.android_green, R.color.android_green_control);
                break;
            case R.id.overlay_permission:
                // The settings URI is built from a string resource plus the package name. When the
                // user returns, onStart and onResume refresh the cards through checkPermission.
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(getResources().getString(R.string.package_) + getPackageName()));
                startActivityForResult(intent, 0);
                break;
            case R.id.dnd_permission:
                intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
                break;
            case R.id.call_permission:
                // Request code 1 is the one onRequestPermissionsResult looks for.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                break;
            case R.id.settings:
                openCloseTitles(settings, settingsLayout, R.color.blue_grey, R.color.blue_grey_control);
                break;
            case R.id.style:
                style.descriptionView();
                break;
            case R.id.accessibility_permission:
                // Accessibility settings open only under the same three-permission condition as
                // the play button on API 23+.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this) || !notificationManager.isNotificationPolicyAccessGranted() || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                else {
                    intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            // Inverts the cached field rather than the stored value. After apply() the value is
            // re-read so the field matches what was written, then setDarkMode applies it to
            // AppCompat.
            case R.id.dark_mode:
                darkMode.setOn(!darkModeBoolean);
                editor.putBoolean("darkModeKey", !darkModeBoolean);
                editor.apply();
                broadcast = new Intent("preferences");
                sendBroadcast(broadcast);
                darkModeBoolean = preferences.getBoolean("darkModeKey", false);
                setDarkMode();
                break;
            case R.id.position:
                position.descriptionView();
                break;
            case R.id.swipe:
                // Re-reading first makes the toggle follow the stored value even if the field was
                // stale: stored true shows off and writes false.
                swipeBoolean = preferences.getBoolean("swipeKey", true);
                swipe.setOn(!swipeBoolean);
                editor.putBoolean("swipeKey", !swipeBoolean);
                editor.apply();
                broadcast = new Intent("preferences");
                sendBroadcast(broadcast);
                break;
            case R.id.start_after_boot:
                startAfterBootBoolean = preferences.getBoolean(getResources().getString(R.string.start_after_boot_key), false);
                startAfterBoot.setOn(!startAfterBootBoolean);
                editor.putBoolean(getResources().getString(R.string.start_after_boot_key), !startAfterBootBoolean);
                editor.apply();
                broadcast = new Intent("preferences");
                sendBroadcast(broadcast);
                break;
            case R.id.lockscreen:
                lockscreenBoolean = preferences.getBoolean(getResources().getString(R.string.lock_key), false);
                lockscreen.setOn(!lockscreenBoolean);
                editor.putBoolean(getResources().getString(R.string.lock_key), !lockscreenBoolean);
                editor.apply();
                broadcast = new Intent("preferences");
                sendBroadcast(broadcast);
                break;
            case R.id.blacklist:
                Intent intent = new Intent(MainActivity.this, BlacklistActivity.class);
                // Scene transition that shares the blacklist card using the transition name
                // "blacklist".
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(MainActivity.this, blacklist, "blacklist");
                startActivity(intent, options.toBundle());
                break;
            case R.id.info:
                info.descriptionView();
                break;
        }
    }

    public void setDarkMode() {
        AppCompatDelegate.setDefaultNightMode(darkModeBoolean ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Overloads Context.startService(Intent). It toggles instead of only starting, and re-reads
     * the style because a radio may have changed it since onCreate.
     */
    public void startService() {
        styleString = preferences.getString("style", "default");
        switch(styleString){
            case "default":
                // When the current style's service is running, both service classes are stopped
                // and the icon becomes play. Otherwise only this style's service is started and
                // the icon becomes stop.
                if(isMyServiceRunning(VolumePieService.class)){
                    playService.setImageDrawable(getDrawable(R.drawable.ic_play));
                    stopService(new Intent(MainActivity.this, VolumePieService.class));
                    stopService(new Intent(MainActivity.this, VolumePieDPService.class));
                }
                else{
                    playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                    startService(new Intent(MainActivity.this, VolumePieService.class));
                }
                break;
            case "developerPreview":
                if(isMyServiceRunning(VolumePieDPService.class)){
                    playService.setImageDrawable(getDrawable(R.drawable.ic_play));
                    stopService(new Intent(MainActivity.this, VolumePieDPService.class));
                    stopService(new Intent(MainActivity.this, VolumePieService.class));
                }
                else{
                    playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                    startService(new Intent(MainActivity.this, VolumePieDPService.class));
                }
                break;
        }
    }

    /**
     * Each card reflects its own grant, and all three must be granted to reveal the play button.
     * Called from onCreate, onStart, onRestart and onResume, so returning from a settings screen
     * refreshes the state.
     */
    public void checkPermission(){
        overlayPermission.setOn(Settings.canDrawOverlays(this));
        dndPermission.setOn(notificationManager.isNotificationPolicyAccessGranted());
        callPermission.setOn(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

        // With everything granted, the permissions title turns green and its section is collapsed.
        // Otherwise the play button is scaled to 0, so it is neither visible nor tappable.
        if(Settings.canDrawOverlays(this) && notificationManager.isNotificationPolicyAccessGranted() && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            permissions.setTextColor(getResources().getColor(R.color.android_green_control));
            permissionsLayout.setVisibility(View.GONE);
            playService.animate().scaleX(1).scaleY(1);
        }
        else {
            playService.animate().scaleX(0).scaleY(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested under code 1, so only the first result is checked; a
        // denial leaves callBoolean unchanged.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            callBoolean = true;
    }

    /**
     * Matches by fully qualified class name against the running services reported by
     * ActivityManager, with Integer.MAX_VALUE as the limit so no entry is cut off.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds one radio button to one key/value pair. Only the button becoming checked writes,
     * because the one being unchecked receives isChecked false.
     */
    public void setRadioButton(RadioButton radioButton, final String key, final String value){
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    editor.putString(key, value);
                    editor.apply();

                    // Only position values change the swipe icon; style values match no case here
                    // and only store and broadcast.
                    switch(value){
                        case "centerLeft":
                            swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_left_to_right));
                            break;
                        case "centerRight":
                            swipe.setCardImageDrawable(getDrawable(R.drawable.ic_swipe_right_to_left));
                            break;
                    }

                    broadcast = new Intent("preferences");
                    sendBroadcast(broadcast);
                }
            }
        });
    }

    /**
     * Toggles a section with a circular animation. revealColor is the color used during the
     * animation, and collapsedTitleColor is the title color after collapsing.
     */
    public void openCloseTitles(final TextView textView,final CircularRevealRelativeLayout circularRevealRelativeLayout, final int revealColor, final int collapsedTitleColor){
        // revealColor and collapsedTitleColor are color resource IDs, resolved through getColor.
        // The reveal is centered on the title's pivot point (its center by default) and its radius
        // is twice the screen width, so it covers the section.
        if (circularRevealRelativeLayout.getVisibility() == View.VISIBLE) {
            // Collapse the visible section
            revealAnimation = ViewAnimationUtils.createCircularReveal(circularRevealRelativeLayout, (int)textView.getPivotX(), (int)textView.getPivotY(), displayMetrics.widthPixels*2, 0);
            // Each call ends its own animation, not a newer one in the shared field.
            final Animator reveal = revealAnimation;
            revealAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The section is filled with revealColor while it shrinks, so the circle reads
                    // as a solid shape.
                    circularRevealRelativeLayout.setBackgroundColor(getResources().getColor(revealColor));
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    circularRevealRelativeLayout.setVisibility(View.GONE);
                    reveal.end();
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    circularRevealRelativeLayout.setVisibility(View.GONE);
                    reveal.end();
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                    circularRevealRelativeLayout.setVisibility(View.GONE);
                    reveal.end();
                }
            });
            revealAnimation.setDuration(500);
            revealAnimation.start();
            // Runs 501 ms later, just after the 500 ms animation, to set the collapsed title
            // color, hide the section and end the animation even if no end callback came.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    textView.setTextColor(getResources().getColor(collapsedTitleColor));
                    circularRevealRelativeLayout.setVisibility(View.GONE);
                    reveal.end();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 501);
        }
        else {
            // Reveal the hidden section
            revealAnimation = ViewAnimationUtils.createCircularReveal(circularRevealRelativeLayout, (int)textView.getPivotX(), (int)textView.getPivotY(), 0, displayMetrics.widthPixels*2);
            // Each call ends its own animation, not a newer one in the shared field.
            final Animator reveal = revealAnimation;
            revealAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // While the section is open, the title uses colorControl; the collapse
                    // runnable replaces it with collapsedTitleColor.
                    textView.setTextColor(getResources().getColor(R.color.colorControl));
                    circularRevealRelativeLayout.setBackgroundColor(getResources().getColor(revealColor));
                }
                @Override
                public void onAnimationRepeat(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {}
                @Override
                public void onAnimationCancel(Animator animation) {}
            });
            revealAnimation.setDuration(500);
            // The section must be visible before start(), or the reveal would draw nothing.
            circularRevealRelativeLayout.setVisibility(View.VISIBLE);
            revealAnimation.start();
            // After the reveal, the background goes back to transparent so the section's content
            // shows through.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    circularRevealRelativeLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
                    reveal.end();
                }
            };
            Handler handler = new Handler();
            handler.postDelayed(runnable, 501);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-checks grants each time the activity becomes visible, such as after returning from a
        // permission screen.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            checkPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on resume, so the cards update when the user comes back from the overlay, DND
        // or permission dialog.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            checkPermission();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs on restart as well; together with onStart and onResume, this means checkPermission
        // runs several times per return.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            checkPermission();
        }
    }
}
