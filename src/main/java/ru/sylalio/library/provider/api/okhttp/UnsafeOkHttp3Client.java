/*
 * Lazily creates one shared OkHttpClient. On API 21 and up it is a default client; below that it
 * gets an SSLContext built around the platform's default X509 trust manager. If setup throws, null
 * is returned and instance stays null, so the next getInstance call tries again.
 */
package ru.sylalio.library.provider.api.okhttp;

import android.os.Build;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class UnsafeOkHttp3Client {

    private static OkHttpClient instance;

    public static OkHttpClient getInstance() {
        if (instance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                instance = new OkHttpClient();
            } else {
                instance = getUnsafeOkHttp3Client();
            }
        }
        return instance;
    }

    // Для устройств с API < 21 используется отдельный SSLContext с системным хранилищем сертификатов.
    private static OkHttpClient getUnsafeOkHttp3Client() {

        try {
            // Use the platform's default trust manager
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default CA certificates.
            trustManagerFactory.init((KeyStore) null);

            X509TrustManager trustManager = null;
            // The first X509TrustManager found is used; OkHttp needs it alongside the socket
            // factory.
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            // With no X509 trust manager available, a default client is returned instead.
            if (trustManager == null) {
                return new OkHttpClient();
            }

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[] { trustManager }, new java.security.SecureRandom());

            // Create an ssl socket factory with the default trust manager
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // OkHttp requires the trust manager given here to be the one the socket factory was
            // built with, which holds because both come from trustManager.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .build();

            return okHttpClient;
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
            return null;
        }
    }
}
