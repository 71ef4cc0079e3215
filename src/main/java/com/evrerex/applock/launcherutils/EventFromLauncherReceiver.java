/*
 * Answers broadcasts from a launcher: "launcher.request" gets the stored locked-app list broadcast
 * back, and "launcher.request.lock" adds the named package to that list or, if it is already
 * listed, opens the unlock screen. The list is kept in default shared preferences under
 * "lockedappskey" as package names each followed by a space. Every onReceive reloads prefs and the
 * editor before any helper reads them.
 */
package com.evrerex.applock.launcherutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evrerex.applock.R;
import com.evrerex.applock.UnlockApp;

public class EventFromLauncherReceiver extends BroadcastReceiver{

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	Context contextFromBoradcast;

	
	@Override
	public void onReceive(Context context, Intent intent) {

		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();
		
		if (intent.getAction().equals("launcher.request")){
			Log.w("broadcast", "launcher sent a request, catched it!");
			sendPrefsToLauncher(context);
		}
		
		if (intent.getAction().equals("launcher.request.lock")){
			Log.w("broadcast", "launcher sent a lock request, catched it!");
			lockapplication(intent.getStringExtra("lockthisapp"), context);
		}
		
	}

	private void lockapplication(String lockThisApp, Context context) {
		
		// Appending keeps the space-separated form, e.g. "com.a " plus "com.b" becomes "com.a
		// com.b ".
		String finalLockedApplicationsStr = prefs.getString("lockedappskey", "none");
		Log.w("launcherapplock ", "a: " + lockThisApp + " b: " +finalLockedApplicationsStr);
		// The trailing space in the search marks the end of a listed name.
		if(! finalLockedApplicationsStr.contains(lockThisApp + " ")) {
			finalLockedApplicationsStr = finalLockedApplicationsStr + lockThisApp + " ";
			Toast.makeText(context,  packageNameToAppName(lockThisApp,context) + " " + context.getResources().getString(R.string.thisappwaslocked), Toast.LENGTH_SHORT).show();
			prefsEditor.putString("lockedappskey", finalLockedApplicationsStr).apply();
			sendPrefsToLauncher(context);
		} else {
			// Already locked: ask the user to unlock it
    		Intent i = new Intent(context, UnlockApp.class);
    		i.putExtra("appName", lockThisApp);
    		// NEW_TASK is required because a receiver's context is not an activity.
    		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
    				| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_FROM_BACKGROUND);
    		context.startActivity(i);
    		// The unchanged list is still sent so the launcher stays in sync.
    		sendPrefsToLauncher(context);
		}

	}
	
    private String packageNameToAppName(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo( packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // Uninstalled packages fall back to the "(unknown)" label.
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }


	public void sendPrefsToLauncher(Context context) {
		Intent intent2 = new Intent("lockedapps.request");
		intent2.putExtra("lockedapps",
				prefs.getString("lockedappskey", "cantget"));
		context.sendBroadcast(intent2);
	}

}
