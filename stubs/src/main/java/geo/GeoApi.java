// Stand-in for the web API that Gamedefender asks about an address (see README).
package geo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GeoApi {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }

    // GET /list: the lookup address; GET /ip/<address>: wh, country and y/n (proxy), or err
    public static HttpServer start(int port, Path table) throws IOException {
        List<String> rows = Files.readAllLines(table);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String lookup = "http://127.0.0.1:" + server.getAddress().getPort() + "/ip/";
        server.createContext("/list", exchange -> reply(exchange, lookup));
        server.createContext("/ip/", exchange -> reply(exchange, answer(rows, exchange.getRequestURI().getPath().substring(4))));
        server.start();
        return server;
    }

    private static String answer(List<String> rows, String address) {
        try {
            long ip = toLong(address);
            for (String row : rows) {
                String[] range = row.split("[/,]", -1);
                int shift = 32 - Integer.parseInt(range[1]);
                if (ip >> shift == toLong(range[0]) >> shift) {
                    return range[2] + range[3];
                }
            }
        } catch (NumberFormatException e) {
            // not an IPv4 address
        }
        return "err";
    }

    private static long toLong(String address) {
        long ip = 0;
        for (String part : address.split("\\.")) {
            ip = ip << 8 | Integer.parseInt(part);
        }
        return ip;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }
}
