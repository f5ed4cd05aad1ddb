/*
 * Holds one lazily created tracking instance in a static field, built from the application context
 * rather than the caller's context. Every later getInstance_ call returns that same instance,
 * whatever context it is given.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DKVTracking_
    extends DKVTracking {

    private Context context;
    private static DKVTracking_ instance;

    private DKVTracking_(Context context) {
        super(context);
        this.context = context;
    }

    public static DKVTracking_ getInstance_(Context context) {
        if (instance == null) {
            // The active view-change notifier is cleared while the instance is built and
            // initialised, then put back, so the caller's notifier is left as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new DKVTracking_(context.getApplicationContext());
            instance.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void init_() {
    }

}
