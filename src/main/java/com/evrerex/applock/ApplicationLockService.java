/*
 * Watches which app is in the foreground and starts the PatternLock screen over apps listed under
 * the "lockedappskey" preference. onCreate starts three timers: one stores the default launcher
 * package every 5 seconds, one polls the foreground package every 50 ms to keep currentApp and
 * lastApp and re-lock on each switch, and one every 50 ms decides whether to wait and unlock or to
 * launch PatternLock. The timers share the volatile fields and the default SharedPreferences keys
 * "lockState", "lockWait", "isHomeConfirmed", "currentHomePackage" and "lockedappskey". onDestroy,
 * onLowMemory, onTaskRemoved and onTrimMemory each set an alarm that starts the service again 200
 * ms later.
 */
package com.evrerex.applock;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class ApplicationLockService extends Service {

    // ****************** variables ********************************
    private static final String APPLOCK_SERVICE_LOGS = "appLockService";

    /**
     * Both start with the same placeholder, but on the first tick currentApp becomes the real
     * foreground package while lastApp still holds the placeholder, so that tick counts as a
     * switch and the service starts out locked.
     */
    private volatile String currentApp = "anyvalue";
    private volatile String lastApp = "anyvalue";

    /**
     * Mirrors the "lockState" preference and is re-read on each tick of both 50 ms timers:
     * "locked", "unlocked", or "cantget" when the key is missing.
     */
    private volatile String lockState = "locked";
    /**
     * Holds the "lockedappskey" string, where each package name is followed by a space; membership
     * is tested as contains(pkg + " "), so "com.a" does not match inside "com.ab ". It is
     * refreshed only while lockState is "locked".
     */
    private volatile String lockedapplist = "unavailable";

    private String masterSwitchState;
    private String realForegroundPackage;

    // ****************** preferences ********************************

    private SharedPreferences prefs;
    /**
     * Used from all three timer threads and replaced by the foreground timer on each app switch,
     * hence volatile.
     */
    private volatile SharedPreferences.Editor prefsEditor;

    // ****************** Home check ********************************

    private void checkCurrentHome() {
        // Every 5 seconds, starting at once, resolves which package answers the MAIN/HOME intent
        // and stores it as "currentHomePackage", so the foreground timer can tell when the
        // launcher is showing.
        homeRefreshTimer = new Timer();
        homeRefreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                ResolveInfo resolveInfo = getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
                String currentHomePackage = resolveInfo.activityInfo.packageName;
                prefsEditor.putString("currentHomePackage", currentHomePackage);
                // commit writes synchronously, unlike the apply calls used everywhere else in this
                // service.
                prefsEditor.commit();
            }
        }, 0, 5 * 1000);
    }

    // ****************** foreground app detection ********************************

    public String getForegroundPackage() {
        // Lollipop and later read usage statistics; older versions read the running task list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getForegroundPackageNew();
        }
        return getForegroundPackageOld();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getForegroundPackageNew() {
        // Stays "noInfo" when no usage stats come back, for example when usage access is not
        // granted or nothing was used in the window; both timers treat "noInfo" as "no change".
        String currentApp = "noInfo";
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // Only the last 5 seconds are queried. Stats are keyed by lastTimeUsed in a TreeMap, so
        // lastKey gives the most recently used package: A used at 1000 and B at 1200 yields B.
        // Entries with equal timestamps overwrite each other, and the later one in list order is
        // kept.
        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                time - 1000 * 5, time);
        if (stats != null) {
            SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                runningTask.put(usageStats.getLastTimeUsed(),
                        usageStats);
            }
            if (runningTask != null && !runningTask.isEmpty()) {
                currentApp = runningTask.get(runningTask.lastKey()).getPackageName();
            }
        }
        return currentApp;
    }

    @SuppressWarnings("deprecation")
    public String getForegroundPackageOld() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Asks for one task only; the first entry is the task on top.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
        return foregroundTaskInfo.topActivity.getPackageName();
    }

    // ****************** screen state check ********************************

    public boolean isScreenOn() {
        return ((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn();
    }

    // ****************** OVERRIDED METHODS ********************************

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerBroadcasts();

        // prefs and prefsEditor must exist before checkCurrentHome and the timers start, because
        // their tasks run at once (delay 0) and use both.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        checkCurrentHome();

        // The foreground timer: every 50 ms it updates currentApp, detects a switch, then copies
        // the foreground into lastApp.
        foregroundCheckTimer = new Timer();
        foregroundCheckTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // When the master switch is anything other than "enabled", tracking is skipped,
                // but lockState and the locked list below are still refreshed.
                masterSwitchState = prefs.getString("masterSwitchState", "enabled");
                if (masterSwitchState.equals("enabled")) {
                    String foregroundTaskPackageName = getForegroundPackage();

                    // This app's own package and "noInfo" leave currentApp unchanged, so bringing
                    // up the lock screen is not counted as leaving the guarded app.
                    if (!(foregroundTaskPackageName.equals("com.evrerex.applock")) &
                            !(foregroundTaskPackageName.equals("noInfo"))) {

                        String homepkg = prefs.getString("currentHomePackage", "nothingFound");
                        boolean isHomeConfirmed = prefs.getBoolean("isHomeConfirmed", false);

                        // A launcher that is not yet confirmed is re-checked after 350 ms and
                        // taken as currentApp only if it is still on top, so a launcher seen for a
                        // moment between two apps does not cause a switch. Once "isHomeConfirmed"
                        // is true, later ticks take the else branch and use the launcher directly.
                        if (foregroundTaskPackageName.equals(homepkg) & !isHomeConfirmed) {
                            try {
                                Thread.sleep(350);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            String x = getForegroundPackage();
                            if (x.equals(homepkg)) {
                                Log.w(APPLOCK_SERVICE_LOGS, "HOME PKG OK");
                                prefsEditor.putBoolean("isHomeConfirmed", true);
                                prefsEditor.apply();
                                currentApp = x;
                            }
                        } else {
                            currentApp = foregroundTaskPackageName;
                        }
                    }

                    // Any difference counts as a switch: the app relocks and home confirmation is
                    // cleared. Example: lastApp "com.a", currentApp the launcher, so "lockState"
                    // becomes "locked".
                    if (!lastApp.equals(currentApp)) {
                        // A fresh editor is taken here; the other threads see the new one through
                        // the volatile field.
                        prefsEditor = prefs.edit();
                        prefsEditor.putString("lockState", "locked");
                        prefsEditor.putBoolean("isHomeConfirmed", false);
                        prefsEditor.apply();
                        Log.w(APPLOCK_SERVICE_LOGS, "LOCKED");
                        Log.w(APPLOCK_SERVICE_LOGS, "LOCK CAUSED BY: " + lastApp + " to " + currentApp);
                    }

                    lockState = prefs.getString("lockState", "cantget");

                    // The same filtering is repeated to copy the foreground into lastApp, with a
                    // 250 ms launcher re-check. Because a switch has just cleared
                    // "isHomeConfirmed", a newly seen launcher is checked again here before
                    // lastApp takes it. After this block lastApp normally equals currentApp, so
                    // the next tick sees no switch unless the foreground changes.
                    if (!(foregroundTaskPackageName.equals("com.evrerex.applock")) &
                            !(foregroundTaskPackageName.equals("noInfo"))) {

                        String homepkg = prefs.getString("currentHomePackage", "nothingFound");
                        boolean isHomeConfirmed = prefs.getBoolean("isHomeConfirmed", false);

                        if (foregroundTaskPackageName.equals(homepkg) & !isHomeConfirmed) {
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            String x = getForegroundPackage();
                            if (x.equals(homepkg)) {
                                Log.w(APPLOCK_SERVICE_LOGS, "HOME PKG OK");
                                prefsEditor.putBoolean("isHomeConfirmed", true);
                                prefsEditor.apply();
                                lastApp = x;
                            }
                        } else {
                            lastApp = foregroundTaskPackageName;
                        }
                    }
                }

                lockState = prefs.getString("lockState", "cantget");

                // List edits saved while unlocked are picked up only after the next lock.
                if (lockState.equals("locked")) {
                    lockedapplist = prefs.getString("lockedappskey", "unavailable");
                }
            }
        }, 0, 50);

        // The lock timer: every 50 ms it acts on the lastApp and lockState left by the foreground
        // timer.
        lockCheckTimer = new Timer();
        lockCheckTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                lockState = prefs.getString("lockState", "cantget");

                // Acts only when lastApp is in the locked list, the state is "locked", and
                // currentApp is neither this app nor "android".
                if ((lockedapplist.contains(lastApp + " ") &
                        lockState.equals("locked")) &
                        !currentApp.equals("com.evrerex.applock") &
                        !currentApp.equals("android")) {

                    // The foreground is read again here because lastApp can trail the real
                    // foreground by up to one 50 ms tick plus the launcher re-check sleeps.
                    realForegroundPackage = getForegroundPackage();

                    // Nothing happens while this app or a screen from the lock pattern library's
                    // package is in front.
                    if (!realForegroundPackage.equals("com.evrerex.applock") &
                            !(realForegroundPackage.contains("bratania")))
                    {
                        // Records the guarded app under the "lastApp" preference.
                        prefsEditor.putString("lastApp", lastApp);
                        prefsEditor.apply();
                        // "lockWait" defaults to "wait". In that mode this thread blocks for up to
                        // 1 s on each timer object (about 2 s in all unless notified). The finally
                        // block then marks the state "unlocked" and sets "lockWait" to "go", so
                        // later passes take the else branch.
                        if (prefs.getString("lockWait", "wait").equals("wait")) {
                            try {
                                synchronized (foregroundCheckTimer) {
                                    foregroundCheckTimer.wait(1000);
                                    synchronized (lockCheckTimer) {
                                        lockCheckTimer.wait(1000);
                                    }
                                }
                            } catch (InterruptedException ex) {
                                // Even on interrupt, the finally block still writes "unlocked" and
                                // "go" before returning.
                                return;
                            } finally {
                                prefsEditor.putString("lockState", "unlocked");
                                prefsEditor.putString("lockWait", "go");
                                prefsEditor.apply();
                            }

                        } else // no waiting requested: show the pattern lock over a locked app
                        {
                            // In "go" mode the lock screen is launched only if the current
                            // foreground is itself in the locked list and is not one of the
                            // excluded packages; getForegroundPackage is queried again for each
                            // test.
                            if (lockedapplist.contains(getForegroundPackage() + " ")
                                    & !(getForegroundPackage().contains("martianmode.applock"))
                                    & !(getForegroundPackage().contains("bratania"))) {
                                Log.w(APPLOCK_SERVICE_LOGS, "Starting pattern intent");
                                Intent patternIntent = new Intent(getBaseContext(), PatternLock.class);
                                // NEW_TASK is required to start an activity from the application
                                // context; CLEAR_TASK makes the lock screen the only activity in
                                // its task.
                                patternIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_FROM_BACKGROUND);
                                getApplication().startActivity(patternIntent);
                                try {
                                    // Gives the lock screen 400 ms to reach the front before this
                                    // thread can pass the checks again and launch a second copy.
                                    Thread.sleep(400);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

            }
        }, 0, 50);
    }

    // stop the timers and receivers, and schedule a restart of the service
    @Override
    public void onDestroy() {
        Log.w(APPLOCK_SERVICE_LOGS, "FROM SERVICE: SERVICE DESTROYED");
        homeRefreshTimer.cancel();
        foregroundCheckTimer.cancel();
        lockCheckTimer.cancel();
        unregisterReceiver(screenReceiver);

        Intent intent = new Intent(getApplicationContext(), this.getClass());
        intent.setPackage(getPackageName());
        // Request code 1 with FLAG_ONE_SHOT. ELAPSED_REALTIME measures time since boot, does not
        // wake the device, and fires 200 ms later to start this service again.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 200, pendingIntent);
    }

    // schedule a restart of the service
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Intent intent = new Intent(getApplicationContext(), this.getClass());
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 200, pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The timers are created in onCreate, not here, so repeated start commands do not add more
        // timers.
        Log.w(APPLOCK_SERVICE_LOGS, "FROM SERVICE: SERVICE STARTED");

        // Here we decide what happens when Service get started up again
        return START_STICKY;
    }

    // schedule a restart of the service
    @Override
    public void onTaskRemoved(Intent rootintent) {
        Log.w(APPLOCK_SERVICE_LOGS, "ON TASK REMOVED LAUNCHED!");

        Intent intent = new Intent(getApplicationContext(), this.getClass());
        intent.setPackage(getPackageName());
        PendingIntent service = PendingIntent.getService(
                getApplicationContext(),
                1, intent,
                PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 200, service);
    }

    // schedule a restart of the service
    @Override
    public void onTrimMemory(int level) {
        // The restart alarm is scheduled at every trim level, not only at severe ones.
        super.onTrimMemory(level);

        Intent intent = new Intent(getApplicationContext(), this.getClass());
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 200, pendingIntent);
    }

    // ****************** broadcasts register method ********************************
    private final BroadcastManager screenReceiver = new BroadcastManager();

    /**
     * The same receiver is registered twice, once per action; the single unregisterReceiver in
     * onDestroy removes both registrations.
     */
    public void registerBroadcasts() {
        IntentFilter filterOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filterOn.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filterOn);

        IntentFilter filterOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filterOff.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filterOff);
    }

    //****************************** THREADS ***********************************************//

    Timer foregroundCheckTimer;
    /**
     * All three timers are created in onCreate; onDestroy assumes each is set.
     */
    Timer lockCheckTimer;
    Timer homeRefreshTimer;
}
