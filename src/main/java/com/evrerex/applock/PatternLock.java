/*
 * Gates a locked app behind the pattern. onCreate reads the target package from "lastApp" and the
 * saved pattern, then starts LockPatternActivity in compare mode. A pass stores "unlocked" in
 * "lockState"; a cancel stores "locked" and clears "lastLock"; either result finishes this
 * activity. After an unlock, lockWait is set to "wait", the locked app is relaunched after 500 ms
 * unless the user moved to another app, and lockWait becomes "go" after 1000 ms.
 */
package com.evrerex.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bratania.android.lockpattern.LockPatternActivity;
import com.bratania.android.lockpattern.util.Settings;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class PatternLock extends Activity {
    /**
     * Request code that links the startActivityForResult call in onCreate to its case in
     * onActivityResult.
     */
    private static final int REQ_ENTER_PATTERN = 2;
    char[] savedPattern;
    String savedPatternString;

    private static final String PATTERN_LOCK_LOGS = "patternLockLogs";

    int ResultInt=999;

    /**
     * Holds the most recently created instance; it is set in onCreate and never cleared here.
     */
    public static Activity fa;

    // ----------------------DECLARATION
    public static final String PREFERENCES = "prefs";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Finishes this activity when an intent with action "finish_activity" arrives; it is
     * registered in onStart and removed in onStop.
     */
    BroadcastReceiver broadcast_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if(action.equals("finish_activity")) {
                finish();
            }
        }
    };

    // Variable App name of locked app
    String lockedApp="none";

    String realForegroundPackage;

    // ----------------------


    public String getForegroundPackage(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return getForegroundPackageNew();
        }else {
            return getForegroundPackageOld();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getForegroundPackageNew() {
        String currentApp = "noInfo";
        UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);

        long time = System.currentTimeMillis();

        // Asks for daily usage buckets touched in the last five seconds. The entry with the latest
        // last-used time wins, and among entries with equal times the later one in the list wins.
        // With no data, the result is "noInfo".
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 5, time);

        if (appList != null) {
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();

            for (UsageStats usageStats : appList) {
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (mySortedMap != null && !mySortedMap.isEmpty()) {
                currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
            }
        }

        return currentApp;
    }

    public String getForegroundPackageOld() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Reads the top activity of the first running task, which is the most recent one.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
        return foregroundTaskInfo.topActivity.getPackageName();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQ_ENTER_PATTERN: {
                switch (resultCode) {
                    case RESULT_OK:
                        // The user passed
                        Log.w(PATTERN_LOCK_LOGS, "User passed the pattern");

                        // Sets the lock state to "unlocked"
                        prefsEditor.putString("lockState","unlocked");
                        prefsEditor.apply();

                        Log.w(PATTERN_LOCK_LOGS, "lockedApp is: "+lockedApp);

                        finish();
                        break;
                    case RESULT_CANCELED:
                        // The user cancelled the task
                        Log.w(PATTERN_LOCK_LOGS, "User canceled the pattern patternlock class");

                        // Storing null under a key removes that key from the preferences.
                        prefsEditor.putString("lastLock", null);
                        prefsEditor.putString("lockState","locked");
                        ResultInt = 0;
                        prefsEditor.apply();

                        finish();
                        break;
                    default:
                        break;
                }

                break;
            }
            default:
                break;
        }
        // apply updates the in-memory preferences at once, so this read sees the state just
        // written; a cancel leaves "locked" and skips the relaunch.
        if(prefs.getString("lockState", "locked").equals("unlocked")){

            prefsEditor.putString("lockWait", "wait");
            prefsEditor.apply();

            // The Handler is created on the main thread here, so both runnables run on the main
            // looper after their delays.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        realForegroundPackage = getForegroundPackage();

                    } else {
                        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);
                        realForegroundPackage = foregroundTaskInfo.topActivity.getPackageName();
                    }

                    Log.w(PATTERN_LOCK_LOGS, "ON FOREGROUND: "+realForegroundPackage);

                    // Example: with locked app a.b and a.b or this app in front, a.b is
                    // relaunched; with c.d in front, the method returns without a launch. When
                    // lockedApp is "empty", the launch is always tried.
                    if(!realForegroundPackage.equals(lockedApp) && !realForegroundPackage.equals("com.evrerex.applock") && !lockedApp.equals("empty")){
                        // the user went on to another app: leave it in front
                        return;
                    }

                    // A missing launch intent or a refused start is caught and printed.
                    try{
                        Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(lockedApp);
                        startActivity(LaunchIntent);
                    }catch (SecurityException e){
                        e.printStackTrace();
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }

                }
            }, 500);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                        prefsEditor.putString("lockWait", "go");
                        prefsEditor.apply();
                }
            }, 1000);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w(PATTERN_LOCK_LOGS, "Pattern activity started");

        fa = this;

        // ----------------------DATA
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        // ----------------------

        if(prefs.getBoolean("hidePattern",false)){
            // The stealth setting is rewritten on every start, so a change to hidePattern takes
            // effect on the next lock screen.
            Settings.Display.setStealthMode(getApplicationContext(), true);
        }else{
            Settings.Display.setStealthMode(getApplicationContext(), false);
        }

        // Gets the name of the app which is about to Open
        lockedApp = prefs.getString("lastApp", "empty");

        // Gets the saved pattern
        savedPatternString = prefs.getString("pattern", "none");
        // The defaults are "empty" and "none"; the pattern is handed to the library as a char
        // array to compare against.
        savedPattern = savedPatternString.toCharArray();

        // Creates a new intent to compare the saved pattern

        final Intent i = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, getBaseContext(), LockPatternActivity.class);
        // The target package travels with the intent under this extra key.
        i.putExtra("com.evrerex.applock", lockedApp);
        i.putExtra(LockPatternActivity.EXTRA_PATTERN, savedPattern);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, REQ_ENTER_PATTERN);
    }

    @Override
    protected void onStart(){
        super.onStart();
        registerReceiver(broadcast_receiver, new IntentFilter("finish_activity"));
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // A looper is prepared only if the calling thread has none.
        if (Looper.myLooper() == null)  Looper.prepare();
    }

    @Override
    protected void onStop(){
        super.onStop();
        try{
            // Unregistering a receiver that is not registered throws; that is swallowed here.
            unregisterReceiver(broadcast_receiver);
        }catch (RuntimeException e){

        }
    }

}
