/*
 * Runs first-time pattern setup: it opens the library's create screen, saves a confirmed pattern
 * under the "pattern" preference and then starts SetEmail. Any other result starts a fresh
 * CreatePattern, so setup repeats until a pattern is saved. In both cases this instance finishes
 * after the result.
 */
package com.evrerex.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.bratania.android.lockpattern.LockPatternCreateActivity;

public class CreatePattern extends Activity {

    private final static int REQ_CREATE_PATTERN = 1;
    String patternString = "";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    // capturing the result of the pattern creation activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        switch (requestCode) {
            case REQ_CREATE_PATTERN: {

                if (resultCode == RESULT_OK) {
                    char[] pattern = data.getCharArrayExtra(
                            LockPatternCreateActivity.EXTRA_PATTERN);

                    // The char array from the library is stored as a plain string; FirstLock turns
                    // it back into a char array for comparison.
                    patternString = new String(pattern);
                    prefsEditor.putString("pattern", patternString);
                    prefsEditor.apply();

                    Intent setEmailIntent = new Intent(getBaseContext(), SetEmail.class);
                    setEmailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(setEmailIntent);
                } else {
                    // A cancelled or failed creation starts a new instance of this activity; the
                    // current one finishes below.
                    Intent recreateIntent = new Intent(getBaseContext(), CreatePattern.class);
                    recreateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(recreateIntent);
                }
                break;
            }
        } // switch

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The editor is created up front because onActivityResult writes through it without making
        // its own.
        prefsEditor = prefs.edit();

        startActivityForResult(new Intent(LockPatternCreateActivity.ACTION_CREATE_PATTERN,
                        null, getApplicationContext(), LockPatternCreateActivity.class),
                REQ_CREATE_PATTERN);
        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }
}
