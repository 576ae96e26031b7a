// Stand-in support: the HTTPS server the server stand-ins run on; see the class comment.
package nelkano.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in support, not part of the app: starts an HTTPS server on a loopback address of this
 * machine with the stand-ins' self-signed key (stubs/tls/stubs-server.p12, named by the system
 * property nelkano.stubs.keystore). The host names the app calls reach these addresses through
 * stubs/hosts (-Djdk.net.hosts.file), and the run trusts the key (-Djavax.net.ssl.trustStore).
 */
public final class StubHttpsServer {
    private static final char[] PASSWORD = "nelkano-stubs".toCharArray();

    private StubHttpsServer() {
    }

    /** Starts a server on address:port with the handler at "/"; the caller stops it. */
    public static HttpsServer start(String address, int port, HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-https-" + address);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    static SSLContext serverContext() throws IOException {
        String path = System.getProperty("nelkano.stubs.keystore", "stubs/tls/stubs-server.p12");
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("stand-in TLS key could not be loaded from " + path, error);
        }
    }
}
