/*
 * Stand-in for the update server http://upgrade-server.example (fixed in CheckUpgradeService):
 * a small working replacement on the JDK's HTTP server, on 127.0.0.1 port 80 (stubs/hosts, given
 * to the JVM as -Djdk.net.hosts.file, points the host name here). It serves the first *.zip
 * package of the folder it is given: the update query answers an <image> element computed from
 * that file and the server's upgrade type (1 ask, 2 mandatory); the download URL serves its bytes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class UpdateServer implements AutoCloseable {
    public static final String HOST = "upgrade-server.example";
    private static final String QUERY_PATH = "/update/updateAction.do";
    private static final String DOWNLOAD_PATH = "/download/";

    private final File folder;
    private final int upgradeType;
    private final HttpServer server;

    public UpdateServer(File folder, int upgradeType) throws IOException {
        this.folder = folder;
        this.upgradeType = upgradeType;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private File currentPackage() {
        File[] zips = folder.listFiles((dir, name) -> name.endsWith("zip"));
        if (zips == null || zips.length == 0) {
            return null;
        }
        Arrays.sort(zips);
        return zips[0];
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        File pkg = currentPackage();
        if ("GET".equals(exchange.getRequestMethod()) && QUERY_PATH.equals(path)
                && query != null && query.startsWith("method=mstarUpdate&")) {
            send(exchange, 200, updateInfo(pkg).getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(exchange.getRequestMethod()) && pkg != null
                && path.equals(DOWNLOAD_PATH + pkg.getName())) {
            send(exchange, 200, Files.readAllBytes(pkg.toPath()));
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // The client reads each attribute up to the next space and appends "zip" to the name.
    private String updateInfo(File pkg) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n");
        if (pkg != null) {
            String name = pkg.getName();
            xml.append("<image download_url=http://").append(HOST).append(DOWNLOAD_PATH).append(name)
                    .append(" name=").append(name, 0, name.length() - "zip".length())
                    .append(" size_kilobytes=").append((pkg.length() + 1023) / 1024).append(" />\n")
                    .append("<UpgradeType>").append(upgradeType).append("</UpgradeType>\n");
        }
        return xml.append("</update>\n").toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
