/*
 * Follows a cold start with no user stored, step by step: the launcher intent resolves to the
 * splash activity, which after a delay starts the drawer and finishes, and the drawer then sends
 * on to the login screen. Each activity is built from the intent the previous one queued, so the
 * test checks the hand-over between them as well as each screen.
 */
package be.raldavex.dkvbelgium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void launcherOpensLoginWhenNobodyIsStored() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DKVApplication_);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("be.raldavex.dkvbelgium");
        // The launcher entry is found through the package manager, as the system would, rather
        // than by naming the class.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> splashClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        assertEquals(SplashActivity_.class, splashClass);

        Activity splash = Robolectric.buildActivity(splashClass, launch).setup().get();
        // Nothing is started before the splash delay has run.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // Advancing the main looper 2.5 seconds runs the delayed start of the drawer.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Intent drawerIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(DrawerActivity_.class.getName(), drawerIntent.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The drawer is only created, which is enough for it to queue the login intent when nobody
        // is stored.
        Activity drawer = Robolectric.buildActivity(DrawerActivity_.class, drawerIntent).create().get();
        Intent loginIntent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), loginIntent.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity_.class, loginIntent).setup().get();
        assertNotNull(login.findViewById(R.id.loginButton));
        assertNotNull(login.findViewById(R.id.userNameEditText));
    }
}
