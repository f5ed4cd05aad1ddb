/*
 * Full-screen splash that, once created, schedules a switch to the drawer activity 2500 ms later
 * on the UI thread. It then finishes itself so going back does not return here.
 */
package be.raldavex.dkvbelgium;

import android.os.Bundle;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.splash)
@Fullscreen
public class SplashActivity
    extends DKVActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gotoNextActivity();
    }

    @UiThread(delay = 2500)
    void gotoNextActivity() {
        DrawerActivity_.intent(this).start();
        finish();
    }

}
