package com.evrerex.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Registered by ApplicationLockService for screen on and off: the screen going off locks again,
 * so that an app unlocked before asks for its pattern once more.
 */
public class BroadcastManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("lockState", "locked").apply();
        }
    }
}
