// Stand-in for the activation server, which can't be reached here. It stands in for a licence server,
// so it always refuses: every check is answered {"status":"pending"} and no code is ever activated.
// Run: java stubs/ActivationServer.java [port]; it prints each code it is asked about.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class ActivationServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/check_activation.php", exchange -> {
            System.out.println(exchange.getRequestURI().getQuery());
            byte[] body = "{\"status\":\"pending\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
