/*
 * Stand-in, on a loopback port, for two servers that can't be reached here:
 * - the Open-Meteo forecast service: /v1/forecast?latitude=..&longitude=.. answers
 *   {"current":{"temperature_2m":..}} with the reading in stubs/server/readings.csv nearest to that point;
 * - the house ad server ads.example: /house/NAME serves stubs/server/house/NAME, or 404 once withheld.
 * start() points the JVM's http proxy (http.proxyHost, http.proxyPort) at it, so the app's own URLs
 * reach it unchanged; stop() clears that setting.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class StubServer {
    private static final Path DIR = Paths.get("stubs", "server");
    private final HttpServer server;
    private final Set<String> withheld = new HashSet<>();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/forecast", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            double latitude = parameter(query, "latitude");
            double longitude = parameter(query, "longitude");
            String nearest = null;
            double best = Double.MAX_VALUE;
            for (String line : Files.readAllLines(DIR.resolve("readings.csv"))) {
                String[] fields = line.split(",");
                if (line.startsWith("#") || fields.length < 3) {
                    continue;
                }
                double distance = Math.pow(Double.parseDouble(fields[0]) - latitude, 2)
                        + Math.pow(Double.parseDouble(fields[1]) - longitude, 2);
                if (distance < best) {
                    best = distance;
                    nearest = fields[2].trim();
                }
            }
            send(exchange, 200, ("{\"latitude\":" + latitude + ",\"longitude\":" + longitude
                    + ",\"current\":{\"temperature_2m\":" + nearest + "}}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/house/", exchange -> {
            Path file = DIR.resolve("house").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            if (Files.isRegularFile(file) && !withheld.contains(file.getFileName().toString())) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
    }

    public static StubServer start() throws IOException {
        StubServer stub = new StubServer();
        stub.server.start();
        System.setProperty("http.proxyHost", stub.server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
        return stub;
    }

    /** Answers 404 for /house/NAME from now on, as a server that lost that file would. */
    public void withhold(String name) {
        withheld.add(name);
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static double parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return Double.parseDouble(pair.substring(name.length() + 1));
            }
        }
        throw new IllegalArgumentException("no " + name);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
