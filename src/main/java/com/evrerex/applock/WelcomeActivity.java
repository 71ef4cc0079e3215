package com.evrerex.applock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class WelcomeActivity extends Activity {

    Animation animSlideDown;
    Animation animSlideDownLogoText;
    Animation animSlideFromLeft;
    Animation animSlideFromRight;
    Animation animSlideUp;
    /**
     * Created in onCreate on the main thread, so the delayed reveals run on the UI thread.
     */
    Handler handler;

    /**
     * Must run before playAnims, which starts these animations.
     */
    private void initAnims() {

        animSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        animSlideDownLogoText = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_logo_text);
        animSlideFromLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_left);
        animSlideFromRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_from_right);
        animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
    }

    private void playAnims() {

        final ImageView lockIcon = (ImageView) findViewById(R.id.welcome_lock_icon);
        final TextView lockIconText = (TextView) findViewById(R.id.welcome_lock_icon_text);

        lockIcon.startAnimation(animSlideDown);
        lockIconText.startAnimation(animSlideDownLogoText);

        // Made visible right after the animation starts, so each view first appears at the
        // animation's starting position.
        lockIcon.setVisibility(View.VISIBLE);
        lockIconText.setVisibility(View.VISIBLE);

        // Delays count from this call. The slogans show 1200 ms in and the button 2400 ms in,
        // after the logo has started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TextView slogan1 = (TextView) findViewById(R.id.app_slogan_line1);
                TextView slogan2 = (TextView) findViewById(R.id.app_slogan_line2);

                slogan1.setVisibility(View.VISIBLE);
                slogan2.setVisibility(View.VISIBLE);

                slogan1.startAnimation(animSlideFromLeft);
                slogan2.startAnimation(animSlideFromRight);
            }
        }, 1200);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Button startButton = (Button) findViewById(R.id.start_button);

                startButton.setVisibility(View.VISIBLE);
                startButton.startAnimation(animSlideUp);
            }
        }, 2400);
    }

    /**
     * Its public (View) signature is the form used by a layout onClick attribute.
     */
    public void continueButton(View view) {
        Intent createPattern = new Intent(getBaseContext(),CreatePattern.class);
        // Needed because the start goes through the application context rather than this activity.
        createPattern.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(createPattern);
        // Closes the intro so that back navigation from pattern creation does not return to it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        handler = new Handler();
        initAnims();
        playAnims();

        // Translucent status bars exist from API 19 onward, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The tint manager draws a colored view behind the system bars that the translucent flag
        // exposes.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);

        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);

        tintManager.setStatusBarTintDrawable(new ColorDrawable(getResources().getColor(R.color.materialgreen_color)));
    }
}
