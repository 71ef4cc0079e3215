/*
 * Robolectric tests for how the app gets usage access and how the lock service watches the app in
 * front. Every case is set up through the default shared preferences and through usage stats
 * seeded by front, whose newest entry the code under test takes as the app in front.
 * startLockService writes the preferences and the front app before it creates the service, because
 * the service reads them on its first pass. The service then opens screens from its own timers, so
 * opened waits in wall-clock time, and stopTimers cancels both timers after each test.
 */
package com.evrerex.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;

/** Usage access, the lock service's watch over the app in front, its restarts and device admin. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startLockService; it stays null in tests that never start the service, which is
     * why stopTimers checks for null.
     */
    private ApplicationLockService service;

    @After
    public void stopTimers() {
        if (service != null) {
            // Both timers are cancelled so their checks stop running once the test has ended.
            service.foregroundCheckTimer.cancel();
            service.lockCheckTimer.cancel();
        }
    }

    /** The app used last is the one in front. */
    static void front(int interval, String pkg) {
        // Each call stamps its entry's last use with System.nanoTime(), which only grows, so the
        // latest call wins as the app used last. The interval picks the bucket the entry is stored
        // under: these tests seed INTERVAL_BEST before the app list and watcher checks and
        // INTERVAL_DAILY for the lock service.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class)).addUsageStats(interval, UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(System.nanoTime()).build());
    }

    private void pref(String key, String value) {
        // commit() writes synchronously, so the value is in place before the next step of the test
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    private String started(Intent intent) {
        // Null stays null; an intent with a component yields its class name, otherwise its action,
        // such as the usage access settings action asserted in the first test.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** The next screen the service opens within ms of real time, or null. */
    private String opened(long ms) throws InterruptedException {
        // Polls every 20 ms of real time until the deadline, so a screen the service's timers
        // start within the window is caught.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // getNextStartedActivity removes what it returns, so each screen found here is counted
            // once and later calls see only newer starts.
            String next = started(shadowOf(app).getNextStartedActivity());
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    private void startLockService(String front) {
        pref("lockWait", "go"); // else the service's first pass waits and lets the app through
        // The locked list is app names each followed by a space, the same format the launcher and
        // unlock tests use.
        pref("lockedappskey", "com.locked ");
        // The front app is seeded before create() so the service's first check already sees it.
        front(UsageStatsManager.INTERVAL_DAILY, front);
        service = Robolectric.buildService(ApplicationLockService.class).create().get();
    }

    @Test
    public void appListStartsLockServiceOrAsksForUsageAccess() {
        // No usage stats exist yet, so the app list takes the no-access path: it starts the
        // watcher service, shows the toast and opens the usage access settings.
        Robolectric.buildActivity(AppListViewActivity.class).setup();
        assertEquals(CheckUsageStatsPermissionService.class.getName(), started(shadowOf(app).getNextStartedService()));
        assertEquals(app.getString(R.string.grant_permission_to_use), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started(shadowOf(app).getNextStartedActivity()));
        // Clears the watcher start so the next assertion sees only what the second app list
        // starts.
        shadowOf(app).clearStartedServices();

        // Once any usage stats entry is there, the app list treats access as granted.
        front(UsageStatsManager.INTERVAL_BEST, "com.other");
        Robolectric.buildActivity(AppListViewActivity.class).setup();
        assertEquals(ApplicationLockService.class.getName(), started(shadowOf(app).getNextStartedService()));
        // With access granted no settings screen is opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void watcherOpensAppListOnceUsageStatsAnswer() {
        CheckUsageStatsPermissionService watcher = Robolectric.buildService(CheckUsageStatsPermissionService.class)
                .create().startCommand(0, 1).get();
        // A second of looper time with no usage stats leaves the watcher running and waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shadowOf(watcher).isStoppedBySelf());
        front(UsageStatsManager.INTERVAL_BEST, "com.other");
        // The next second lets the watcher see the entry seeded just before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(AppListViewActivity.class.getName(), started(list));
        // The list is opened from a service, outside any activity task, which Android only allows
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(watcher).isStoppedBySelf());
    }

    @Test
    public void locksOnlyListedAppsWhileEnabled() throws Exception {
        // com.lock is a prefix of the listed com.locked, so getting no lock screen here shows the
        // list is not matched by prefix.
        startLockService("com.lock");
        assertNull(opened(500));
        pref("masterSwitchState", "disabled");
        front(UsageStatsManager.INTERVAL_DAILY, "com.locked");
        // With the master switch disabled, even a listed app in front opens nothing.
        assertNull(opened(500));
        pref("masterSwitchState", "enabled");
        // Setting the switch back lets the already running service open the lock screen within
        // three seconds.
        assertEquals(PatternLock.class.getName(), opened(3000));
    }

    @Test
    public void screenOffLocksAgain() throws Exception {
        // masterSwitchState is never written in this test, so an absent key still lets the service
        // lock.
        startLockService("com.locked");
        assertEquals(PatternLock.class.getName(), opened(3000));
        pref("lockState", "unlocked");
        // Drains a lock screen that may have been opened before the unlocked state was read, so
        // the next wait sees only new starts.
        opened(500);
        // While lockState is unlocked, the listed app in front opens nothing.
        assertNull(opened(500));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the main looper so the service's registered screen-off receiver gets the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // After the screen goes off, the same front app is locked again.
        assertEquals(PatternLock.class.getName(), opened(3000));
    }

    @Test
    public void restartsWhenStoppedRemovedOrTrimmed() throws Exception {
        startLockService("com.other");
        // Each of these callbacks leaves an alarm set to start the service again; restarts fires
        // that alarm and checks the start.
        service.onTaskRemoved(null);
        restarts();
        // 80 is ComponentCallbacks2.TRIM_MEMORY_COMPLETE.
        service.onTrimMemory(80);
        restarts();
        service.onDestroy();
        restarts();
        // onDestroy also unregisters the screen-off receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        front(UsageStatsManager.INTERVAL_DAILY, "com.locked");
        // The destroyed instance opens no lock screen even with a listed app in front.
        assertNull(opened(1000));
    }

    private void restarts() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the earliest scheduled alarm; its pending intent must start
        // ApplicationLockService.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(ApplicationLockService.class.getName(), started(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void deviceAdminSwitch() {
        ComponentName admin = new ComponentName(app, DeviceAdminHelper.class);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // The admin is made active before the screen opens so the switch starts checked.
        shadowOf(dpm).setActiveAdmin(admin);
        Settings2Activity settings = Robolectric.buildActivity(Settings2Activity.class).setup().get();
        assertTrue(settings.deviceAdminSwitch.isChecked());
        // Pressed first, as by a finger, then unchecked; this removes the active admin at once.
        settings.deviceAdminSwitch.setPressed(true);
        settings.deviceAdminSwitch.setChecked(false);
        assertFalse(dpm.isAdminActive(admin));
        settings.deviceAdminSwitch.setChecked(true);
        // Checking does not make the app an admin by itself: it asks the system with
        // ACTION_ADD_DEVICE_ADMIN for a result, naming the DeviceAdminHelper component.
        Intent ask = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }
}
