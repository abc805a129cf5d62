package com.bradalio.volumep;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bradalio.volumep.service.VolumePieDPService;
import com.bradalio.volumep.service.VolumePieService;

/**
 * Starts the service of the stored style when the phone has booted and "Start after boot" is on,
 * only with the three grants that the main screen's play button asks for. The app is in the
 * background then, so the service is started as a foreground service on Android 8 and later.
 */
public class BootReceiver extends BroadcastReceiver {
    final String VOLUME_PREFERENCES = "VolumePPreference";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences(VOLUME_PREFERENCES, Context.MODE_PRIVATE);
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !preferences.getBoolean(context.getString(R.string.start_after_boot_key), false)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!Settings.canDrawOverlays(context) || !notificationManager.isNotificationPolicyAccessGranted() || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        switch (preferences.getString("style", "default")) {
            case "default":
                ContextCompat.startForegroundService(context, new Intent(context, VolumePieService.class));
                break;
            case "developerPreview":
                ContextCompat.startForegroundService(context, new Intent(context, VolumePieDPService.class));
                break;
        }
    }
}
