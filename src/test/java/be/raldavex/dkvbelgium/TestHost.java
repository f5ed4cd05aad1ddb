package be.raldavex.dkvbelgium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import be.raldavex.dkvbelgium.service.DKVSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the device would do for the tests: Robolectric binds no service by itself, so the app's
 * DKVSpiceService is created and handed to every bindService call, as Android would.
 */
final class TestHost {

    private TestHost() {
    }

    static void bindSpiceService() {
        Application application = RuntimeEnvironment.getApplication();
        DKVSpiceService service = Robolectric.buildService(DKVSpiceService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, DKVSpiceService.class),
                service.onBind(new Intent(application, DKVSpiceService.class)));
    }
}
