/*
 * Runs a static about screen. It fills in a hard-coded version string and offers button handlers
 * that each open an external web page or a mail link through ACTION_VIEW intents.
 */
package com.evrerex.applock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class aboutActivity extends Activity {

    private void setVersion() {
        // The version text is fixed here and is not read from the package info.
        TextView versionName = (TextView) findViewById(R.id.about_app_version);

        versionName.setText("1.4.4");
    }

    public void goToFacebook(View view) {

        // ACTION_VIEW on an https URI lets the system pick a browser. startActivity throws
        // ActivityNotFoundException if no app can handle it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStudio")));

    }

    public void goToGithub(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/ExampleStudio")));

    }

    public void goToGooglePlus(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+ExampleStudio")));

    }

    public void goToMail(View view) {
        // A mailto URI opens whichever mail app is registered for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:contact@examplestudio.example")));

    }

    public void goToTwitter(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleStudio")));

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Must follow setContentView so the version TextView exists.
        setVersion();
    }
}
