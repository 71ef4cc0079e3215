/*
 * Tests the receiver that answers launcher broadcasts: a plain request is answered with the locked
 * list, and a lock request adds the named app, or opens UnlockApp for it when it is already
 * locked. Each send broadcasts with com.lock as the app to lock, runs the main looper so the
 * receiver gets it, and returns the list from the last reply broadcast.
 */
package com.evrerex.applock.launcherutils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evrerex.applock.R;
import com.evrerex.applock.UnlockApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventFromLauncherReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String send(String action) {
        app.sendBroadcast(new Intent(action).putExtra("lockthisapp", "com.lock"));
        // Runs the main looper so the receiver is called before the reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("lockedapps.request", answer.getAction());
        return answer.getStringExtra("lockedapps");
    }

    @Test
    public void answersLauncherAndLocksItsApps() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lockedappskey", "com.locked ").commit();
        assertEquals("com.locked ", send("launcher.request"));

        // A new app is appended in the list's format, with a trailing space, and a toast confirms
        // it.
        assertEquals("com.locked com.lock ", send("launcher.request.lock"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.thisappwaslocked)));
        // Locking a new app opens no screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Asking to lock an app that is already listed leaves the list unchanged and opens
        // UnlockApp for it instead.
        assertEquals("com.locked com.lock ", send("launcher.request.lock"));
        Intent unlock = shadowOf(app).getNextStartedActivity();
        assertEquals(UnlockApp.class.getName(), unlock.getComponent().getClassName());
        assertEquals("com.lock", unlock.getStringExtra("appName"));
    }
}
