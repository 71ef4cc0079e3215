/*
 * Gates entry to the app list. If setup is done, shown by a saved "mail" preference, it asks for
 * the saved pattern through the library's compare screen, applying the "hidePattern" stealth
 * setting first; otherwise it sends the user to WelcomeActivity. A correct pattern opens
 * AppListViewActivity, a cancel starts a fresh FirstLock, and the failed or forgot results just
 * close the screen.
 */
package com.evrerex.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bratania.android.lockpattern.LockPatternActivity;
import com.bratania.android.lockpattern.LockPatternFirstLockActivity;
import com.bratania.android.lockpattern.util.Settings;

public class FirstLock extends Activity{

    private static final String PATTERN_LOCK_LOGS = "patternLockLogs";
    private final static int REQ_ENTER_PATTERN = 2;

    private int backCount = 0;
    // the ```char``` value of the saved pattern
    char[] savedPattern;
    String savedPatternString;

    // reference to the applications preferences
    SharedPreferences prefs;


    // password authentication method
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        switch (requestCode) {

            case REQ_ENTER_PATTERN: {

                switch (resultCode) {
                    case RESULT_OK:
                        // The user passed
                        Log.w(PATTERN_LOCK_LOGS, "User passed the pattern");
                        Intent appListIntent = new Intent(getBaseContext(), AppListViewActivity.class);
                        appListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplication().startActivity(appListIntent);
                        finish();
                        break;
                    // Cancelling starts a new FirstLock and closes this one, so the pattern prompt
                    // comes straight back.
                    case RESULT_CANCELED:
                        // ask for the pattern again
                        Intent reTryIntent = new Intent(getBaseContext(), FirstLock.class);
                        reTryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplication().startActivity(reTryIntent);
                        finish();
                        break;
                    case RESULT_FIRST_USER:
                        data.getIntExtra(
                                LockPatternActivity.EXTRA_RETRY_COUNT, 0);
                        break;
                    // Failed and forgot-pattern results close the screen without reopening the
                    // prompt.
                    case LockPatternFirstLockActivity.RESULT_FAILED:
                        finish();
                        break;
                    case LockPatternFirstLockActivity.RESULT_FORGOT_PATTERN:
                        finish();
                        break;
                }
                break;
            }
        } // switch
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Opening the shared preference */
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A "mail" value other than the "none" default marks setup as finished; without one the
        // user is sent to the welcome flow.
        if (!prefs.getString("mail", "none").equals("none"))
        {
            // Stealth mode is a library-wide setting and is written before the compare screen is
            // launched so that screen picks it up.
            if(prefs.getBoolean("hidePattern", false))
            {
                Settings.Display.setStealthMode(getApplicationContext(),true);
            }
            else
            {
                Settings.Display.setStealthMode(getApplicationContext(),false);
            }
            /* Create a new charArray with the pattern, then compare *
            * the content with the input array */
            savedPatternString = prefs.getString("pattern", "none");
            savedPattern = savedPatternString.toCharArray();

            Intent intent = new Intent(
                    LockPatternFirstLockActivity.ACTION_COMPARE_PATTERN, null,
                    getBaseContext(), LockPatternFirstLockActivity.class);

            intent.putExtra(
                    "com.evrerex.applock",
                    "com.evrerex.applock");

            intent.putExtra(LockPatternFirstLockActivity.EXTRA_PATTERN,
                    savedPattern);
            startActivityForResult(intent, REQ_ENTER_PATTERN);
        }
        else
        {
            // NEW_TASK is needed because the welcome screen is started from the application
            // context rather than from this activity.
            Intent welcomeIntent = new Intent(getBaseContext(), WelcomeActivity.class);
            welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(welcomeIntent);
            finish();
        }
    }
}
