/*
 * Lets a user who forgot the pattern prove they own the saved mail address. onCreate makes a
 * six-digit code and starts a background task that mails it to the address stored under the "mail"
 * preference. When the typed code matches exactly, this screen closes and ChangePattern opens; a
 * mismatch puts an error on the field. A failed send is reported with a toast once the task ends.
 * Two back presses go to the home screen and end the process.
 */
package com.evrerex.applock;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.security.SecureRandom;
import java.util.Random;

public class ForgetPasswordActivity extends Activity {

    int confirmationCode;
    String confirmationCodeAsString;
    Random random = new SecureRandom();
    EditText codeEditText;

    private SharedPreferences prefs;

    private int backCount = 0;

    private void generateCode(){
        // nextInt(900000) returns 0 to 899999, so the code runs from 100000 to 999999 and always
        // has six digits; a draw of 42 gives 100042.
        confirmationCode = 100000 + random.nextInt(900000);
        confirmationCodeAsString = ""+confirmationCode;
    }

    private void okPressed(){
        // The typed text is compared as typed, without trimming, to the string kept by
        // generateCode, which stays fixed for the life of this activity.
        if(codeEditText.getText().toString().equals(confirmationCodeAsString)){
            // The screen is finished, so going back from ChangePattern does not return to the code
            // prompt.
            finish();
            startActivity(new Intent(ForgetPasswordActivity.this, ChangePattern.class));
        }else codeEditText.setError(getString(R.string.confirmation_code_wrong));
    }

    private void prepareLayoutComponents() {
        codeEditText = (EditText) findViewById(R.id.code_edit_text);
    }

    public void okButton(View view){
        okPressed();
    }

    @Override
    public void onBackPressed(){
        Toast.makeText(getApplicationContext(), R.string.backbutton_confirmation, Toast.LENGTH_SHORT).show();
        backCount++;
        // backCount is never reset here, so the second press at any later time leaves; the process
        // then ends, so a new launch starts again from zero.
        if(backCount == 2){
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            android.os.Process.killProcess(android.os.Process.myPid());
            super.onDestroy();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.forget_password);

        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintDrawable(new ColorDrawable(getResources().getColor(R.color.materialgreen_dark)));

        setActionbarColor();

        prepareLayoutComponents();
        // The code must exist before the task starts, because the task puts confirmationCode into
        // the mail body.
        generateCode();
        new TestAsynch().execute();
    }

    private void setActionbarColor(){
        ActionBar actionBar = getActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.materialgreen_color)));
        // The title is wrapped in a font tag and parsed by Html.fromHtml so that it shows in
        // white.
        String title = "<font color='#ffffff'>"+getResources().getString(R.string.app_name)+"</font>";
        actionBar.setTitle(Html.fromHtml(title));
        if (actionBar!=null) actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
    }

    /**
     * Sends the mail off the main thread. A null result means an exception was thrown while the
     * mail was built or sent, and onPostExecute reports that on the main thread.
     */
    class TestAsynch extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                // the sending account's password is a setting, kept out of the code
                Mail m = new Mail("sender@mail.example", System.getProperty("mail.smtp.password"));

                // The same stored address goes to both the recipient list and setToUser; with no
                // address saved, the value is "none".
                String[] toArr = new String[]{prefs.getString("mail", "none")};
                m.setTo(toArr);
                m.setToUser(prefs.getString("mail", "none"));
                m.setFrom("sender@mail.example");
                m.setSubject(getString(R.string.mail_title));
                m.setBody(getString(R.string.your_confirmation_code)+" "+confirmationCode);

                m.send();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return "You are at PostExecute";
        }

        @Override
        protected void onPostExecute(String result){
            if (result == null) {
                Toast.makeText(getApplicationContext(), R.string.mail_not_sent, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute(){
            Log.d("PreExceute", "On pre Exceute......");
        }

    }

}
