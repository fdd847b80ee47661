/*
 * Splash screen that shows the installed version name, runs a 10 ms fade-in, and then opens
 * MainActivity and closes itself.
 */
package taltero.com.benegearhrm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.taltero.TalteRoHRM.R;

public class WelcomeActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.activity_welcome, null);
        setContentView(view);
        TextView verNoTv = (TextView) findViewById(R.id.tv_version);
        // Shown if the package manager cannot find this app's own package.
        String versionName = "Version 0.0";
        try {
            versionName = "Version "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        verNoTv.setText(versionName);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        // fillAfter keeps the view opaque once the fade ends. The animation's end is the only
        // trigger that leaves this screen.
        alphaAnimation.setDuration(10);
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);

        // Setting the listener right after startAnimation still catches the end, because the
        // animation only runs when the view is next drawn, after onCreate returns.
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                navigateToMain();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void navigateToMain(){
        Intent mainIntent = new Intent(this,MainActivity.class);
        // NO_ANIMATION, finish and overridePendingTransition(0, 0) together switch screens with no
        // transition. Finishing removes the splash from the back stack, so Back does not return to
        // it.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainIntent);
        finish();
        overridePendingTransition(0,0);
    }
}
