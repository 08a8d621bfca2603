/*
 * STAND-IN for the app's mail endpoint, on 127.0.0.1: a small working replacement. It takes the
 * form post (email, subject, body) and delivers the message as a file into a mailbox folder per
 * address; a post with no address is refused (HTTP 400). Point the app at it with the system
 * property ab.mail.url.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class MailServer {
    /** Starts the server delivering into mailboxes/ADDRESS/; returns its address. */
    public static String start(Path mailboxes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mail.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String address = form.getOrDefault("email", "").trim();
            byte[] reply;
            if (address.isEmpty()) {
                reply = "no address".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(400, reply.length);
            } else {
                Path box = Files.createDirectories(mailboxes.resolve(address));
                Path message = box.resolve(System.currentTimeMillis() + "-" + box.toFile().list().length + ".eml");
                Files.writeString(message, "To: " + address + "\nSubject: " + form.get("subject") + "\n\n" + form.get("body"));
                reply = "sent".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
            }
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mail.php";
    }
}
