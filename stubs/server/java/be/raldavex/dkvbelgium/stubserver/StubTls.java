// Replacement of the insurer's REST server, which can't be had here: its TLS material. A self-signed
// RSA certificate for localhost and 127.0.0.1, made once per JVM with the JDK's keytool, and a trust
// store (the JDK's cacerts plus that certificate) so that this JVM (the app's OkHttp included), or
// another one, trusts it.
package be.raldavex.dkvbelgium.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import sun.misc.Unsafe;

final class StubTls {
    static final String PASSWORD = "stubserver";
    private static final String ALIAS = "stub-server";
    private static final String KEY_STORE_PROPERTY = "stubserver.keystore";

    private static SSLContext serverContext;
    private static SSLContext clientContext;
    private static X509TrustManager trustManager;
    private static Path trustStore;

    private StubTls() {
    }

    /**
     * Makes the key pair and certificate (once per JVM) and the trust store on the first call; later
     * calls reuse them, so a client that cached its trust (OkHttp keeps its default socket factory
     * in a static field) still trusts every server started in this JVM.
     */
    static synchronized void init() throws IOException, GeneralSecurityException {
        if (serverContext != null) {
            return;
        }
        Path dir = Files.createTempDirectory("stub-server-tls");
        // Every Robolectric sandbox loads this class anew; they all share the JVM's default trust,
        // so they share one key pair too, found again through this property.
        String existing = System.getProperty(KEY_STORE_PROPERTY);
        Path keyStoreFile = existing != null ? Paths.get(existing) : dir.resolve("server.p12");
        if (existing == null || !Files.exists(keyStoreFile)) {
            keyStoreFile = dir.resolve("server.p12");
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS,
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (process.waitFor() != 0) {
                    throw new IOException("keytool failed: " + output);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while waiting for keytool", e);
            }
            System.setProperty(KEY_STORE_PROPERTY, keyStoreFile.toString());
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        Certificate certificate = keyStore.getCertificate(ALIAS);

        // SunJSSE by name: under Robolectric another provider (Conscrypt) may come first.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagerFactory.init(keyStore, PASSWORD.toCharArray());
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(keyManagerFactory.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.exists(cacerts)) {
            KeyStore jdk = KeyStore.getInstance(cacerts.toFile(), "changeit".toCharArray());
            for (String alias : Collections.list(jdk.aliases())) {
                if (jdk.isCertificateEntry(alias)) {
                    trusted.setCertificateEntry(alias, jdk.getCertificate(alias));
                }
            }
        }
        trusted.setCertificateEntry(ALIAS, certificate);
        Path trustStoreFile = dir.resolve("truststore.p12");
        try (OutputStream out = Files.newOutputStream(trustStoreFile)) {
            trusted.store(out, PASSWORD.toCharArray());
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagerFactory.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, trustManagerFactory.getTrustManagers(), null);

        warmUp(server, client);

        serverContext = server;
        clientContext = client;
        trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        trustStore = trustStoreFile;
    }

    /**
     * SunJSSE builds its tables of signature schemes and named groups once per JVM, from the first
     * provider that serves EC parameters. Robolectric puts Conscrypt first, which can't build them
     * (ExceptionInInitializerError on the first handshake, for good). So one handshake of each
     * version is made here with Conscrypt set aside for the moment, and Conscrypt is put back.
     */
    private static void warmUp(SSLContext server, SSLContext client) throws IOException {
        Provider[] providers = Security.getProviders();
        int position = 0;
        Provider conscrypt = null;
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().equals("Conscrypt")) {
                conscrypt = providers[i];
                position = i + 1;
            }
        }
        if (conscrypt != null) {
            Security.removeProvider(conscrypt.getName());
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            for (String protocol : new String[] {"TLSv1.3", "TLSv1.2"}) {
                try (SSLServerSocket serverSocket = (SSLServerSocket) server.getServerSocketFactory()
                        .createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    Future<?> accepted = executor.submit(() -> {
                        try (SSLSocket socket = (SSLSocket) serverSocket.accept()) {
                            socket.startHandshake();
                        }
                        return null;
                    });
                    try (SSLSocket socket = (SSLSocket) client.getSocketFactory()
                            .createSocket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort())) {
                        socket.setEnabledProtocols(new String[] {protocol});
                        socket.startHandshake();
                    }
                    accepted.get();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted during the TLS warm-up", e);
        } catch (ExecutionException e) {
            throw new IOException("TLS warm-up failed", e.getCause());
        } finally {
            executor.shutdownNow();
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, position);
            }
        }
    }

    static SSLContext serverContext() throws IOException, GeneralSecurityException {
        init();
        return serverContext;
    }

    static SSLContext clientContext() throws IOException, GeneralSecurityException {
        init();
        return clientContext;
    }

    static Path trustStore() throws IOException, GeneralSecurityException {
        init();
        return trustStore;
    }

    /**
     * OkHttp 2.7.5 builds its own context with SSLContext.getInstance("TLS").init(null, null, null),
     * whose default trust managers read the javax.net.ssl.trustStore properties at that moment; those
     * are set here. The JVM's default context and HttpsURLConnection's default factory (used by the
     * image loader for picture URLs) are replaced too, in case they were made already.
     */
    static synchronized void trustInThisJvm() throws IOException, GeneralSecurityException {
        init();
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        try {
            Class.forName("com.squareup.okhttp.internal.Platform", true, StubTls.class.getClassLoader());
            OkHttpPlatform.install(trustManager);
        } catch (ClassNotFoundException e) {
            // No OkHttp 2 in this JVM.
        }
    }

    /**
     * OkHttp 2 checks certificate pins (the app sets some, for its own hosts) against the trust
     * roots of its socket factory, which it reads from fields of Android's SSL classes. Under
     * Robolectric it takes the JVM for Android, finds no such fields and fails every request with
     * a NullPointerException. install puts this plain platform in its place, which hands OkHttp
     * the trust set up here.
     */
    private static final class OkHttpPlatform extends com.squareup.okhttp.internal.Platform {
        private final X509TrustManager trustManager;

        private OkHttpPlatform(X509TrustManager trustManager) {
            this.trustManager = trustManager;
        }

        @Override
        public X509TrustManager trustManager(SSLSocketFactory sslSocketFactory) {
            return trustManager;
        }

        static void install(X509TrustManager trustManager) throws GeneralSecurityException {
            try {
                Field field = com.squareup.okhttp.internal.Platform.class.getDeclaredField("PLATFORM");
                Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
                unsafeField.setAccessible(true);
                Unsafe unsafe = (Unsafe) unsafeField.get(null);
                unsafe.putObjectVolatile(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), new OkHttpPlatform(trustManager));
            } catch (ReflectiveOperationException e) {
                throw new GeneralSecurityException("unable to give OkHttp this trust", e);
            }
        }
    }
}
