/*
 * Shows one row per package name in the given array, with the app's icon, its label and an on/off
 * marker for whether that package is blacklisted. The blacklist flag for each package is a boolean
 * in the "VolumePPreference" preferences, keyed by the blacklist_key resource string plus the
 * package name. Binding reads the flag to set the marker. Tapping a row reads it again, stores the
 * opposite value, updates the marker and sends a broadcast with the action "preferences".
 */
package com.bradalio.volumep.custom;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradalio.volumep.R;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.MyViewHolder> {
    private final Context context;
    private final CharSequence[] appsListPackage;
    /**
     * Scratch value that each bind and each click overwrites, so it holds no per-row state between
     * them.
     */
    private boolean onOff;
    private PackageManager packageManager;
    private SharedPreferences preferences;
    /**
     * One editor is kept for the adapter's lifetime, and each toggle puts one key on it and
     * applies it.
     */
    private SharedPreferences.Editor editor;
    private Intent broadcast;


    class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout appLayout;
        TextView appName;
        ImageView appIcon;
        TextView onOff;

        MyViewHolder(View view) {
            super(view);
            appLayout = view.findViewById(R.id.app_layout);
            appName = view.findViewById(R.id.app_text);
            appIcon = view.findViewById(R.id.app_icon);
            onOff = view.findViewById(R.id.app_on_off);
        }
    }

    /**
     * The array is kept as given, and its order is the row order, so position N always shows
     * appsListPackage[N].
     */
    public AppsAdapter(Context context, CharSequence[] appsListPackage) {
        this.context = context;
        this.appsListPackage = appsListPackage;
        this.packageManager = context.getPackageManager();
        this.preferences = context.getSharedPreferences(
                "VolumePPreference",
                Context.MODE_PRIVATE
        );
        this.editor = context.getSharedPreferences(
                "VolumePPreference",
                Context.MODE_PRIVATE
        ).edit();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.app_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        try {
            // Both lookups throw NameNotFoundException for a package that is not installed, and
            // the catch below then shows the raw package name instead of a label.
            holder.appIcon.setImageDrawable(packageManager.getApplicationIcon(String.valueOf(appsListPackage[position])));
            holder.appName.setText(packageManager.getApplicationLabel(packageManager.getApplicationInfo(String.valueOf(appsListPackage[position]), PackageManager.GET_META_DATA)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A recycled row must not keep another app's icon or name.
            holder.appIcon.setImageDrawable(packageManager.getDefaultActivityIcon());
            holder.appName.setText(String.valueOf(appsListPackage[position]));
        }

        // The assignment inside the condition stores the flag in the field and tests it. The key
        // is the blacklist_key string with the package name appended and no separator, and a
        // missing key counts as off.
        if (onOff = preferences.getBoolean(context.getResources().getString(R.string.blacklist_key) + appsListPackage[position], false)) {
            holder.onOff.setText(context.getResources().getString(R.string.on));
        } else {
            holder.onOff.setText(context.getResources().getString(R.string.off));
        }

        holder.appLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read again at tap time rather than taken from the bind, so repeated
                // taps alternate on, off, on even when the row is not rebound.
                onOff = preferences.getBoolean(context.getResources().getString(R.string.blacklist_key) + appsListPackage[position], false);
                if (onOff) {
                    setBlacklist(holder, position, false);
                } else {
                    setBlacklist(holder, position, true);
                }

                // The broadcast is sent after every toggle, once the new value has been handed to
                // the editor.
                broadcast = new Intent("preferences");
                context.sendBroadcast(broadcast);
            }
        });
    }

    /**
     * The visible text changes at once, while apply() writes to disk in the background. Later
     * reads through the same preferences object already see the new value.
     */
    private void setBlacklist(MyViewHolder holder, int position, boolean state) {

        holder.onOff.setText(context.getResources().getString(state ? R.string.on : R.string.off));
        editor.putBoolean(context.getResources().getString(R.string.blacklist_key) + appsListPackage[position], state);
        editor.apply();
    }

    @Override
    public int getItemCount() {
        // One row per array entry, so an empty array gives an empty list.
        return appsListPackage.length;
    }
}
