/*
 * Owns a single OkHttp client, built lazily from a shared builder with a 30 second connect timeout
 * and the HostSettings interceptor. Changes go through getBuilder, which drops the built client so
 * that the next newCall rebuilds it with the new settings; both methods are synchronized on the
 * instance. setCertificates uses that path to install a TLS socket factory made from the given
 * certificates.
 */
package com.zendevan.library1.network;

import com.landefen.app.library.http.HostSettings;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The user center's one OkHttp client; the hosts it names are reached through HostSettings. */
public class OKHttpClientManager {
    private static final OKHttpClientManager INSTANCE = new OKHttpClientManager();
    private final OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(HostSettings.interceptor());
    private OkHttpClient client;
    private Call call;

    public static OKHttpClientManager getInstance() {
        return INSTANCE;
    }

    /** The builder of the client; the client is built again after the caller changed it. */
    public synchronized OkHttpClient.Builder getBuilder() {
        // Clearing the client here rather than in newCall means a builder change made after this
        // call takes effect on the next request; calls already made keep the old client.
        client = null;
        return builder;
    }

    public synchronized Call newCall(Request request) {
        // Built on first use, and again after every getBuilder call.
        if (client == null) {
            client = builder.build();
        }
        // Remembered for getCall; with several requests in flight, only the latest is kept.
        call = client.newCall(request);
        return call;
    }

    /** The call made last. */
    public Call getCall() {
        return call;
    }

    /** Trusts only the given certificates; with a BKS key store, also presents its key. */
    public void setCertificates(InputStream[] x509Files, InputStream bksFile, String password) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading null yields an empty store, so the given certificates are the only entries.
            trustStore.load(null);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // A null array adds nothing. Each stream is closed once its certificate is read, and
            // the aliases run cert0, cert1 and so on.
            for (int i = 0; x509Files != null && i < x509Files.length; i++) {
                trustStore.setCertificateEntry("cert" + i, factory.generateCertificate(x509Files[i]));
                x509Files[i].close();
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trustStore);
            KeyManagerFactory keys = null;
            if (bksFile != null) {
                KeyStore keyStore = KeyStore.getInstance("BKS");
                // A null password loads the key store and initialises its keys without one.
                char[] secret = password == null ? null : password.toCharArray();
                keyStore.load(bksFile, secret);
                keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(keyStore, secret);
            }
            SSLContext context = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = trust.getTrustManagers();
            // With no BKS file the key managers are null, so the context falls back to its default
            // key handling.
            context.init(keys == null ? null : keys.getKeyManagers(), trustManagers, null);
            // OkHttp needs the X509TrustManager alongside the socket factory, so the first trust
            // manager is cast to it. Going through getBuilder drops the built client, so the next
            // call uses the new TLS setup.
            getBuilder().sslSocketFactory(context.getSocketFactory(), (X509TrustManager) trustManagers[0]);
        } catch (Exception e) {
            // Any failure, from an unreadable certificate to a wrong password, surfaces as this
            // one unchecked exception with the cause attached.
            throw new IllegalArgumentException("certificates not usable", e);
        }
    }
}
