/*
 * Builds list rows for installed apps and stores which of them are locked. The full list stays in
 * appsList while shownApps holds what the ListView sees; getCount and getItem read shownApps, so
 * the filter's output decides the rows. Each row's lock icon reads and rewrites the
 * "lockedappskey" string in default preferences through isLocked and toggleLock. The label filter
 * scans appsList on each query and swaps shownApps when it publishes.
 */
package com.evrerex.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per app: its icon, its label and its lock. Tapping the lock adds the app's package to
 * the space-separated "lockedappskey" list, or takes it out.
 */
public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {

    /**
     * Never changes here; each filter query starts again from this complete list, so clearing the
     * search brings every app back.
     */
    private final List<ApplicationInfo> appsList;
    /**
     * Starts as the same list as appsList and is replaced by each published filter result.
     */
    private List<ApplicationInfo> shownApps;
    private final int resource;
    private final PackageManager packageManager;
    private final SharedPreferences prefs;

    public ApplicationAdapter(Context context, int resource, List<ApplicationInfo> appsList) {
        super(context, resource, appsList);
        this.appsList = appsList;
        this.shownApps = appsList;
        this.resource = resource;
        packageManager = context.getPackageManager();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getCount() {
        return shownApps.size();
    }

    @Override
    public ApplicationInfo getItem(int position) {
        return shownApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Matches the package followed by its trailing space in the stored string; an unset preference
     * counts as empty, so nothing is locked.
     */
    private boolean isLocked(String packageName) {
        return prefs.getString("lockedappskey", "").contains(packageName + " ");
    }

    /**
     * Example: with "" stored, tapping "p.a" stores "p.a "; tapping it again removes "p.a " and
     * stores "" again.
     */
    private void toggleLock(String packageName) {
        String lockedApps = prefs.getString("lockedappskey", "");
        if (isLocked(packageName)) {
            lockedApps = lockedApps.replace(packageName + " ", "");
        } else {
            lockedApps = lockedApps + packageName + " ";
        }
        // apply writes in the background, but the in-memory preferences update at once, so the
        // showLock call right after already sees the new state.
        prefs.edit().putString("lockedappskey", lockedApps).apply();
    }

    private void showLock(ImageView lockView, String packageName) {
        lockView.setImageResource(isLocked(packageName) ? R.drawable.ic_app_locked : R.drawable.ic_app_unlocked);
    }

    /**
     * Rows are recycled, so every field and the click listener are set again on each bind;
     * otherwise a reused row would toggle the app it showed before.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final ApplicationInfo app = getItem(position);
        ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(app.loadIcon(packageManager));
        ((TextView) view.findViewById(R.id.app_name)).setText(app.loadLabel(packageManager));
        final ImageView lockView = (ImageView) view.findViewById(R.id.app_lock);
        showLock(lockView, app.packageName);
        lockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLock(app.packageName);
                showLock(lockView, app.packageName);
            }
        });
        return view;
    }

    /** Keeps the apps whose label contains the typed text, ignoring case. */
    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the main thread,
        // so shownApps is only swapped and announced on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null or empty query becomes "", which every label contains, so all apps come
                // back.
                String typed = constraint == null ? "" : constraint.toString().toLowerCase();
                List<ApplicationInfo> matching = new ArrayList<ApplicationInfo>();
                for (ApplicationInfo app : appsList) {
                    if (app.loadLabel(packageManager).toString().toLowerCase().contains(typed)) {
                        matching.add(app);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matching;
                results.count = matching.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list comes from performFiltering above, so the unchecked cast always holds.
                shownApps = (List<ApplicationInfo>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
