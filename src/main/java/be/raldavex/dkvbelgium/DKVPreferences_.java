/*
 * Gives typed access to the default shared preferences. Each reader method returns a field bound
 * to a key and a default, and callers read values from that field. edit() returns an editor whose
 * methods chain several writes that are committed together. Every key string is the setting's
 * method name, and readers and editor entries must use identical keys. If one changes alone, reads
 * and writes go to different entries.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class DKVPreferences_
    extends SharedPreferencesHelper
{


    public DKVPreferences_(Context context) {
        // Wraps the package's default preferences file, which any other code using
        // PreferenceManager defaults also shares.
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public DKVPreferences_.DKVPreferencesEditor_ edit() {
        // Each call returns a new editor over the same preferences. Nothing is written until that
        // editor is applied.
        return new DKVPreferences_.DKVPreferencesEditor_(getSharedPreferences());
    }

    public StringPrefField language() {
        // Missing keys read as an empty string, unless the caller supplies another fallback with
        // getOr, as DKVActivity does with null.
        return stringField("language", (""));
    }

    public IntPrefField screenIndex() {
        return intField("screenIndex", (0));
    }

    public LongPrefField calendarId() {
        // Reads -1 when no calendar id has been stored.
        return longField("calendarId", (-1));
    }

    public BooleanPrefField pinLockEnabled() {
        // pinLockEnabled and fingerprintUnlockEnabled default to true, and pinCodeSet to false.
        return booleanField("pinLockEnabled", (true));
    }

    public BooleanPrefField fingerprintUnlockEnabled() {
        return booleanField("fingerprintUnlockEnabled", (true));
    }

    public BooleanPrefField pinCodeSet() {
        return booleanField("pinCodeSet", (false));
    }

    public BooleanPrefField automaticUploadEnabled() {
        // Defaults: automatic upload true, Dropbox and Google Drive upload false.
        return booleanField("automaticUploadEnabled", (true));
    }

    public BooleanPrefField dropboxUploadEnabled() {
        return booleanField("dropboxUploadEnabled", (false));
    }

    public BooleanPrefField googleDriveUploadEnabled() {
        return booleanField("googleDriveUploadEnabled", (false));
    }

    public StringPrefField dropboxOauth2Token() {
        // The Dropbox token reads as an empty string when absent.
        return stringField("dropboxOauth2Token", (""));
    }

    /**
     * An editor whose field methods return the editor again, so several writes can be chained
     * before committing them.
     */
    public final static class DKVPreferencesEditor_
        extends EditorHelper<DKVPreferences_.DKVPreferencesEditor_>
    {


        /**
         * Package-private, so callers get an editor through edit().
         */
        DKVPreferencesEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<DKVPreferences_.DKVPreferencesEditor_> language() {
            // This key must match the reader's key exactly, or the write lands in a separate
            // entry.
            return stringField("language");
        }

        public IntPrefEditorField<DKVPreferences_.DKVPreferencesEditor_> screenIndex() {
            return intField("screenIndex");
        }

        public LongPrefEditorField<DKVPreferences_.DKVPreferencesEditor_> calendarId() {
            return longField("calendarId");
        }

        public BooleanPrefEditorField<DKVPreferences_.DKVPreferencesEditor_> pinLockEnabled() {
            return booleanField("pinLockEnabled");
        }

        public BooleanPrefEditorField<DKVPreferences_.DKVPreferencesEditor_> fingerprintUnlockEnabled() {
            return booleanField("fingerprintUnlockEnabled");
        }

        public BooleanPrefEditorField<DKVPreferences_.DKVPreferencesEditor_> pinCodeSet() {
            return booleanField("pinCodeSet");
        }

        public BooleanPrefEditorField<DKVPreferences_.DKVPreferencesEditor_> automaticUploadEnabled() {
            return booleanField("automaticUploadEnabled");
        }

        public BooleanPrefEditorField<DKVPreferences_.DKVPreferencesEditor_> dropboxUploadEnabled() {
            return booleanField("dropboxUploadEnabled");
        }

        public BooleanPrefEditorField<DKVPreferences_.DKVPreferencesEditor_> googleDriveUploadEnabled() {
            return booleanField("googleDriveUploadEnabled");
        }

        public StringPrefEditorField<DKVPreferences_.DKVPreferencesEditor_> dropboxOauth2Token() {
            return stringField("dropboxOauth2Token");
        }

    }

}
