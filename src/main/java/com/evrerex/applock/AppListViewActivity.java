/*
 * Main screen that lists launchable installed apps, with a search filter, a master on/off switch
 * in the options menu, and a banner ad. onCreate wires the views and calls loadAppLockService,
 * which starts the lock service or sends the user to usage-access settings. It then runs
 * LoadApplications, which scans packages in the background, builds the ApplicationAdapter and
 * hands it to the list when done. Search text filters that adapter once it exists. The master
 * switch state lives in default SharedPreferences under "masterSwitchState"; onCreateOptionsMenu
 * reads it to set the switch and the disabled caution.
 */
package com.evrerex.applock;

import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melnykov.fab.FloatingActionButton;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class AppListViewActivity extends ActionBarListActivity implements SearchView.OnQueryTextListener {


    /**
     * Shown only after an ad loads; its pause, resume and destroy follow this activity's
     * lifecycle.
     */
    AdView adView;
    AnimationDrawable anim_drawable;
    FloatingActionButton fab;
    ImageView ivLoadedApps;
    TextView tvLoadedApps;
    /**
     * Limits the usage-access redirect in loadAppLockService to one time per activity instance.
     */
    boolean alreadyRun = false;
    /**
     * Null until LoadApplications finishes building it in the background.
     */
    private ApplicationAdapter listadaptor = null;
    private PackageManager packageManager = null;
    private TextView mDisableCaution;
    private SearchView mSearchBox;
    private SharedPreferences prefs;
    /**
     * Shared editor used by the master switch listener; each write is applied asynchronously.
     */
    private SharedPreferences.Editor prefsEditor;


    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    /**
     * On KitKat and newer the status bar is made translucent, and the tint manager paints the
     * status and navigation bars with the app's green.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void changeStatusbarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setTintColor(getResources().getColor(R.color.materialgreen_color));
    }

    /**
     * Treats usage access as granted when a usage query over the last five seconds returns any
     * package; an empty result counts as not granted.
     */
    private boolean isUsagePermissionGranted() {
        boolean granted = false;
        String foregroundApp = getForegroundPackageNew();
        if (!foregroundApp.equals("noInfo")) {
            granted = true;
        }
        return granted;
    }

    /**
     * On Lollipop and newer the lock service depends on usage access. With it, the lock service
     * starts and the permission-check service stops. Without it, the first call starts the
     * permission-check service, shows a toast, opens the usage-access settings and finishes this
     * activity. Below Lollipop the lock service is started directly. The lock service is started
     * in every branch.
     */
    private void loadAppLockService() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (isUsagePermissionGranted()) {
                    Intent lockerservice = new Intent(getApplicationContext(), ApplicationLockService.class);
                    startService(lockerservice);
                    Intent permservice = new Intent(getApplicationContext(), CheckUsageStatsPermissionService.class);
                    stopService(permservice);
                } else {

                    try {
                        if (!alreadyRun) {
                            Intent serviceIntent = new Intent(this, CheckUsageStatsPermissionService.class);
                            startService(serviceIntent);
                            Toast.makeText(getApplicationContext(), getString(R.string.grant_permission_to_use), Toast.LENGTH_LONG).show();
                            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                            // finish only schedules the close; the lines after it, including the
                            // service start below, still run.
                            this.finish();
                            alreadyRun = true;
                        }

                    } catch (Exception e) {
                        Log.e("Usage permissions ", "issue");
                        Intent lockerservice = new Intent(getApplicationContext(), ApplicationLockService.class);
                        startService(lockerservice);
                    }

                    Intent lockerservice = new Intent(getApplicationContext(), ApplicationLockService.class);
                    startService(lockerservice);

                }

            } else {
                Intent lockerservice = new Intent(getApplicationContext(), ApplicationLockService.class);
                startService(lockerservice);
            }
        }

        private void loadViews() {
            mDisableCaution = (TextView) findViewById(R.id.disabled_indicator);
            mSearchBox = (SearchView) findViewById(R.id.AppSearchView);
        }

        /**
         * The final setIconifiedByDefault(true) overrides the earlier false, so the box starts
         * collapsed; typing reaches onQueryTextChange, and there is no submit button.
         */
        private void setupSearchView() {
            mSearchBox.setIconifiedByDefault(false);
            mSearchBox.setOnQueryTextListener(this);
            mSearchBox.setSubmitButtonEnabled(false);

            mSearchBox.setIconifiedByDefault(true);
            mSearchBox.setQueryHint(getString(R.string.search_hint));
        }

        /**
         * Opens the search box and hides the floating button; onBackPressed undoes both.
         */
        public void focusToSearch(View view) {
            mSearchBox.setVisibility(View.VISIBLE);
            mSearchBox.onActionViewExpanded();
            fab.hide();
            fab.setVisibility(View.GONE);

        }


        // Returns the most recently used package of the last few seconds, or "noInfo"
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @SuppressWarnings("ResourceType")
        public String getForegroundPackageNew() {
            String currentApp = "noInfo";
            UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // The window is the five seconds (5000 ms) up to now, and INTERVAL_BEST lets the
            // system choose the bucket size; the result stays "noInfo" when the query returns null
            // or no stats.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 1000 * 5, time);
            if (appList != null) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    // Keyed by last-used time, so the largest key is the most recent app; when two
                    // entries share a time, the later one in the list is kept.
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }
            return currentApp;
        }


        /**
         * Reveals the list and whitens its container once loading ends; it is called from
         * LoadApplications.onPostExecute.
         */
        public void loadCompletedViews() {
            findViewById(R.id.applist).setVisibility(View.VISIBLE);
            LinearLayout ll = (LinearLayout) findViewById(R.id.applist_full);
            ll.setBackgroundColor(Color.WHITE);
        }


        @Override
        public void onBackPressed() {
            // Back first closes an open search box and restores the floating button; only a second
            // back finishes the activity.
            if (!mSearchBox.isIconified()) {
                mSearchBox.setVisibility(View.GONE);
                mSearchBox.onActionViewCollapsed();
                fab.setVisibility(View.VISIBLE);
                fab.show();
            } else {
                this.finish();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Any exception during setup is printed, and the activity continues with whatever was
            // set up before it.
            try {
                super.onCreate(savedInstanceState);
                // Preferences are loaded before the menu is built, since onCreateOptionsMenu reads
                // them.
                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefsEditor = prefs.edit();
                setContentView(R.layout.activity_app_list_view);
                packageManager = getPackageManager();

                adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                // The banner stays hidden until an ad actually loads, so a failed request leaves
                // no empty space.
                adView.setVisibility(View.GONE);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                    }
                });
                adView.loadAd(adRequest);

                // May finish this activity and open settings; the rest of setup still runs.
                loadAppLockService();

                // loadViews must come before setupSearchView, which uses mSearchBox.
                loadViews();
                changeStatusbarColor();
                getListView().setTextFilterEnabled(true);

                setupSearchView();
                fab = (FloatingActionButton) findViewById(R.id.fab);
                ivLoadedApps = (ImageView) findViewById(R.id.ivLoadedApps);
                tvLoadedApps = (TextView) findViewById(R.id.tvLoadedApps);
                // The loading animation runs until LoadApplications.onPostExecute stops it.
                ivLoadedApps.setBackgroundResource(R.drawable.animation_loading);
                anim_drawable = (AnimationDrawable) ivLoadedApps.getBackground();
                anim_drawable.start();

                // Package scanning runs off the main thread, and the list stays empty until the
                // adapter is set.
                new LoadApplications(this).execute();


                // Force the overflow menu even on devices with a hardware menu key
                try {
                    ViewConfiguration config = ViewConfiguration.get(this);
                    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                    if (menuKeyField != null) {
                        menuKeyField.setAccessible(true);
                        // If the field cannot be found or set, the exception is only printed and
                        // the menu keeps the device's default behaviour.
                        menuKeyField.setBoolean(config, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();


            }

        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.app_list_view, menu);
            {

                Switch masterSwitch;
                masterSwitch = (Switch) menu.findItem(R.id.masterSwitchMenu).getActionView().findViewById(R.id.masterSwitch);
                // The switch is checked when the stored value contains "enabled", with "enabled"
                // as the default. The caution shrinks to 0 x 0 when enabled and takes the full
                // width when disabled.
                if (prefs.getString("masterSwitchState", "enabled").contains("enabled")) {
                    masterSwitch.setChecked(true);

                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                    mDisableCaution.setLayoutParams(params);

                } else {
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mDisableCaution.setLayoutParams(params);
                }
                masterSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {


                        // Reads the stored state before it is overwritten below, so the old value
                        // tells which way the switch moved; if it was not "enabled", the switch is
                        // turning on and the caution is hidden. Example: with "enabled" stored,
                        // the user unchecks, the caution is shown, and "disabled" is saved.
                        if (!prefs.getString("masterSwitchState", "enabled").equals("enabled")) {
                            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                            mDisableCaution.setLayoutParams(params);


                        } else {
                            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            mDisableCaution.setLayoutParams(params);

                        }

                        if (isChecked) {
                            prefsEditor.putString("masterSwitchState", "enabled");
                            prefsEditor.apply();
                        } else {
                            prefsEditor.putString("masterSwitchState", "disabled");
                            prefsEditor.apply();
                        }

                    }
                });

            }

            return super.onCreateOptionsMenu(menu);
        }

        @Override
        protected void onDestroy() {
            adView.destroy();
            super.onDestroy();
            // After the activity is destroyed, the service start and the usage-access check run
            // again.
            loadAppLockService();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_settings:
                    // The settings item opens Settings2Activity; other items fall through to the
                    // default handling.
                    startActivity(new Intent(this, Settings2Activity.class));
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }


        @Override
        protected void onPause() {
            adView.pause();
            super.onPause();
        }

        @Override
        public boolean onQueryTextChange(String str) {
            // Before the background load finishes there is no adapter, so the typed text is only
            // logged.
            if (listadaptor != null) {
                this.listadaptor.getFilter().filter(str);
            } else {
                Log.d("filter", "no filter availible");
            }
            // Returning true marks the change as handled.
            return true;
        }


        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false lets the SearchView handle submit itself; filtering already happens
            // on each text change.
            return false;
        }

        @Override
        protected void onStart() {
            super.onStart();
        }

        /**
         * Builds the app list off the main thread, publishing progress text, and installs the
         * adapter on the main thread when done.
         */
        private class LoadApplications extends AsyncTask<Void, String, Void> {
            public String strr;
            public AppListViewActivity activity;

            public LoadApplications(AppListViewActivity activity) {

                this.activity = activity;
            }

            // Keeps only launchable apps, sorted by display name, reporting progress per scanned app
            private List<ApplicationInfo> checkForLaunchIntent(List<ApplicationInfo> list) {
                ArrayList<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
                // Progress is numbered by position among all scanned packages but only published
                // for launchable ones. If the third of 120 packages has a launch intent, "3 / 120"
                // is published, and non-launchable packages publish nothing.
                int total = list.size();

                int count = 0;
                for (ApplicationInfo info : list) {
                    try {
                        // A package that throws while being checked is printed and skipped, and
                        // count still advances.
                        if (null != packageManager.getLaunchIntentForPackage(info.packageName)) {
                            appList.add(info);
                            String currentapp = count + 1 + " / " + total;
                            // Sorting after each add keeps the list ordered by display name at
                            // every step, so the returned list is sorted.
                            Collections.sort(appList, new ApplicationInfo.DisplayNameComparator(packageManager));
                            publishProgress(currentapp);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    count++;
                }
                return appList;

            }


            @Override
            protected Void doInBackground(Void... params) {
                // GET_META_DATA includes each app's metadata. The adapter is built here on the
                // background thread and is only attached to the list in onPostExecute.
                List<ApplicationInfo> applist = checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
                AppListViewActivity.this.listadaptor = new ApplicationAdapter(AppListViewActivity.this, R.layout.app_row, applist);
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();

            }

            @Override
            protected void onPostExecute(Void result) {

                // Removes the loading views and stops the animation before attaching the adapter.
                AppListViewActivity.this.findViewById(R.id.surfaceView1).invalidate();
                AppListViewActivity.this.findViewById(R.id.surfaceView1).destroyDrawingCache();
                AppListViewActivity.this.findViewById(R.id.surfaceView1).setVisibility(View.GONE);
                AppListViewActivity.this.findViewById(R.id.relaa).setVisibility(View.GONE);
                AppListViewActivity.this.ivLoadedApps.setVisibility(View.GONE);
                anim_drawable.stop();
                AppListViewActivity.this.setListAdapter(AppListViewActivity.this.listadaptor);


                // An IllegalArgumentException from loadCompletedViews is caught with no action; by
                // then the adapter has already been set.
                try {
                    loadCompletedViews();
                    super.onPostExecute(result);

                } catch (IllegalArgumentException ex) {

                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                // values[0] is the "n / total" text from checkForLaunchIntent, giving for example
                // "Loading Apps 3 / 120".
                AppListViewActivity.this.tvLoadedApps.setText("Loading Apps " + values[0]);

            }
        }
    }
