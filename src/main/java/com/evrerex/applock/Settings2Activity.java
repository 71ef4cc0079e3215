/*
 * Runs a settings screen with a device-admin switch, a hide-pattern switch and a read-only mail
 * field. onCreate binds the views, gets the device policy service, the admin component and the
 * default preferences, wires both switch listeners and loads a banner ad. onStart then calls
 * checkSettings each time the screen becomes visible, so the switches match the live admin state
 * and the stored "hidePattern" flag. Both listeners act only when the switch is physically
 * pressed, so the setChecked calls in checkSettings never trigger an admin request, an admin
 * removal or a preference write.
 */
package com.evrerex.applock;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Settings2Activity extends ActionBarActivity {

    DevicePolicyManager mDPM;
    /**
     * Names the DeviceAdminHelper receiver, the component that is activated or removed as device
     * admin.
     */
    ComponentName mDeviceAdmin;
    SharedPreferences prefs;
    /**
     * One editor is kept for the activity's lifetime and reused by the hide-pattern listener.
     */
    SharedPreferences.Editor prefsEditor;

    SwitchCompat deviceAdminSwitch;
    SwitchCompat hidePatternSwitch;

    AdView adView1;

    TextView userMailText;

    boolean hidePattern;

    private void checkSettings() {

        hidePattern = prefs.getBoolean("hidePattern", false);

        Log.w("isDeviceAdmin" , "" + isDeviceAdmin());

        // The admin state is asked of the system each time, not cached, so a change made in system
        // settings shows up on the next onStart.
        if (isDeviceAdmin()) {
            deviceAdminSwitch.setChecked(true);
        } else {
            deviceAdminSwitch.setChecked(false);
        }

        if (prefs.getBoolean("hidePattern", false)) {
            hidePatternSwitch.setChecked(true);
        } else {
            hidePatternSwitch.setChecked(false);
        }

        // Shows "-" when no mail has been stored yet.
        userMailText.setText(prefs.getString("mail", "-"));
    }

    /**
     * Must run after setContentView, or findViewById returns null for all three views.
     */
    private void declareViews() {
        deviceAdminSwitch = (SwitchCompat) findViewById(R.id.deviceAdminSwitch);
        hidePatternSwitch = (SwitchCompat) findViewById(R.id.hidePatternSwitch);

        userMailText = (TextView) findViewById(R.id.settings_mail);
    }

    private boolean isDeviceAdmin() {
        return mDPM.isAdminActive(mDeviceAdmin);
    }

    private void requestAdmin() {
        Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
        adminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.prevent_uninstall));
        // Opens the system confirmation screen with the explanation text. The switch is already
        // checked at this point, whatever the user then chooses there.
        startActivityForResult(adminIntent, 47);
    }

    public void changeMail(View view) {
        Intent emailPopup = new Intent(getBaseContext(), EmailPopup.class);
        // The activity is started from the application context, not an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK in that case.
        emailPopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(emailPopup);
    }

    public void changePattern(View view) {
        Intent changePatternPopup = new Intent(getBaseContext(), ChangePattern.class);
        changePatternPopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(changePatternPopup);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings2);

        declareViews();

        mDPM = (DevicePolicyManager) getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = new ComponentName(this, DeviceAdminHelper.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        // this is the device Admin switch
        deviceAdminSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // isPressed is true only for a user touch, so programmatic setChecked calls from
                // checkSettings are ignored here.
                if(deviceAdminSwitch.isPressed()) {
                    if (deviceAdminSwitch.isChecked()) {
                        requestAdmin();
                    } else {
                        mDPM.removeActiveAdmin(mDeviceAdmin);
                    }
                }
            }
        });

        hidePatternSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(hidePatternSwitch.isPressed()) {
                    if (hidePatternSwitch.isChecked()) {
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        prefsEditor.putBoolean("hidePattern", true);
                        prefsEditor.apply();
                    } else {
                        prefsEditor.putBoolean("hidePattern", false);
                        prefsEditor.apply();
                    }
                }
            }
        });

        // Ad stuff here
        adView1 = (AdView) findViewById(R.id.adViewV);
        // A plain request with no extra targeting options.
        AdRequest adRequest1 = new AdRequest.Builder().build();
        adView1.loadAd(adRequest1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate, so the views, mDPM and prefs used by checkSettings are already set.
        checkSettings();
    }
}
