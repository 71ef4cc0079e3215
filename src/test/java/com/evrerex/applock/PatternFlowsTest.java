/*
 * Drives the pattern flows from the screen that asks for a pattern to what it saves and opens
 * next. Each flow follows the same order: start builds the caller, screen takes the pattern screen
 * the caller started for a result and builds it from that request, PatternScreen.draw or a back
 * press ends it, and answer hands its result code and data back to the caller. The request field
 * links screen and answer, so answer must follow the screen call for the same caller. Outcomes are
 * read from the default shared preferences, toasts, broadcasts and the next started activity.
 */
package com.evrerex.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatternFlowsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Written by screen and read by answer; it holds only the latest request.
     */
    private IntentForResult request;

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs the activity through create, start and resume, so any pattern request it
        // makes on start has already been made when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The pattern screen that caller started for a result. */
    private Activity screen(Activity caller) throws Exception {
        request = shadowOf(caller).getNextStartedActivityForResult();
        // The class is loaded from the request's component, so the test follows whichever pattern
        // screen the caller chose.
        return start(Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class), request.intent);
    }

    private void answer(Activity caller, Activity screen) {
        // Delivers the pattern screen's result code and data to the caller as the system would
        // once that screen finishes.
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void firstStartCreatesPatternThenAsksMail() throws Exception {
        // With no saved pattern or mail, FirstLock sends the user to the welcome screen, which is
        // taken from the application's started activities.
        start(FirstLock.class, null);
        Activity welcome = start(WelcomeActivity.class, shadowOf(app).getNextStartedActivity());
        welcome.findViewById(R.id.start_button).performClick();
        Activity create = start(CreatePattern.class, shadowOf(app).getNextStartedActivity());
        Activity screen = screen(create);
        // Draws 123, 1235, 1236 and 1235 in turn; none of them finishes the screen.
        for (String pattern : new String[] {"123", "1235", "1236", "1235"}) {
            PatternScreen.draw(screen, pattern);
        }
        assertFalse(screen.isFinishing());
        // A fifth draw repeating 1235 finishes it, and 1235 is the pattern that gets saved.
        PatternScreen.draw(screen, "1235");
        answer(create, screen);
        assertEquals("1235", prefs.getString("pattern", null));
        // With a pattern but no mail yet, the next screen asks for the mail.
        assertEquals(SetEmail.class.getName(), PatternScreen.nextScreen());
    }

    @Test
    public void changePatternReplacesIt() throws Exception {
        prefs.edit().putString("pattern", "1235").commit();
        Activity change = start(ChangePattern.class, null);
        Activity screen = screen(change);
        // The old pattern is never drawn: the new one drawn twice replaces it.
        PatternScreen.draw(screen, "1478");
        PatternScreen.draw(screen, "1478");
        answer(change, screen);
        assertEquals("1478", prefs.getString("pattern", null));
    }

    @Test
    public void openAppAsksSavedPattern() throws Exception {
        prefs.edit().putString("mail", "me@example.com").putString("pattern", "1235").commit();
        Activity first = start(FirstLock.class, null);
        Activity screen = screen(first);
        // A wrong pattern keeps the screen open for another try.
        PatternScreen.draw(screen, "1478");
        assertFalse(screen.isFinishing());
        PatternScreen.draw(screen, "1235");
        answer(first, screen);
        // The saved pattern lets the user into the app list.
        assertEquals(AppListViewActivity.class.getName(), PatternScreen.nextScreen());

        first = start(FirstLock.class, null);
        screen = screen(first);
        // Backing out instead starts FirstLock again rather than the app list.
        screen.onBackPressed();
        answer(first, screen);
        assertEquals(FirstLock.class.getName(), PatternScreen.nextScreen());
    }

    @Test
    public void patternLockUnlocksAndLaunchesLockedApp() throws Exception {
        ComponentName game = new ComponentName("com.game", "com.game.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The game gets a launcher activity so a launch intent can be resolved for com.game, the
        // lastApp the lock screen guards.
        packages.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcher);
        prefs.edit().putString("pattern", "1235").putString("lastApp", "com.game").commit();
        LockServiceTest.front(UsageStatsManager.INTERVAL_DAILY, "com.game");

        Activity lock = start(PatternLock.class, null);
        Activity screen = screen(lock);
        // Backing out leaves lockState at locked.
        screen.onBackPressed();
        answer(lock, screen);
        assertEquals("locked", prefs.getString("lockState", null));

        lock = start(PatternLock.class, null);
        screen = screen(lock);
        PatternScreen.draw(screen, "1235");
        answer(lock, screen);
        assertEquals("unlocked", prefs.getString("lockState", null));
        // The locked app is launched only after looper time passes, so 500 ms are run before
        // looking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The launch comes from the lock screen and names the game's launcher activity.
        assertEquals(game, shadowOf(lock).getNextStartedActivity().getComponent());
    }

    @Test
    public void unlockAppTakesItOffTheLockedList() throws Exception {
        prefs.edit().putString("mail", "me@example.com").putString("pattern", "1235")
                .putString("lockedappskey", "com.game.pro com.game com.mail ").commit();
        Activity unlock = start(UnlockApp.class, new Intent(app, UnlockApp.class).putExtra("appName", "com.game"));
        Activity screen = screen(unlock);
        // After backing out, the intent the app then starts is used to open UnlockApp for a second
        // try.
        screen.onBackPressed();
        answer(unlock, screen);
        unlock = start(UnlockApp.class, shadowOf(app).getNextStartedActivity());
        screen = screen(unlock);
        PatternScreen.draw(screen, "1235");
        answer(unlock, screen);
        String locked = prefs.getString("lockedappskey", null);
        // Removing com.game keeps the order and the trailing space of the other entries.
        assertEquals("com.game.pro com.mail ", locked);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.app_unlocked)));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent carries the new list under the lockedapps extra.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("lockedapps.request", last.getAction());
        assertEquals(locked, last.getStringExtra("lockedapps"));
    }

    @Test
    public void hidePatternHidesThePath() throws Exception {
        // A two-dot pattern, dots 1 and 2, is saved so one short drag can unlock.
        prefs.edit().putString("mail", "me@example.com").putString("pattern", "12").commit();
        for (boolean hide : new boolean[] {true, false}) {
            prefs.edit().putBoolean("hidePattern", hide).commit();
            Activity screen = screen(start(FirstLock.class, null));
            View grid = PatternScreen.grid(screen);
            // width / 6 is the centre of the first column and 3 * width / 6 that of the second, so
            // the drag below runs from dot 1 to dot 2.
            float dot = grid.getWidth() / 6f;
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, dot, dot, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 3 * dot, dot, 0));
            // A fresh canvas records only this draw: with hidePattern on no line paint is
            // recorded, with it off the path between the dots is drawn.
            Canvas canvas = new Canvas();
            grid.draw(canvas);
            assertEquals(hide, shadowOf(canvas).getLinePaintHistoryCount() == 0);
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 3 * dot, dot, 0));
            // Lifting completes 12, the saved pattern, in both cases, so hiding changes only what
            // is drawn.
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        }
    }
}
