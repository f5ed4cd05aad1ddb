package be.raldavex.dkvbelgium;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserManager_
    extends UserManager {

    private Context context_;
    private static UserManager_ instance_;

    private UserManager_(Context context) {
        super(context);
        this.context_ = context;
    }

    /**
     * Lazy and unsynchronized: DKVApplication_ makes the first call, on the main thread. Only the
     * application context is kept, so the singleton never holds an activity.
     */
    public static UserManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The caller's notifier is cleared while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new UserManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
