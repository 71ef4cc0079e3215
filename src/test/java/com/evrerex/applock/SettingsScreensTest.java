/*
 * Tests the settings screens: Settings2Activity shows the saved mail, stores the hide-pattern
 * switch and opens the pattern change; its mail popup checks and saves a new mail;
 * SettingsActivity's device admin entry asks the system for admin rights and mirrors the admin
 * state into preferences on resume; and the about screen opens a view intent for each of its
 * buttons.
 */
package com.evrerex.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private Settings2Activity settings() {
        // The mail is saved before the screen is created so the screen shows it.
        prefs.edit().putString("mail", "old@mail.example").commit();
        return Robolectric.setupActivity(Settings2Activity.class);
    }

    private static Intent next() {
        // Consumes the next activity started through the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void settingsShowMailSaveHidePatternAndOpenChangePattern() {
        Settings2Activity settings = settings();
        assertEquals("old@mail.example", ((TextView) settings.findViewById(R.id.settings_mail)).getText().toString());
        SwitchCompat hide = (SwitchCompat) settings.findViewById(R.id.hidePatternSwitch);
        // Pressed first, as by a finger, then toggled; the switch state lands in hidePattern.
        hide.setPressed(true);
        hide.toggle();
        assertTrue(prefs.getBoolean("hidePattern", false));
        // The click handler is called directly with a null view.
        settings.changePattern(null);
        assertEquals(ChangePattern.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void emailPopupFromSettingsChangesTheMail() {
        settings().changeMail(null);
        // The popup is built from the intent settings started, and it opens prefilled with the
        // saved mail.
        EmailPopup popup = Robolectric.buildActivity(EmailPopup.class, next()).setup().get();
        EditText mail = popup.findViewById(R.id.mail_edittext);
        assertEquals("old@mail.example", mail.getText().toString());
        // A mail of one space counts as empty: the field shows the error and the popup stays open.
        mail.setText(" ");
        popup.okButton(null);
        assertEquals(popup.getString(R.string.empty_edittext_error), mail.getError().toString());
        assertFalse(popup.isFinishing());
        mail.setText("new@mail.example");
        // A real address is saved under mail and closes the popup.
        popup.okButton(null);
        assertEquals("new@mail.example", prefs.getString("mail", null));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void deviceAdminPreferenceAsksForAdminAndFollowsIt() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity screen = controller.get();
        // Position 0 is the device admin entry; with no admin active, clicking it asks the system
        // to add one.
        screen.getListView().performItemClick(null, 0, 0);
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = new ComponentName(screen, DeviceAdminHelper.class);
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Pausing and resuming makes the screen read the admin state again; the default of true in
        // the check shows that false was written.
        controller.pause().resume();
        assertFalse(prefs.getBoolean("deviceAdmin", true));
        shadowOf(screen.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        controller.pause().resume();
        // Once the admin is active, the next resume writes true.
        assertTrue(prefs.getBoolean("deviceAdmin", false));
    }

    @Test
    public void aboutShowsVersionAndOpensEachLink() {
        Activity about = Robolectric.setupActivity(aboutActivity.class);
        // The version label shows the app's version name.
        assertEquals("1.4.4", ((TextView) about.findViewById(R.id.about_app_version)).getText().toString());
        ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        String opened = "";
        // Only direct Button children of the layout are clicked, in layout order. Each must start
        // a view intent, and their data addresses are joined with a space after each, so the final
        // check fixes both the links and their order.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) {
                layout.getChildAt(i).performClick();
                Intent view = shadowOf(about).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                opened += view.getData() + " ";
            }
        }
        assertEquals("https://www.facebook.com/ExampleStudio https://github.com/ExampleStudio https://plus.google.com/+ExampleStudio"
                + " mailto:contact@examplestudio.example https://twitter.com/ExampleStudio ", opened);
    }
}
