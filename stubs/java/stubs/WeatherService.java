/*
 * STAND-IN for the weather service, on 127.0.0.1: a small working replacement. It answers a query
 * "lat=..&lon=..&appid=.." with the current weather of the station nearest to those coordinates in
 * stubs/weather-stations.csv, in the service's JSON and units (temperature in kelvin, pressure in
 * hPa, wind in m/s). Point the app at it with the system property ab.weather.url.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherService {
    /** Starts the server on the stations file; returns the address the app appends its query to. */
    public static String start(Path stations) throws IOException {
        List<String> rows = Files.readAllLines(stations);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            byte[] reply;
            try {
                double lat = Double.parseDouble(query.get("lat"));
                double lon = Double.parseDouble(query.get("lon"));
                String[] best = null;
                double bestDistance = Double.MAX_VALUE;
                for (String row : rows.subList(1, rows.size())) {
                    String[] f = row.split(",");
                    double dLat = Math.toRadians(Double.parseDouble(f[2]) - lat);
                    double dLon = Math.toRadians(Double.parseDouble(f[3]) - lon) * Math.cos(Math.toRadians(lat));
                    double distance = dLat * dLat + dLon * dLon;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = f;
                    }
                }
                reply = String.format(Locale.US, "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"main\":\"%s\",\"icon\":\"%s\"}],"
                                + "\"main\":{\"temp\":%s,\"pressure\":%s,\"humidity\":%s},\"wind\":{\"speed\":%s,\"deg\":%s},"
                                + "\"sys\":{\"country\":\"%s\",\"sunrise\":%s,\"sunset\":%s},\"name\":\"%s\"}",
                        best[3], best[2], best[9], best[10], best[4], best[5], best[6], best[7], best[8], best[1], best[11], best[12], best[0])
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
            } catch (RuntimeException e) {
                reply = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(400, reply.length);
            }
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather?";
    }
}
