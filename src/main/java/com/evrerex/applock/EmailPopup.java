/*
 * Lets the user edit the stored mail address. The field is prefilled with the saved "mail"
 * preference or, when none is saved, with the last device account name that matches an email
 * pattern. The Enter key and the OK button both go through okPressed, which keeps the screen open
 * with an error on blank input and otherwise saves and closes. The status and navigation bars are
 * tinted green.
 */
package com.evrerex.applock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.regex.Pattern;

/**
 * Lets the user change the saved mail address.
 */
public class EmailPopup extends Activity {


    EditText mailEditText;  // To change the users mail address
    SharedPreferences prefs;  // prefs
    SharedPreferences.Editor prefsEditor;

    /**
     * Change the color of the status bar
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void changeStatusbarColor() {

        // The translucent status flag lets the tint manager draw its colour behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // create our manager instance after the content view is set
        SystemBarTintManager tintManager = new SystemBarTintManager(this);

        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);

        tintManager.setTintColor(getResources().getColor(R.color.materialgreen_color));
    }

    private void enterKeyListener() {
        mailEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled: the keyboard is hidden, then the input is
                // submitted. Returning true consumes the event; other keys fall through to the
                // EditText.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mailEditText.getApplicationWindowToken(), 0);
                    okPressed();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * OK event, performed when button is pressed
     */
    private void okPressed() {

        if (mailEditText.getText().toString().trim().equalsIgnoreCase(""))    // if edit text is empty
        {
            mailEditText.setError(getString(R.string.empty_edittext_error));
        }

        if (!mailEditText.getText().toString().trim().equals("")) {
            prefsEditor.putString("mail", mailEditText.getText().toString());
            prefsEditor.apply();
            System.out.println("mail set to: " + mailEditText.getText().toString());
            finish();
        }
    }

    private void setLayoutComponents() {
        mailEditText = (EditText) findViewById(R.id.mail_edittext);
    }

    private void setUserMail() {
        // The default argument is evaluated eagerly, so the account scan runs even when a mail
        // address is already saved.
        mailEditText.setText(prefs.getString("mail", getUserMail()));
    }

    /**
     * Scans every account and keeps the last name matching Patterns.EMAIL_ADDRESS; returns "" if
     * none matches.
     */
    public String getUserMail() {
        String email = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                email = account.name;
            }
        }
        return email;
    }

    /**
     * Takes a View so it can serve as a click handler for the OK button.
     */
    public void okButton(View view) {
        okPressed();
    }

    /* ON SUPER CREATE */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        setContentView(R.layout.activity_setup_wizard);

        getUserMail();
        // Must run before setUserMail and enterKeyListener, which both use mailEditText.
        setLayoutComponents();
        setUserMail();
        enterKeyListener();
        // Hide the step-counter
        ImageView imageView = (ImageView) findViewById(R.id.stepbar_3);
        imageView.setVisibility(View.GONE);

        // Called after setContentView, as the tint manager requires.
        changeStatusbarColor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }
}
