/*
 * An Application subclass that keeps a static reference to itself. Before the superclass onCreate
 * runs, it fills string resources and singleton beans, so those fields are set while that onCreate
 * executes.
 */
package be.raldavex.dkvbelgium;

import android.content.res.Resources;

public final class DKVApplication_ extends DKVApplication {

    private static DKVApplication INSTANCE_;

    /**
     * Returns null until onCreate has run, unless setForTesting supplied an instance.
     */
    public static DKVApplication getInstance() {
        return INSTANCE_;
    }

    /**
     * Replaces the static instance that getInstance returns.
     */
    public static void setForTesting(DKVApplication app) {
        INSTANCE_ = app;
    }

    @Override
    public void onCreate() {
        // Set first, so code reached from init_ or super.onCreate can already call getInstance.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        Resources resources_ = this.getResources();
        beacon_uuid = resources_ .getString(R.string.beacon_uuid);
        authentication_error_dialog_title = resources_ .getString(R.string.authentication_error_dialog_title);
        authentication_error_dialog_message = resources_ .getString(R.string.authentication_error_dialog_message);
        ok = resources_ .getString(R.string.ok);
        office_beacon = resources_ .getString(R.string.office_beacon);
        agency_beacon = resources_ .getString(R.string.agency_beacon);
        tracking = DKVTracking_.getInstance_(this);
        userManager = UserManager_.getInstance_(this);
    }

}
