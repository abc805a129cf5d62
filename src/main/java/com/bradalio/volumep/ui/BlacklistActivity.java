/*
 * Screen for picking blacklisted apps and for starting or stopping the volume service. On creation
 * it lists every launcher activity sorted by label and gives the package names to AppsAdapter
 * inside the blacklist card. It also sets the floating button's icon from whether the service for
 * the saved style is running. Tapping the button checks the required grants, then startService()
 * stops the running service or starts it and swaps the play and stop icons.
 */
package com.bradalio.volumep.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bradalio.volumep.R;
import com.bradalio.volumep.custom.AppsAdapter;
import com.bradalio.volumep.custom.CardLayout;
import com.bradalio.volumep.service.VolumePieDPService;
import com.bradalio.volumep.service.VolumePieService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Collections;
import java.util.List;

public class BlacklistActivity extends AppCompatActivity implements View.OnClickListener {

    FloatingActionButton playService;
    CardLayout blacklist;
    SharedPreferences preferences;
    NotificationManager notificationManager;
    List<ResolveInfo> pkgAppsList;
    String styleString;

    final String VOLUME_PREFERENCES = "VolumePPreference";

    /**
     * Filled in parallel: index i holds the label in entries and the matching package name in
     * entryValues.
     */
    CharSequence[] entries;
    CharSequence[] entryValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);

        preferences = getSharedPreferences(
                VOLUME_PREFERENCES,
                MODE_PRIVATE
        );

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        blacklist = findViewById(R.id.blacklist);
        blacklist.setOnClickListener(this);

        blacklist.getListView().setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Lists activities that handle MAIN with the LAUNCHER category, which are the apps that
        // appear in the launcher.
        pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);

        entries = new CharSequence[pkgAppsList.size()];
        entryValues = new CharSequence[pkgAppsList.size()];

        // Sorting happens before the arrays are filled, so both arrays and the adapter rows follow
        // label order.
        Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(getPackageManager()));

        int i = 0;

        for (ResolveInfo ri : pkgAppsList) {
            entries[i] = ri.loadLabel(getPackageManager());
            // An app with more than one launcher activity adds its package name more than once,
            // and those rows share a single preference key.
            entryValues[i] = ri.activityInfo.packageName;
            i++;

        }

        // Only the package names reach the adapter, which looks up icons and labels again on its
        // own.
        blacklist.getListView().setAdapter(new AppsAdapter(getApplicationContext(), entryValues));

        styleString = preferences.getString("style", "default");

        playService = findViewById(R.id.play_service_blacklist);
        playService.setOnClickListener(this);

        // The saved style picks which service class decides the icon. A style other than these two
        // leaves the icon as the layout defines it.
        switch (styleString) {
            case "default":
                if (isMyServiceRunning(VolumePieService.class)) {
                    playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                } else {
                    playService.setImageDrawable(getDrawable(R.drawable.ic_play));
                }
                break;

            case "developerPreview":
                if (isMyServiceRunning(VolumePieDPService.class)) {
                    playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                } else {
                    playService.setImageDrawable(getDrawable(R.drawable.ic_play));
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation finishes with the reverse of any shared-element transition.
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the service for the saved style: if it is running it is stopped and the icon becomes
     * play, otherwise it is started and the icon becomes stop. The style is read again on each
     * call, so a change made elsewhere since onCreate is respected.
     */
    public void startService() {

        styleString = preferences.getString("style", "default");
        switch (styleString) {
            case "default":
                if (isMyServiceRunning(VolumePieService.class)) {
                    playService.setImageDrawable(getDrawable(R.drawable.ic_play));
                    stopService(new Intent(this, VolumePieService.class));
                } else {
                    playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                    // This call is the framework's startService(Intent) overload, not this
                    // no-argument method, so it does not recurse.
                    startService(new Intent(this, VolumePieService.class));
                }
                break;

            case "developerPreview":
                if (isMyServiceRunning(VolumePieDPService.class)) {
                    playService.setImageDrawable(getDrawable(R.drawable.ic_play));
                    stopService(new Intent(this, VolumePieDPService.class));
                } else {
                    playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                    startService(new Intent(this, VolumePieDPService.class));
                }
                break;
        }
    }

    /**
     * Compares fully qualified class names against every running service the ActivityManager
     * reports; the MAX_VALUE limit requests the whole list.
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

    @Override
    public void onClick(View view) {

        // The blacklist card also uses this listener, but only the play button's id is handled, so
        // taps on the card do nothing here.
        if (view.getId() == R.id.play_service_blacklist) {
            // The overlay and notification-policy checks exist from Android M onward, so only
            // those versions check grants before toggling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // All three grants are required: drawing overlays, notification policy access and
                // READ_PHONE_STATE. If any is missing, a toast is shown and nothing is started.
                if (Settings.canDrawOverlays(this) && notificationManager.isNotificationPolicyAccessGranted() && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    startService();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.before_to_start), Toast.LENGTH_SHORT).show();
                }
            } else {
                // On older versions the icon is set to stop first, then startService() sets it
                // again according to whether it stopped or started the service.
                playService.setImageDrawable(getDrawable(R.drawable.ic_stop));
                startService();
            }
        }
    }
}
