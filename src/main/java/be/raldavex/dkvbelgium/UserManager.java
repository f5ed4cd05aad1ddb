package be.raldavex.dkvbelgium;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.androidannotations.annotations.EBean;

/**
 * Keeps the signed-in user, as JSON in a private preferences file, so it survives a restart of
 * the process. Singleton, so every screen and the request signer share one cached DKVUser; its
 * methods are synchronized because DKVSpiceService reads it on OkHttp's thread.
 */
@EBean(scope = EBean.Scope.Singleton)
public class UserManager {

    private static final String PREFERENCES_NAME = "user";
    private static final String KEY_USER = "user";

    private final SharedPreferences storage;
    private final Gson gson = new Gson();

    private DKVUser user;
    private boolean loaded;

    UserManager(Context context) {
        this.storage = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored user, read once and then handed out as the same instance every time, or null when
     * nobody is stored.
     */
    public synchronized DKVUser get() {
        if (!loaded) {
            String json = storage.getString(KEY_USER, null);
            user = json == null ? null : gson.fromJson(json, DKVUser.class);
            loaded = true;
        }
        return user;
    }

    /**
     * Stores the user, which from now on is the one get returns.
     */
    public synchronized void update(DKVUser user) {
        this.user = user;
        loaded = true;
        storage.edit().putString(KEY_USER, gson.toJson(user)).apply();
    }

    /**
     * Forgets the stored user; get returns null afterwards.
     */
    public synchronized void clear() {
        user = null;
        loaded = true;
        storage.edit().remove(KEY_USER).apply();
    }
}
