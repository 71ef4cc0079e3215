/*
 * Asks for the mail address that ForgetPasswordActivity later reads as its recipient, stored under
 * "mail" in the default preferences. The field is prefilled with a device account name that
 * matches the address pattern. Enter or the button saves non-blank text and moves on to
 * AppListViewActivity. Two back presses go to the home screen.
 */
package com.evrerex.applock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

public class SetEmail extends Activity {

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    EditText mailEditText;

    private int backCount = 0;

    private void enterKeyListener(){
        mailEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean send = false;

                // Only the key-down of Enter is handled and consumed; other keys and the key-up
                // return false and reach the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mailEditText.getApplicationWindowToken(), 0);
                            okPressed();
                            send = true;
                            break;

                    }
                }
                return send;
            }


        });
    }

    private void okPressed(){
        // Blank means empty after trimming, and such input only gets an error. Otherwise the text
        // is stored as typed, untrimmed, so surrounding spaces are kept.
        if(mailEditText.getText().toString().trim().equalsIgnoreCase("")){
            mailEditText.setError(getString(R.string.empty_edittext_error));
        }
        if(!mailEditText.getText().toString().trim().equals("")){
            prefsEditor.putString("mail",mailEditText.getText().toString());
            prefsEditor.apply();

            System.out.println("mail set to: "+ mailEditText.getText().toString());

            Intent startNext = new Intent(getBaseContext(), AppListViewActivity.class);
            // NEW_TASK is needed because the start goes through the Application context rather
            // than an activity.
            startNext.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getApplication().startActivity(startNext);

            finish();
        }
    }

    private void setLayoutComponents(){
        mailEditText = (EditText) findViewById(R.id.mail_edittext);
    }

    private void setUserMail(){
        mailEditText.setText(getUserMail());
    }

    public String getUserMail(){
            String mail = "";
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
            // Each matching account name replaces the previous one, so the last match wins; with
            // no match, the result is an empty string.
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    mail = account.name;
                }
            }
        return mail;
    }

    public void okButton(View view){
        okPressed();
    }

    @Override
    public void onBackPressed(){
        backCount++;
        // The first press shows a toast; the second goes home, finishes this screen and resets the
        // counter.
        if(backCount == 2){
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            finish();
            backCount = 0;
        }else Toast.makeText(getApplicationContext(), R.string.backbutton_confirmation_pattern, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ----------------------DATA
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        // ----------------------

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature must be requested before setContentView, as it is just above.
        setContentView(R.layout.activity_setup_wizard);

        getUserMail();
        // The field must be looked up before setUserMail and enterKeyListener use it.
        setLayoutComponents();
        setUserMail();
        enterKeyListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }
}
