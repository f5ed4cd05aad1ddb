package be.raldavex.dkvbelgium;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import be.raldavex.dkvbelgium.service.DKVSpiceService;
import be.raldavex.dkvbelgium.service.PostUserLoginResponse;
import be.raldavex.dkvbelgium.stubserver.StubServer;
import be.raldavex.dkvbelgium.stubserver.StubUser;

import com.github.orangegangsters.lollipin.lib.PinCompatActivity;
import com.github.orangegangsters.lollipin.lib.managers.AppLockImpl;
import com.github.orangegangsters.lollipin.lib.managers.LockManager;
import com.google.gson.Gson;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import sun.misc.Unsafe;

/**
 * What the device and the app's process would give the tests: the insurer's server (its
 * replacement, trusted by this JVM), the app's DKVSpiceService bound to every bindService call, and
 * a fresh process for each test (Robolectric makes a new Application per test but keeps the static
 * singletons, which are reset here).
 */
public class TestHost extends ExternalResource {

    static final String PASSWORD = "Secret123";

    private static StubServer server;

    @Override
    protected void before() throws Throwable {
        if (server == null) {
            StubServer.trustInThisJvm();
            server = StubServer.start();
        }
        // Each Robolectric sandbox has its own server, and the property is the JVM's.
        System.setProperty("dkv.server.url", server.url());
        Application application = RuntimeEnvironment.getApplication();
        // DKVSpiceService keeps these in static finals, made once per process.
        setStatic(DKVSpiceService.class, "userManager", UserManager_.getInstance_(application));
        setStatic(DKVSpiceService.class, "preferences", new DKVPreferences_(application));
        DKVSpiceService service = Robolectric.buildService(DKVSpiceService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, DKVSpiceService.class),
                service.onBind(new Intent(application, DKVSpiceService.class)));
    }

    @Override
    protected void after() {
        for (Class<?> type : new Class<?>[]{UserManager_.class, EventBus_.class, AppLockManager_.class, LockManager.class, AppLockImpl.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    setStatic(type, field.getName(), null);
                }
            }
        }
        setStatic(DKVTracking_.class, "instance", null);
        PinCompatActivity.clearListeners();
    }

    StubServer server() {
        return server;
    }

    /**
     * Registers a new user (password PASSWORD) holding the known card with the given code on the
     * server, and stores it in the app as a login does, with its PIN set up, so that the app opens
     * on its drawer.
     */
    StubUser signIn(String medicardCode) {
        String userName = "member" + (server.users().size() + 1);
        String password = PASSWORD;
        StubUser user = server.addUser(userName, password, userName + "@mail.example", medicardCode);
        Gson gson = new Gson();
        DKVUser dkvUser = new DKVUser();
        dkvUser.populateFrom(gson.fromJson(gson.toJson(user), PostUserLoginResponse.class));
        dkvUser.setPassword(password);
        Application application = RuntimeEnvironment.getApplication();
        UserManager_.getInstance_(application).update(dkvUser);
        AppLockManager_.getInstance_(application);
        LockManager.getInstance().getAppLock().setPasscode("123456");
        LockManager.getInstance().getAppLock().setLastActiveMillis();
        new DKVPreferences_(application).edit().pinCodeSet().put(true).apply();
        return user;
    }

    /**
     * Starts the app from its manifest's launcher, waits out the splash screen and returns the
     * screen that it opens.
     */
    <T extends Activity> ActivityController<T> launch(Class<T> expected) {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        String splashClass = application.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        Activity splash = Robolectric.buildActivity(SplashActivity_.class, launch).setup().get();
        assertTrue(splash.getClass().getName().equals(splashClass));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        return next(splash, expected);
    }

    /**
     * Builds and shows the activity that the given one started last, which must be of the given
     * class.
     */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity was started by " + from, intent != null);
        assertTrue(intent.getComponent().getClassName() + " was started instead of " + expected.getName(),
                intent.getComponent().getClassName().equals(expected.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).create();
        // As on a device, an activity that finishes in onCreate goes no further.
        return controller.get().isFinishing() ? controller : controller.start().postCreate(null).resume().visible();
    }

    /**
     * Runs the main looper until the condition holds, for answers that come from the server on
     * another thread.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Unsafe unsafe = (Unsafe) unsafeField.get(null);
            unsafe.putObjectVolatile(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
