/*
 * Shows the app name fading out and the build's version name, then opens MainActivity from a
 * background thread after 2.9 seconds. onPause finishes the splash, and the thread checks for that
 * before starting MainActivity. The animation listener methods do nothing.
 */
package com.garviro.garviro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class SplashActivity extends Activity implements Animation.AnimationListener {
    /**
     * In milliseconds, as passed to sleep.
     */
    private static int SPLASH_TIME = 2900; //This is 2.9 seconds
    private Animation animation;
    private TextView txtAppName,txtVersionName;
    private String androidId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        txtAppName = findViewById(R.id.appName);
        animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        txtVersionName =findViewById(R.id.txtVersionName);
        txtVersionName.setText(BuildConfig.VERSION_NAME);
        txtAppName.setAnimation(animation);

        // Waiting on a separate thread keeps the main thread free to draw and run the fade
        // animation.
        Thread myThread = new Thread(){
            @Override
            public void run() {
                try {
                    sleep(SPLASH_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }finally {
                    // A splash that the user left (onPause finished it) opens nothing; one that is
                    // only being rebuilt, as on a turn of the screen, still opens MainActivity.
                    if (!isFinishing() || isChangingConfigurations()) {
                        Intent intent = new Intent(SplashActivity.this,MainActivity.class);
                        startActivity(intent);
                    }
                }
            }
        };
        myThread.start();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Finishing here means any pause, such as pressing Home, ends the splash, which the
        // thread's isFinishing check then sees.
        finish();
    }
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
