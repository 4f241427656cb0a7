/*
 * Starts an HTTPS server on the loopback address that answers every request with a 302 to a given
 * location, and returns its port. The key pair is made once with the JDK's keytool into a PKCS12
 * file under target and reused while that file exists. The server's TLS context uses that key
 * pair. The JVM-wide defaults for HttpsURLConnection are then replaced so that client code in the
 * same process can connect to it.
 */
package com.valtedor.tv.siaran;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A one-answer HTTPS server on 127.0.0.1 that redirects every request, with a self-signed
 * certificate that keytool makes and the JVM is told to trust.
 */
final class TlsRedirect {
    private TlsRedirect() {}

    /** Returns the port. */
    static int start(String location) throws Exception {
        // Reused across runs; keytool is only run when the file is missing.
        File store = new File("target/tls-test.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "test", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            // A non-zero keytool exit stops the start, since without the key store the server has
            // no certificate.
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext serverTls = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents its own certificate and does not check
        // one from the client.
        serverTls.init(keyManagers.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, which start returns.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Location", location);
            // A length of -1 sends the 302 with no body, so the client gets only the Location
            // header.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();

        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        return server.getAddress().getPort();
    }
}
