/*
 * Tests pattern recovery end to end against a local GreenMail SMTP server. setUp starts the server
 * and points Mail at it through system properties; tearDown waits for any mail still on its way
 * before clearing them. The cases cover the forgot button mailing a six-digit code, a toast when
 * sending fails, entering the code to draw a new pattern, and leaving with a double back press.
 */
package com.evrerex.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.bratania.android.lockpattern.*;
import com.icegreen.greenmail.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.mail.internet.*;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    /**
     * Port 0 lets the server pick a free port; setUp reads the port it chose.
     */
    private final GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));

    @Before
    public void setUp() {
        smtp.start();
        smtp.setUser("sender@mail.example", "YOUR_MAIL_PASSWORD");
        // Mail.send reads host and port from these properties, so the mail goes to the local
        // server rather than the default host.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "" + smtp.getSmtp().getPort());
        System.setProperty("mail.smtp.password", "YOUR_MAIL_PASSWORD");
        // The address stored under "mail" is where the code is expected to be sent.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mail", "me@mail.example").commit();
    }

    @After
    public void tearDown() {
        // Waiting here keeps a send still running in the background from reaching a server stopped
        // by the next test.
        smtp.waitForIncomingEmail(9000, 1);
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
        System.clearProperty("mail.smtp.password");
        smtp.stop();
    }

    /**
     * Expects exactly one mail within nine seconds and returns its trimmed body.
     */
    private String mailedText() {
        assertTrue(smtp.waitForIncomingEmail(9000, 1));
        return GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).trim();
    }

    @Test
    public void forgotPatternMailsACode() throws Exception {
        Activity lock = Robolectric.buildActivity(LockPatternActivity.class, new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN)
                .putExtra(LockPatternActivity.EXTRA_PATTERN, "1235".toCharArray())).setup().get();
        ArrayList<View> forgot = new ArrayList<>();
        // The button is found by its visible text because it has no id.
        lock.getWindow().getDecorView().findViewsWithText(forgot, "Forgot pattern?", View.FIND_VIEWS_WITH_TEXT);
        forgot.get(0).performClick();
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(ForgetPasswordActivity.class.getName(), next.getComponent().getClassName());
        Activity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, next).setup().get();
        // The body is expected to be the confirmation-code text, one space and six digits.
        assertTrue(mailedText().matches(forget.getString(R.string.your_confirmation_code) + " \\d{6}"));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals(forget.getString(R.string.mail_title), mail.getSubject());
        assertEquals("me@mail.example", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
    }

    @Test
    public void mailThatCannotBeSentIsShown() throws Exception {
        // Without the password property, sending is expected to fail.
        System.clearProperty("mail.smtp.password");
        Activity forget = Robolectric.setupActivity(ForgetPasswordActivity.class);
        CountDownLatch sent = new CountDownLatch(1);
        // The serial executor runs tasks in order, so once this latch fires every task queued on
        // it earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
        sent.await();
        // Idling the main looper delivers the failure's UI work, which shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(forget.getString(R.string.mail_not_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheMailedCodeLeadsToANewPattern() {
        ForgetPasswordActivity forget = Robolectric.setupActivity(ForgetPasswordActivity.class);
        String text = mailedText();
        EditText code = forget.findViewById(R.id.code_edit_text);
        // Five digits can never equal the six-digit code, so this entry must be rejected.
        code.setText("12345");
        forget.okButton(null);
        assertEquals(forget.getString(R.string.confirmation_code_wrong), code.getError().toString());
        assertFalse(forget.isFinishing());
        // The code is the last six characters of the mailed body.
        code.setText(text.substring(text.length() - 6));
        forget.okButton(null);
        // The accepted code is expected to open ChangePattern, which asks
        // LockPatternChangeActivity for a pattern with a request for its result.
        Activity change = Robolectric.buildActivity(ChangePattern.class, shadowOf(forget).getNextStartedActivity()).setup().get();
        Intent request = shadowOf(change).getNextStartedActivityForResult().intent;
        Activity draw = Robolectric.buildActivity(LockPatternChangeActivity.class, request).setup().get();
        // Drawing the same pattern twice completes create mode; its result is then handed back to
        // ChangePattern by hand.
        PatternScreen.draw(draw, "14789");
        PatternScreen.draw(draw, "14789");
        shadowOf(change).receiveResult(request, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
        // ChangePattern is expected to store the new pattern as text under "pattern".
        assertEquals("14789", PreferenceManager.getDefaultSharedPreferences(change).getString("pattern", null));
    }

    @Test
    public void backTwiceLeavesForHome() {
        Activity forget = Robolectric.setupActivity(ForgetPasswordActivity.class);
        // The first back press only shows a confirmation toast and starts nothing.
        forget.onBackPressed();
        assertEquals(forget.getString(R.string.backbutton_confirmation), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(forget).getNextStartedActivity());
        forget.onBackPressed();
        Intent home = shadowOf(forget).getNextStartedActivity();
        // The second press is expected to start the home screen and kill the process.
        assertTrue(Intent.ACTION_MAIN.equals(home.getAction()) && home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
