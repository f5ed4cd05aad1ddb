/*
 * Lazily creates the single EventBus_ on the first call and returns that same instance on each
 * later call.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EventBus_ extends EventBus {

    private static EventBus_ instance_;

    private Context context_;

    private EventBus_(Context context_) {
        this.context_ = context_;
    }

    public static EventBus_ getInstance_(Context context) {
        if (instance_ == null) {
            // No notifier is active while the bus is built, so nothing gets registered to an outer
            // one.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Stores the application context, so the singleton does not keep the passed activity
            // alive.
            instance_ = new EventBus_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }
}
