/*
 * Sends HTTP GET and POST requests and returns the response body. For HTTPS URLs each request gets
 * a fresh TLS context. It presents the client key from the given PKCS12 container and trusts
 * either the platform defaults or a PKCS12 trust store named by a system property. Plain HTTP URLs
 * ignore the container. Any status outside 200 to 299 becomes an IOException, and the connection
 * is disconnected after every response.
 */
package com.wellelia.paymentlibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Сервис для работы с сетью: HTTP(S) запросы с клиентским сертификатом из PKCS12 контейнера */
class PLNetworkService {
    static final String defaultContentType = "application/x-msgpack";

    /**
     * Timeouts in milliseconds: 15 seconds to connect and 60 seconds between reads.
     */
    private static final int connectTimeout = 15000;
    private static final int readTimeout = 60000;

    byte[] sendHTTPPOSTRequest(String url, byte[] body, String contentType, byte[] pkcs12Container,
                               String passphrase) throws Exception {
        HttpURLConnection connection = open(url, pkcs12Container, passphrase);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        // Sends a Content-Length equal to the body size and streams without buffering; writing a
        // different number of bytes fails the request.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return readResponse(connection);
    }

    byte[] sendHTTPGetRequest(String url, byte[] pkcs12Container, String passphrase) throws Exception {
        HttpURLConnection connection = open(url, pkcs12Container, passphrase);
        connection.setRequestMethod("GET");
        return readResponse(connection);
    }

    /**
     * Only an HttpsURLConnection gets the client-certificate socket factory, so the container and
     * trust store are read only for HTTPS URLs.
     */
    private HttpURLConnection open(String url, byte[] pkcs12Container, String passphrase) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(
                    createSSLContext(pkcs12Container, passphrase).getSocketFactory());
        }
        return connection;
    }

    /** Клиентский сертификат из контейнера; доверенные сертификаты - системные или из хранилища,
     *  заданного свойством paymentlibrary.trustStore */
    private SSLContext createSSLContext(byte[] pkcs12Container, String passphrase) throws Exception {
        // Stays null when no container is given, and SSLContext.init then falls back to its
        // default key managers.
        KeyManagerFactory keyManagerFactory = null;
        if (pkcs12Container != null) {
            // A null passphrase is tried as an empty password, both for loading the store and for
            // its keys.
            char[] password = passphrase == null ? new char[0] : passphrase.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(pkcs12Container), password);
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
        }

        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        String trustStorePath = System.getProperty("paymentlibrary.trustStore");
        KeyStore trustStore = null;
        if (trustStorePath != null) {
            trustStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(trustStorePath)) {
                // The trust store password is empty when paymentlibrary.trustStorePassword is
                // unset.
                trustStore.load(in, System.getProperty("paymentlibrary.trustStorePassword", "").toCharArray());
            }
        }
        // A null trust store makes the factory use the platform's default trusted certificates.
        trustManagerFactory.init(trustStore);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(),
                trustManagerFactory.getTrustManagers(), null);
        return context;
    }

    private byte[] readResponse(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            // Any status outside 2xx fails before the body is read; for example, a 404 becomes
            // IOException "HTTP 404".
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies until read returns -1 at the end of the body.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        }
        finally {
            // Runs on success and on failure, so each connection is released after its one
            // request.
            connection.disconnect();
        }
    }
}
