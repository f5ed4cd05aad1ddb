package be.raldavex.dkvbelgium;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Static helpers shared by the screens and the request signing of DKVSpiceService.
 */
public final class Utils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Shown when a failure carries no text of its own.
     */
    private static final String GENERIC_ERROR_MESSAGE = "Something went wrong. Please try again later.";

    /**
     * Reads and writes the app's own JSON (stored documents, the bundled emergency and on-call
     * lists). Properties the classes don't know are skipped.
     */
    public static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final SecureRandom RANDOM = new SecureRandom();

    private Utils() {
    }

    /**
     * True when any of the values is null, empty or whitespace only.
     */
    public static boolean isBlank(String... values) {
        if (values == null) {
            return true;
        }
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A text for the user: the "message" (or "error") of the server's JSON error body when there is
     * one, else the message of the failure, else a generic text.
     */
    public static String getErrorMessage(SpiceException exception) {
        RetrofitError retrofitError = findRetrofitError(exception);

        if (retrofitError != null) {
            Response response = retrofitError.getResponse();

            if (response != null && response.getBody() != null) {
                try {
                    InputStream in = response.getBody().in();
                    try {
                        JsonNode body = JSON.readTree(in);
                        if (body != null) {
                            if (body.path("message").isTextual() && !isBlank(body.path("message").getTextValue())) {
                                return body.path("message").getTextValue();
                            }
                            if (body.path("error").isTextual() && !isBlank(body.path("error").getTextValue())) {
                                return body.path("error").getTextValue();
                            }
                        }
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    // Not a JSON body: fall back to the messages below.
                }
            }

            if (!isBlank(retrofitError.getMessage())) {
                return retrofitError.getMessage();
            }
        }

        if (exception != null && !isBlank(exception.getMessage())) {
            return exception.getMessage();
        }
        return GENERIC_ERROR_MESSAGE;
    }

    /**
     * The server's HTTP response behind a failed request, or null when none arrived (e.g. no
     * connection).
     */
    public static Response getHttpResponse(SpiceException exception) {
        RetrofitError retrofitError = findRetrofitError(exception);
        return retrofitError == null ? null : retrofitError.getResponse();
    }

    private static RetrofitError findRetrofitError(Throwable throwable) {
        while (throwable != null) {
            if (throwable instanceof RetrofitError) {
                return (RetrofitError) throwable;
            }
            if (throwable.getCause() == throwable) {
                return null;
            }
            throwable = throwable.getCause();
        }
        return null;
    }

    /**
     * Stores the choice (SYSTEM removes it, so it reads back as SYSTEM) and applies it to the given
     * activity, if any. The other activities pick it up in DKVActivity.onStart.
     */
    public static void changeLanguage(DKVActivity activity, DKVPreferences_ preferences, Language language) {
        Locale locale = language.getLocale();

        if (locale == null) {
            preferences.edit().language().remove().apply();
        } else {
            preferences.edit().language().put(locale.getLanguage()).apply();
        }

        if (activity != null) {
            activity.setLanguage((locale == null ? Locale.getDefault() : locale).getLanguage());
        }
    }

    /**
     * Lets the user pick a browser for the url; the title heads the chooser.
     */
    public static void openUrlInBrowser(Context context, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * App version, Android version, device and language, for the body of a support mail.
     */
    public static String compileDeviceInfo(Context context) {
        String version = "?";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // Keeps "?".
        }

        return "\n\n\n--\n"
                + "App: " + version + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Language: " + Locale.getDefault().getLanguage() + "\n";
    }

    /**
     * Samsung devices on Android 5.x, whose material DatePickerDialog misbehaves; callers give it a
     * Holo theme there.
     */
    public static boolean isBrokenSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Focuses the view and shows the soft keyboard for it. Posted, so it also works right after a
     * dialog holding the view is shown.
     */
    public static void openKeyboardFor(View view, Context context) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        view.requestFocus();
        view.post(() -> inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT));
    }

    public static void hideKeyboardFor(View view, Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * dp to pixels with the display's vertical (ydpi) or horizontal (xdpi) density.
     */
    public static int dpToPx(Context context, int dp, boolean vertical) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpi = vertical ? metrics.ydpi : metrics.xdpi;

        return Math.round(dp * dpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * The drawable's own bitmap, or the drawable drawn at its intrinsic size (1 x 1 when it has
     * none).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Upper-case hex of the SHA-256 of the UTF-8 text.
     */
    public static String toUpperCaseSHA256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHexString(digest.digest(text.getBytes(UTF_8))).toUpperCase(Locale.US);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two hex digits (either case) per byte.
     */
    public static byte[] fromHexString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * AES/CBC/PKCS5Padding of the UTF-8 message with the key (32 bytes: AES-256) and a fresh random
     * 16-byte IV. Returns {ciphertext, iv}; DKVSpiceService sends them as signature and nonce, and
     * the server, which derives the same key from the stored password, decrypts the message.
     */
    public static byte[][] encryptWithKey(byte[] key, String message) {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return new byte[][]{cipher.doFinal(message.getBytes(UTF_8)), iv};
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
