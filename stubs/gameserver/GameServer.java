/*
 * Stand-in for the game's web servers (the hosts that the code names, such as
 * www.cardgame.example): an HTTP server on this machine's loopback, port 80, and an HTTPS server
 * on port 443, that answer every request with 200 "OK" and keep each request as scheme, host and
 * URI. The hosts file given to the JVM (-Djdk.net.hosts.file=src/test/resources/hosts) points
 * those names at them. The HTTPS server's key store (-Djavax.net.ssl.keyStore) holds the
 * certificate that the build makes for those names; the JVM's trust store is the same file.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
    /** Each request received, for example "https://www.cardgame.example/main/a.php?x=1". */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<String>();
    private static HttpServer sServer;

    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (sServer != null) {
            return;
        }
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String scheme = exchange instanceof HttpsExchange ? "https://" : "http://";
                REQUESTS.add(scheme + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
                byte[] body = "OK".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        };
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(context));
        secure.createContext("/", handler);
        secure.start();
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        sServer.createContext("/", handler);
        sServer.start();
    }
}
