/*
 * Builds a preference screen from the user_settings XML resource and styles the action bar with a
 * fixed color and a flat color icon. Clicking the "deviceAdmin" preference opens the system screen
 * for activating the DeviceAdminHelper component. The result of that screen is not read directly.
 * Instead, onResume, which runs again when the user comes back, copies the live admin state into
 * the "deviceAdmin" key of the default preferences.
 */
package com.evrerex.applock;

import android.app.ActionBar;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class SettingsActivity extends PreferenceActivity {
    DevicePolicyManager mDPM;
    ComponentName mDeviceAdmin;

    private boolean isDeviceAdmin() {
        return mDPM.isAdminActive(mDeviceAdmin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        // Assertions are normally disabled on Android at runtime, so this line does not check
        // anything in a running app.
        assert actionBar != null;



        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2daa65")));

        mDPM = (DevicePolicyManager) getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = new ComponentName(this, DeviceAdminHelper.class);



        if (actionBar != null) {
            // Replaces the launcher icon in the action bar with a solid drawable in the dark green
            // resource color.
            actionBar.setIcon(new ColorDrawable(getResources().getColor(R.color.materialgreen_dark)));
            }

        // Load the settings from an XML resource
        addPreferencesFromResource(R.xml.user_settings);

        // The key must match a preference declared in user_settings, or findPreference returns
        // null and this call throws.
        findPreference("deviceAdmin").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Log.w("APPLOCK","pressed ");
                        Intent administrator =
                                new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        administrator.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);

                        // Started without a request code, so the outcome is only picked up when
                        // onResume runs.
                        startActivity(administrator);
                        // Returning true marks the click as handled.
                        return true;

                    }
                });
            }



    @Override
    protected void onResume() {

        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Mirrors the system admin state into the stored preference value.
        if(isDeviceAdmin())
            prefsEditor.putBoolean("deviceAdmin", true);
        else
            prefsEditor.putBoolean("deviceAdmin", false);
        prefsEditor.apply();


    }

}
