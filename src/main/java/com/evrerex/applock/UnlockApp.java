/*
 * Acts as a gate that runs when a locked app is opened. It receives the app's package name in the
 * "appName" extra. If a mail is stored, which the code treats as setup being done, onCreate starts
 * the pattern library's compare screen with the saved pattern. Otherwise it sends the user to
 * WelcomeActivity. onActivityResult then decides the outcome. A correct pattern removes the
 * package from the stored locked-apps list and broadcasts the new list. Cancelling reopens the
 * gate, and a failed or forgotten pattern just closes it. The fields prefs, prefsEditor and
 * unlockAppName are filled in onCreate and read later in onActivityResult.
 */
package com.evrerex.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.bratania.android.lockpattern.LockPatternFirstLockActivity;
import com.bratania.android.lockpattern.util.Settings;

public class UnlockApp extends Activity {

    private static final String PATTERN_LOCK_LOGS = "patternLockLogs";
    /**
     * Request code used when starting the compare screen, matched again in onActivityResult.
     */
    private static final int REQ_ENTER_PATTERN = 2;
    /**
     * Overwritten in onCreate with the "appName" extra, which is null if the caller sent no such
     * extra.
     */
    String unlockAppName = "";
    char[] savedPattern;
    String savedPatternString;
    SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;


    /**
     * Resolves a package name to its user-visible label, or "(unknown)" when the package is not
     * installed.
     */
    private String packageNameToAppName(String packageName) {

        String appName = "(unknown)";
        PackageManager packageManager = getApplicationContext().getPackageManager();

        ApplicationInfo info = null;

        try {
            info = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // unknown package: keep the fallback name
        }

        if (info != null) {
            appName = (String) packageManager.getApplicationLabel(info);
        }

        return appName;

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_ENTER_PATTERN:
                switch (resultCode) {

                    case RESULT_OK:
                        // The user passed
                        Log.w(PATTERN_LOCK_LOGS, "User passed the pattern");
                        // finish only schedules the activity to close, so the rest of this case
                        // still runs.
                        finish();

                        String temp = prefs.getString("lockedappskey", "none");

                        // The list is treated as package names, each followed by one space. For
                        // example, "com.a com.b " with unlockAppName "com.b" becomes "com.a ".
                        temp = temp.replace(unlockAppName + " ","");

                        // This broadcast happens before the edit below, so it still carries the
                        // old list.
                        sendPrefsToLauncher(getApplicationContext());
                        Toast.makeText(getApplicationContext(),packageNameToAppName(unlockAppName) + " " +  getResources().getString(R.string.app_unlocked), Toast.LENGTH_SHORT).show();
                        prefsEditor.putString("lockedappskey",temp);
                        prefsEditor.apply();
                        // apply updates the in-memory value at once, so this second broadcast
                        // carries the shortened list.
                        sendPrefsToLauncher(getApplicationContext());

                        break;

                    // A wrong pattern just closes the gate, and the app stays in the locked list.
                    case LockPatternFirstLockActivity.RESULT_FAILED:

                        finish();

                        break;

                    // Backing out does not dismiss the lock: a fresh UnlockApp is started for the
                    // same app before this one closes.
                    case RESULT_CANCELED:
                        // The user backed out of the pattern: ask again

                        Intent enterPattern = new Intent(getBaseContext(), UnlockApp.class);
                        enterPattern.putExtra("appName", unlockAppName);
                        enterPattern.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplication().startActivity(enterPattern);

                        finish();

                        break;

                    case LockPatternFirstLockActivity.RESULT_FORGOT_PATTERN:

                        finish();

                        break;
                }

                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        unlockAppName = getIntent().getStringExtra("appName");

        // With no stored mail, the default "none" sends the user to first-run setup instead of the
        // pattern check.
        if (!prefs.getString("mail", "none").equals("none")) {

            if (prefs.getBoolean("hidePattern", false)) {
                // The stealth setting is applied before every check, so changing the hide-pattern
                // switch takes effect on the next unlock.
                Settings.Display.setStealthMode(getApplicationContext(), true);
            } else {
                Settings.Display.setStealthMode(getApplicationContext(), false);
            }

            savedPatternString = prefs.getString("pattern", "none");

            // The library compares against the stored pattern passed as a char array.
            savedPattern = savedPatternString.toCharArray();

            Intent intent = new Intent(LockPatternFirstLockActivity.ACTION_COMPARE_PATTERN,
                    null, getBaseContext(), LockPatternFirstLockActivity.class);

            // Passes along the package being unlocked under the package name string.
            intent.putExtra("com.evrerex.applock", unlockAppName);
            intent.putExtra(LockPatternFirstLockActivity.EXTRA_PATTERN, savedPattern);

            startActivityForResult(intent, REQ_ENTER_PATTERN);

        } else {
            Intent Welcome = new Intent(getBaseContext(), WelcomeActivity.class);
            Welcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(Welcome);
            finish();
        }


    }

    /**
     * Broadcasts the current locked-apps string with action "lockedapps.request". The value is
     * "cantget" if the key has never been written.
     */
    public void sendPrefsToLauncher(Context context) {
        Intent sendlocked = new Intent ("lockedapps.request");
        sendlocked.putExtra("lockedapps", prefs.getString("lockedappskey", "cantget"));
        context.sendBroadcast(sendlocked);
    }


}
