/*
 * Lists the languages the app offers and maps each to a Locale; SYSTEM has no locale and stands
 * for the phone's own setting. fromLanguage finds the constant for an ISO code, and
 * getSafeLanguageString turns any constant into a code that one of the constants supports.
 */
package be.raldavex.dkvbelgium;

import android.support.annotation.NonNull;

import java.util.Locale;

public enum Language {
    SYSTEM(null),
    DUTCH(new Locale("nl")),
    ENGLISH(new Locale("en")),
    FRENCH(new Locale("fr")),
    GERMAN(new Locale("de"));

    private Locale locale;

    Language(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    @NonNull
    public static Language fromLanguage(String language) {
        // fromLanguage("fr") returns FRENCH; null, "es" or any other unmatched code falls back to
        // SYSTEM, so the result is never null.
        for (Language l : Language.values()) {
            if (l.getLocale() != null && l.getLocale().getLanguage().equals(language)) {
                return l;
            }
        }
        return SYSTEM;
    }

    // Get a language that definitely is available in the Language list,
    // based on the default phone settings.
    public String getSafeLanguageString() {
        if (locale != null) {
            return locale.getLanguage();
        }
        // Reached only for SYSTEM: on a Dutch phone this yields "nl", while a Spanish phone ("es")
        // matches no constant and gets "en".
        String phoneLanguage = Locale.getDefault().getLanguage();
        for (Language language : Language.values()) {
            if (language.getLocale() != null && language.getLocale().getLanguage().equals(phoneLanguage)) {
                return phoneLanguage;
            }
        }

        return ENGLISH.getLocale().getLanguage();
    }
}
