/*
 * Polls for usage-stats access once a second while running. onStartCommand schedules the check
 * Runnable on a main-thread Handler; each run either reschedules itself or, once a query returns
 * data, opens AppListViewActivity in a new task and stops the service. onDestroy removes any
 * pending check so nothing runs after the service ends.
 */
package com.evrerex.applock;

import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

/**
 * Runs while usage access is missing: checks every second whether usage stats answer, and once
 * they do brings AppListViewActivity back and stops.
 */
public class CheckUsageStatsPermissionService extends Service {

    /**
     * Delay in milliseconds between two checks.
     */
    private static final long CHECK_INTERVAL = 1000;

    private final Handler handler = new Handler();

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (isUsagePermissionGranted()) {
                Intent appList = new Intent(getApplicationContext(), AppListViewActivity.class);
                // The start comes from a service rather than an activity, so a new task is needed.
                appList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appList);
                stopSelf();
            } else {
                // Posting itself again keeps the loop going without any timer thread.
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    // the same query as AppListViewActivity: any package seen in the last five seconds
    private boolean isUsagePermissionGranted() {
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // Window is the last 5000 ms; a null or empty answer counts as access not yet granted.
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 5, time);
        return appList != null && !appList.isEmpty();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first keeps a repeated start from running two polling chains at once.
        handler.removeCallbacks(check);
        handler.postDelayed(check, CHECK_INTERVAL);
        // START_STICKY asks the system to restart the service if it is killed, so the polling
        // resumes.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
