/*
 * Runs this package's Retrofit calls inside a RoboSpice service, over an OkHttp client with
 * certificate pins, restricted TLS and timeouts, and a Gson converter that reads and writes dates
 * as UTC text. The service is also that client's interceptor, so each request passes through
 * intercept. There it gets a language header and, for a stored user whose registration is
 * confirmed, a signed Authorization header.
 */
package be.raldavex.dkvbelgium.service;

import be.raldavex.dkvbelgium.DKVApplication;
import be.raldavex.dkvbelgium.DKVPreferences_;
import be.raldavex.dkvbelgium.DKVUser;
import be.raldavex.dkvbelgium.Language;
import be.raldavex.dkvbelgium.UserManager;
import be.raldavex.dkvbelgium.UserManager_;
import be.raldavex.dkvbelgium.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;
import com.squareup.okhttp.CertificatePinner;
import com.squareup.okhttp.CipherSuite;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.TlsVersion;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class DKVSpiceService extends RetrofitGsonSpiceService implements Interceptor {
    /**
     * Both are built when the class loads, from the application singleton's context, so that
     * singleton must exist first; intercept reads them on every request.
     */
    private static final UserManager userManager = UserManager_.getInstance_(DKVApplication.getInstance().getApplicationContext());
    private static final DKVPreferences_ preferences = new DKVPreferences_(DKVApplication.getInstance().getApplicationContext());

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder() {
        // A connection to a listed host succeeds only if its certificate chain matches one of that
        // host's pins; the second host lists three, and any one of them is enough.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("staging.insurer.example", "sha1/Sf74s1DMjFE+4/YrfzPEd52AloU=")
                .add("app.insurer.example", "sha1/2sR31fXofloIaAXZP08IAVgJlIY=")
                .add("app.insurer.example", "sha1/KgUr8C6/TKzMLqol90V2ilhvkrI=")
                .add("app.insurer.example", "sha1/A3oTCx2bFvwm+0QOoJzIhJt0dhU=")
                .build();

        // Allows only TLS 1.2 with three AES-128-GCM suites; as the client's only spec, a server
        // that cannot offer these fails the handshake.
        ConnectionSpec connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256).build();

        OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
        okHttpClient.interceptors().add(this);
        okHttpClient.setConnectionSpecs(Collections.singletonList(connectionSpec));
        okHttpClient.setCertificatePinner(certificatePinner);

        // Timestamps are in UTC, as their trailing Z says, whatever the device's time zone.
        final DateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date date) throws IOException {
                // SimpleDateFormat holds mutable state and this instance is shared, so each format
                // and parse locks it.
                synchronized (utcDateFormat) {
                    out.value(utcDateFormat.format(date));
                }
            }

            @Override
            public Date read(JsonReader in) throws IOException {
                try {
                    synchronized (utcDateFormat) {
                        return utcDateFormat.parse(in.nextString());
                    }
                } catch (ParseException e) {
                    // A malformed date surfaces as Gson's syntax error; nullSafe below maps JSON
                    // null to a null Date and back without calling this adapter.
                    throw new JsonSyntaxException(e);
                }
            }
        }.nullSafe()).create();

        // Keeps the parent builder's other settings but swaps in this Gson, encoding bodies as
        // UTF-8, and the configured OkHttp client.
        return super.createRestAdapterBuilder().setConverter(new GsonConverter(gson, "UTF-8")).setClient(new OkClient(okHttpClient));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request.Builder builder = chain.request().newBuilder();

        final Locale locale = Language.fromLanguage(preferences.language().get()).getLocale();

        // Only the language code goes out, e.g. fr for a fr_BE locale; when the stored language
        // has no locale, the device default's code is used.
        builder.addHeader("Accept-Language", (locale == null ? Locale.getDefault() : locale).getLanguage());

        final DKVUser user = userManager.get();

        if (user != null && !user.isPendingRegistrationConfirmation()) {
            // The key is the password digest from Utils turned from hex into bytes, and the
            // message is the user id, a colon and the current milliseconds, such as 42:1234567;
            // the two arrays returned become the signature and the nonce.
            byte[][] encrypted = Utils.encryptWithKey(Utils.fromHexString(Utils.toUpperCaseSHA256(user.getPassword())), user.getId() + ":" + System.currentTimeMillis());

            builder.addHeader("Authorization", String.format("BJS1-HMAC-SHA256 id=%s, signature=%s, nonce=%s", user.getId(), Utils.toHexString(encrypted[0]), Utils.toHexString(encrypted[1])));
        }

        return chain.proceed(builder.build());
    }

    @Override
    protected String getServerUrl() {
        // The system property named here, when set, replaces the built-in base URL.
        return System.getProperty("dkv.server.url", "https://app.insurer.example");
    }
}
