// Stand-in for the update server that MainActivity downloads the APK from
// (http://updates.example:9393/app_apk; stubs/hosts points that host at this machine).
// Run: java stubs/UpdateServer.java <port> <apk file>
// Serves the file's bytes at GET /app_apk, answers 404 while the file doesn't exist, and prints each
// request with the clientKey header it came with.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/app_apk", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " clientKey=" + exchange.getRequestHeaders().getFirst("clientKey"));
            if (!exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!Files.exists(apk)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(apk);
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + apk + " at http://localhost:" + args[0] + "/app_apk");
    }
}
