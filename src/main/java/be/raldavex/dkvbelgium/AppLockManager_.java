/*
 * Lazily creates one shared AppLockManager on the application context, so no activity is held. It
 * injects the preferences and only then runs afterInject. The view-change notifier is detached
 * during construction and restored afterwards.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppLockManager_
        extends AppLockManager {

    private Context context;

    private AppLockManager_(Context context) {
        super(context);
        this.context = context;
    }

    public static AppLockManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AppLockManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        preferences = new DKVPreferences_(context);
        afterInject();
    }

    private static AppLockManager_ instance_;

}
