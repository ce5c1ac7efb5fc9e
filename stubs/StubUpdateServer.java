/*
 * Stand-in update server on this machine (the real one can't be had here). It offers one release,
 * given on its command line: GET /latest.json answers {"versionCode", "versionName", "apkUrl"} and
 * GET /plucker.apk serves the APK file. Ctrl-C stops it.
 *
 *   java stubs/StubUpdateServer.java PORT VERSION_CODE VERSION_NAME APK_FILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class StubUpdateServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int versionCode = Integer.parseInt(args[1]);
        String versionName = args[2];
        Path apk = Path.of(args[3]);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/latest.json", ex -> {
            String apkUrl = "http://" + ex.getRequestHeaders().getFirst("Host") + "/plucker.apk";
            send(ex, "application/json", String.format("{\"versionCode\":%d,\"versionName\":\"%s\",\"apkUrl\":\"%s\"}",
                    versionCode, versionName, apkUrl).getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/plucker.apk", ex -> send(ex, "application/vnd.android.package-archive", Files.readAllBytes(apk)));
        http.start();
        System.out.println("Stand-in update server on port " + port + " offering " + versionName + " (" + versionCode + ")");
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
