/*
 * Tests the setup screens shown before first use: the welcome screen's timed reveal and its start
 * button, the mail screen's check for a blank entry, and that the sample screen requests an ad
 * when it opens.
 */
package com.evrerex.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

    @Test
    public void welcomeShowsSlogansThenStartOpensCreatePattern() {
        Activity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        View slogan = welcome.findViewById(R.id.app_slogan_line1);
        View start = welcome.findViewById(R.id.start_button);
        assertFalse(slogan.isShown());
        // After 1.2 s of looper time both slogan lines show, but the start button is still hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(slogan.isShown() && welcome.findViewById(R.id.app_slogan_line2).isShown());
        assertFalse(start.isShown());
        // Another 1.2 s, 2.4 s in all, reveals the start button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(start.isShown());
        start.performClick();
        assertEquals(CreatePattern.class.getName(), PatternScreen.nextScreen());
    }

    @Test
    public void setEmailRefusesABlankMailThenSavesOne() {
        SetEmail setEmail = Robolectric.setupActivity(SetEmail.class);
        EditText mail = setEmail.findViewById(R.id.mail_edittext);
        // A single space counts as blank: the field shows the error and the screen stays open.
        mail.setText(" ");
        setEmail.okButton(null);
        assertEquals(setEmail.getString(R.string.empty_edittext_error), mail.getError().toString());
        assertFalse(setEmail.isFinishing());
        mail.setText("me@mail.example");
        setEmail.okButton(null);
        assertEquals("me@mail.example", PreferenceManager.getDefaultSharedPreferences(setEmail).getString("mail", null));
        // Once the mail is saved, the screen moves on to the app list.
        assertEquals(AppListViewActivity.class.getName(), PatternScreen.nextScreen());
    }

    @Test
    public void sampleAsksForAnAd() {
        // AdView reports loading as soon as loadAd has been given a request, so this passes once
        // the screen asks for an ad.
        assertTrue(((AdView) Robolectric.setupActivity(SampleActivity.class).findViewById(R.id.adViewV)).isLoading());
    }
}
