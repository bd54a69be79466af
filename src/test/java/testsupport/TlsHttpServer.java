package testsupport;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server on 127.0.0.1, port 0, with a certificate made for it by keytool; while it runs,
 * HttpsURLConnection trusts that certificate, for code that casts its connection to HTTPS.
 */
public final class TlsHttpServer {
    /**
     * The one password used both for the store and for the key.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Built on first use by sslContext and shared by every instance.
     */
    private static SSLContext context;

    public final HttpsServer server;
    public final String base;
    /**
     * Read during field initialization, before the constructor replaces the default.
     */
    private final SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();

    public TlsHttpServer() throws Exception {
        SSLContext ssl = sslContext();
        // Port 0 binds a free port, read back for base.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        // Swapped only after the server has started.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
        // Puts back the factory captured at construction; stopping instances in a different order
        // than they started can leave another instance's factory in place.
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
    }

    /**
     * Synchronized, so concurrent first calls generate the key pair only once.
     */
    private static synchronized SSLContext sslContext() throws Exception {
        if (context == null) {
            File file = File.createTempFile("localhost", ".p12");
            // The empty file is removed so keytool creates a new store at that path rather than
            // reading an empty one.
            file.delete();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .inheritIO().start();
            // A nonzero exit status ends setup with an exception, and the context stays null.
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) { store.load(in, PASSWORD); }
            // The file is no longer needed once the store has been read into memory.
            file.delete();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same store serves as the trust store, so the self-signed certificate is trusted
            // by clients using this context.
            trust.init(store);
            context = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use the default source.
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        }
        return context;
    }
}
