// Stand-in for the localization-activity library, which no registry serves: only the members this app calls.
package com.akexorcist.localizationactivity;

/**
 * Told just before and just after LocalizationDelegate changes the activity's language.
 */
public interface OnLocaleChangedListener {

    void onBeforeLocaleChanged();

    void onAfterLocaleChanged();
}
