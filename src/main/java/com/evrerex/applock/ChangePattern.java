/*
 * Opens the lock pattern library's change screen as soon as it is created and, on RESULT_OK,
 * stores the returned pattern as a string under the "pattern" preference, which FirstLock later
 * loads for comparison. For any result, saved or not, the activity then closes itself.
 */
package com.evrerex.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.bratania.android.lockpattern.LockPatternChangeActivity;

public class ChangePattern extends Activity {
    private final static int REQ_CREATE_PATTERN = 1;
    String patternString = "";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    // capturing the result of the pattern change activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        switch (requestCode) {
            case REQ_CREATE_PATTERN: {
                if (resultCode == RESULT_OK) {
                    char[] pattern =
                            data.getCharArrayExtra(LockPatternChangeActivity.EXTRA_PATTERN);
                    patternString = new String(pattern);
                    // The editor is only created here, because onCreate sets up only prefs.
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("pattern", patternString);
                    prefsEditor.apply();
                }

                break;
            }
        } // switch

        // Runs for every request code and result, so a cancelled change keeps the old pattern and
        // still closes this screen.
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        startActivityForResult(new Intent(LockPatternChangeActivity.ACTION_CREATE_PATTERN,
                        null, getApplicationContext(), LockPatternChangeActivity.class),
                REQ_CREATE_PATTERN);
        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
