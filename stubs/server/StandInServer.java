/*
 * Stand-in for the servers the app names, all on this machine (the host JVM's hosts file points
 * the names here): the speed test server on https port 3000 (bucket list at /static/bucket.json,
 * the OSS STS token at /), and on http port 80 the OSS buckets: HEAD on each endpoint, the download
 * file at each link (bytes generated here, sent at a steady pace), and PutObject uploads, whose
 * bytes it counts and prints. Unknown paths get 404.
 *
 * Run: java stubs/server/StandInServer.java [httpPort] [httpsPort] [empty|down]; it prints "ready"
 * once serving. With "empty", the bucket list is empty; with "down", it holds only the down bucket.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final String OSS_HOST = "oss-cn-hangzhou.aliyuncs.com";
    /** Served in pieces of CHUNK bytes, one every PACE_MS, so a download lasts about a second. */
    static final int FILE_SIZE = 2 * 1024 * 1024, CHUNK = 64 * 1024, PACE_MS = 25;

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 3000;
        String dir = System.getProperty("user.dir") + "/stubs/server/";

        // nothing listens on port 1, so the down bucket's HEAD fails; the far one answers late
        String down = bucket("speedtest-down", "speedtest-down." + OSS_HOST + ":1");
        String mode = args.length > 2 ? args[2] : "";
        String bucketList = "{\"buckets\":[" + (mode.equals("empty") ? "" : mode.equals("down") ? down
                : down + "," + bucket("speedtest-far", "speedtest-far." + OSS_HOST)
                + "," + bucket("speedtest-near", "speedtest-near." + OSS_HOST)) + "]}";
        String token = "{\"StatusCode\":200,\"AccessKeyId\":\"STS.standin\",\"AccessKeySecret\":\"standin-secret\","
                + "\"SecurityToken\":\"standin-token\",\"Expiration\":\"2099-01-01T00:00:00Z\"}";

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer speedtest = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 16);
        speedtest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        speedtest.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/static/bucket.json")) {
                send(exchange, 200, bucketList);
            } else if (path.equals("/")) {
                send(exchange, 200, token);
            } else {
                send(exchange, 404, "not found");
            }
        });

        HttpServer oss = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 16);
        oss.createContext("/", StandInServer::bucketRequest);

        // each exchange on its own thread, so a late HEAD or a paced download holds up no other request
        speedtest.setExecutor(Executors.newCachedThreadPool());
        oss.setExecutor(Executors.newCachedThreadPool());
        speedtest.start();
        oss.start();
        System.out.println("ready");
    }

    static String bucket(String name, String endpoint) {
        return "{\"endpoint\":\"" + endpoint + "\",\"name\":\"" + name + "\",\"link\":\"http://" + name + "."
                + OSS_HOST + "/speedtest.bin\"}";
    }

    static void bucketRequest(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        // Any host and path gets 200 with no headers, whereas OSS answers HEAD on a missing object
        // with 404.
        if (method.equals("HEAD")) {
            if (host.startsWith("speedtest-far.")) {
                sleep(800);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else if (method.equals("GET") && path.equals("/speedtest.bin")) {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, FILE_SIZE);
            // OSS sends the stored object; here every byte is the same generated value, and the
            // pace is set by PACE_MS rather than the network.
            byte[] chunk = new byte[CHUNK];
            Arrays.fill(chunk, (byte) 0x5a);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < FILE_SIZE; sent += CHUNK) {
                    out.write(chunk);
                    out.flush();
                    sleep(PACE_MS);
                }
            } catch (IOException e) {
                // the app cancelled the download
            }
        } else if (method.equals("PUT")) {
            long received = 0;
            byte[] buffer = new byte[64 * 1024];
            // The body is only counted. It is not stored or checked against a request signature as
            // OSS does, and a later GET never returns it.
            try (InputStream in = exchange.getRequestBody()) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    received += n;
                }
            }
            System.out.println("PUT " + host.split(":")[0] + path + " " + received);
            // OSS gives the content's MD5 as the ETag; here the ETag is built from the byte count.
            exchange.getResponseHeaders().set("ETag", "\"standin-" + received + "\"");
            exchange.getResponseHeaders().set("x-oss-request-id", "standin");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else {
            send(exchange, 404, "not found");
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
