/*
 * Drives AppListViewActivity under Robolectric with three fake packages, two of which have
 * launcher activities. The tests cover loading and its progress text, searching, locking an app,
 * the master switch, the settings menu item and the loading wave.
 */
package com.evrerex.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListViewActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // A usage record stamped at Long.MAX_VALUE stays newer than any query window, so usage
        // queries always return an entry.
        shadowOf((UsageStatsManager) app.getSystemService("usagestats")).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName("x").setLastTimeStamp(Long.MAX_VALUE).build());
        install("p.z", "zebra", true);
        // Has no launcher activity, so it must not appear among the expected rows.
        install("p.n", "Nolaunch", false);
        install("p.a", "Apple", true);
    }

    /**
     * Installing a package alone is not enough to be listed; a launcher entry needs an activity
     * and a MAIN/LAUNCHER intent filter.
     */
    private void install(String pkg, String label, boolean launcher) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        if (launcher) {
            ComponentName c = new ComponentName(pkg, "Main");
            pm.addActivityIfNotPresent(c);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(c, f);
        }
    }

    private AppListViewActivity open() {
        // Runs AsyncTask background work inline, so the list is fully loaded by the time setup
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildActivity(AppListViewActivity.class).setup().get();
    }

    /**
     * Joins the labels of the rows the ListView has laid out, each followed by a comma.
     */
    private static String shown(ListView list) {
        String labels = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            labels += ((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText() + ",";
        }
        return labels;
    }

    @Test
    public void loadsLaunchableAppsByLabelWithProgress() {
        List<Runnable> background = new ArrayList<>();
        // Queues background work instead of running it, so the test can step through loading by
        // hand.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        AppListViewActivity a = Robolectric.buildActivity(AppListViewActivity.class).setup().get();
        // Running the queued background job and then one main-thread task lets exactly the first
        // progress update be shown.
        background.get(0).run();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The text shows one item loaded out of a total of 4.
        assertEquals("Loading Apps 1 / 4", ((TextView) a.findViewById(R.id.tvLoadedApps)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Rows are expected sorted by label, with the package that lacks a launcher left out.
        assertEquals("Apple,Security,zebra,", shown((ListView) a.findViewById(android.R.id.list)));
        // After loading, the wave surface and both loading views are expected to be hidden.
        for (int id : new int[] {R.id.surfaceView1, R.id.relaa, R.id.ivLoadedApps}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
    }

    @Test
    public void searchNarrowsListAndBackClosesBoxThenScreen() {
        AppListViewActivity a = open();
        SearchView box = (SearchView) a.findViewById(R.id.AppSearchView);
        // The floating button reveals the search box.
        a.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        // Mixed case "aPP" still finds "Apple" because the adapter compares lowercased labels.
        box.setQuery("aPP", false);
        // Idling lets the filter's publishResults run on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Apple,", shown((ListView) a.findViewById(android.R.id.list)));
        // The first back press only closes the search box; the second finishes the screen.
        a.onBackPressed();
        assertEquals(View.GONE, box.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tappingLockTogglesAppInLockedList() {
        // Row 0 is "Apple", package "p.a", the first label in sorted order.
        ImageView lock = (ImageView) ((ListView) open().findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.app_lock);
        lock.performClick();
        // The stored list keeps each package with a trailing space, so one toggle gives "p.a " and
        // the next gives "".
        assertEquals("p.a ", prefs.getString("lockedappskey", null));
        assertEquals(R.drawable.ic_app_locked, shadowOf(lock.getDrawable()).getCreatedFromResId());
        lock.performClick();
        assertEquals("", prefs.getString("lockedappskey", null));
        assertEquals(R.drawable.ic_app_unlocked, shadowOf(lock.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void masterSwitchStoresStateAndShowsCautionWhileOff() {
        AppListViewActivity a = open();
        View caution = a.findViewById(R.id.disabled_indicator);
        View master = a.findViewById(R.id.masterSwitch);
        // The caution view is collapsed to height 0 while the switch is on.
        assertEquals(0, caution.getLayoutParams().height);
        master.performClick();
        assertEquals("disabled", prefs.getString("masterSwitchState", null));
        // -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT, so the caution appears at
        // full width and its natural height.
        assertEquals(-1, caution.getLayoutParams().width);
        assertEquals(-2, caution.getLayoutParams().height);
        master.performClick();
        assertEquals("enabled", prefs.getString("masterSwitchState", null));
        assertEquals(0, caution.getLayoutParams().height);
        // commit writes before reopening, so a new screen must read "disabled" and show the
        // caution at once.
        prefs.edit().putString("masterSwitchState", "disabled").commit();
        assertEquals(-2, open().findViewById(R.id.disabled_indicator).getLayoutParams().height);
    }

    @Test
    public void settingsItemOpensSettings() {
        AppListViewActivity a = open();
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(Settings2Activity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadingWaveMovesEachFrame() {
        // The renderer callbacks are called directly on the test thread, without a GL render
        // thread.
        OpenGLRendererView wave = (OpenGLRendererView) open().findViewById(R.id.surfaceView1);
        wave.onSurfaceCreated(null, null);
        wave.onDrawFrame(null);
        // A copy is needed because the next frame is expected to change the same array in place.
        float[] first = wave.line.vertices.clone();
        wave.onDrawFrame(null);
        assertFalse(Arrays.equals(first, wave.line.vertices));
    }
}
