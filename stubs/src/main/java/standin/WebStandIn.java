// Stand-in for the remote web servers the plugin talks to: HTTPS on 127.0.0.1:443. A GET of
// https://HOST/PATH answers the file FOLDER/HOST/PATH (404 if absent); a POST's body is printed and kept.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class WebStandIn {

    final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpsServer server;
    private final File folder;

    /** The key store is the trust store the JVM was given (javax.net.ssl.trustStore). */
    public WebStandIn(File folder) throws Exception {
        this.folder = folder;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::answer);
        server.start();
    }

    private void answer(HttpExchange ex) throws java.io.IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "").toLowerCase();
        byte[] body;
        int status = 200;
        // Any method other than POST is served as a GET, and every POST, whatever its path, is
        // answered with 200 and an empty body.
        if (ex.getRequestMethod().equals("POST")) {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST https://" + host + ex.getRequestURI() + " " + text);
            posts.add(text);
            body = new byte[0];
        } else {
            File f = new File(new File(folder, host), ex.getRequestURI().getPath());
            if (f.isFile()) {
                body = Files.readAllBytes(f.toPath());
            } else {
                status = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
