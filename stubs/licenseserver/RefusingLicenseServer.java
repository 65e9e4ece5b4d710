/*
 * Stand-in for the licence server, which can't be had here: a small HTTPS server on localhost
 * that answers every request to /auth with {"authorized":false}, and keeps the query of the last
 * request so that a test can read what was reported. Its certificate for localhost is
 * stubs/localhost.p12 (password "changeit"), which the test JVM trusts.
 */
package licenseserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RefusingLicenseServer {
    private static final byte[] REFUSAL = "{\"authorized\":false}".getBytes(StandardCharsets.UTF_8);

    private final HttpsServer server;
    private volatile String lastQuery;

    public RefusingLicenseServer(int port, String keyStorePath, String password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/auth", exchange -> {
            lastQuery = exchange.getRequestURI().getRawQuery();
            exchange.sendResponseHeaders(200, REFUSAL.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REFUSAL);
            }
        });
        server.start();
    }

    public String getLastQuery() {
        return lastQuery;
    }

    public void stop() {
        server.stop(0);
    }
}
