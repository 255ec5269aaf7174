/*
 * Stand-in for the game's web servers (the hosts that the code names, such as
 * www.cardgame.example): a plain HTTP server on this machine's loopback, port 80, that answers
 * every request with 200 "OK" and keeps each request as host and URI. The hosts file given to the
 * JVM (-Djdk.net.hosts.file=src/test/resources/hosts) points those names at it.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
    /** Each request received, as host and URI, for example "www.cardgame.example/main/a.php?x=1". */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<String>();
    private static HttpServer sServer;

    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                REQUESTS.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
                byte[] body = "OK".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        sServer.start();
    }
}
