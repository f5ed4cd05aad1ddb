// Stand-in for the localization-activity library, which no registry serves: only the members this app calls.
package com.akexorcist.localizationactivity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the chosen language in SharedPreferences (shared by every activity), applies it to the
 * activity's and the application's resources, and recreates the activity when it changes, so its
 * texts are inflated again in the new language.
 */
public class LocalizationDelegate {

    private static final String PREFERENCES_NAME = "localization_delegate";
    private static final String KEY_LANGUAGE = "language";

    private final Activity activity;
    private final List<OnLocaleChangedListener> listeners = new ArrayList<>();
    private String defaultLanguage = Locale.getDefault().getLanguage();
    /**
     * The language this activity's resources currently show.
     */
    private String appliedLanguage;

    public LocalizationDelegate(Activity activity) {
        this.activity = activity;
    }

    public void addOnLocaleChengedListener(OnLocaleChangedListener listener) {
        listeners.add(listener);
    }

    public void onCreate(Bundle savedInstanceState) {
        appliedLanguage = getLanguage();
        applyLocale(getLocale());
    }

    public void onResume() {
        // Another activity may have changed the language while this one was in the background.
        String language = getLanguage();
        if (appliedLanguage != null && !appliedLanguage.equals(language)) {
            changeTo(language);
        }
    }

    public void setLanguage(String language) {
        preferences().edit().putString(KEY_LANGUAGE, language).apply();
        if (!language.equals(appliedLanguage)) {
            changeTo(language);
        }
    }

    public void setDefaultLanguage(String language) {
        defaultLanguage = language;
    }

    public void setDefaultLanguage(Locale locale) {
        defaultLanguage = locale.getLanguage();
    }

    public String getLanguage() {
        return preferences().getString(KEY_LANGUAGE, defaultLanguage);
    }

    public Locale getLocale() {
        return new Locale(getLanguage());
    }

    private void changeTo(String language) {
        for (OnLocaleChangedListener listener : new ArrayList<>(listeners)) {
            listener.onBeforeLocaleChanged();
        }
        appliedLanguage = language;
        applyLocale(new Locale(language));
        // Posted, as the platform does: the activity may be in the middle of a lifecycle call.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.recreate();
            }
        });
        for (OnLocaleChangedListener listener : new ArrayList<>(listeners)) {
            listener.onAfterLocaleChanged();
        }
    }

    private void applyLocale(Locale locale) {
        Resources activityResources = activity.getResources();
        update(activityResources, locale);
        Resources applicationResources = activity.getApplicationContext().getResources();
        if (applicationResources != activityResources) {
            update(applicationResources, locale);
        }
    }

    private static void update(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    private SharedPreferences preferences() {
        return activity.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
