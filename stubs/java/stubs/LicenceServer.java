/*
 * STAND-IN for the licence server, on 127.0.0.1: it always refuses (HTTP 403), so the level stays
 * what the rangefinder gave. Point the app at it with the system property ab.licensing.url.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenceServer {
    /** How many checks it has refused. */
    public static volatile int refused = 0;

    /** Starts the server; returns the address the app appends the device id to. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            refused++;
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/RemoteGetCurrentLicenseKeyAndLevel.php?deviceID=";
    }
}
