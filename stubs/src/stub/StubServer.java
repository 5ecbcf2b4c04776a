/*
 * Stand-in for the servers that the library talks to and that these machines lack, on this
 * machine only, at the addresses that stubs/hosts gives their names:
 * - the dial server, https://tac.example:8443/idcSdkDialServer/idc/getDial, TLS with stubs/tac.p12
 *   (the JVM's trust store): answers status 1 with the data of a task file, {"intervalTime": s,
 *   "dialTaskList": [...]}, read at each request; a request without requester or probeId gets
 *   status 0;
 * - Kafka's REST interface, POST /topics/{topic} on port 8080: keeps each record with its offset
 *   and prints it;
 * - the address-echo service, GET /ip on port 8080 of ipv4.tac.example and ipv6.tac.example:
 *   the caller's address and port as the server sees them;
 * - a website page, GET /page on port 8080.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** Bodies of the dial requests, in order. */
    public final List<String> dialRequests = new CopyOnWriteArrayList<>();

    private final Map<String, List<JSONObject>> topics = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File taskFile;

    private StubServer(File taskFile) {
        this.taskFile = taskFile;
    }

    public static StubServer start(File taskFile) throws Exception {
        StubServer stub = new StubServer(taskFile);

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer dial = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("tac.example"), 8443), 0);
        dial.setHttpsConfigurator(new HttpsConfigurator(ssl));
        dial.createContext("/idcSdkDialServer/idc/getDial", handler(stub::dial));
        stub.serve(dial);

        for (String host : new String[]{"ipv4.tac.example", "ipv6.tac.example"}) {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 8080), 0);
            http.createContext("/ip", handler(stub::echo));
            http.createContext("/topics/", handler(stub::kafka));
            http.createContext("/page", exchange -> reply(exchange, 200, "text/html",
                    "<html><head><title>Stand-in page</title></head><body><p>A page to load.</p></body></html>"));
            stub.serve(http);
        }
        return stub;
    }

    /** The records that reached a topic, by offset. */
    public List<JSONObject> records(String topic) {
        return topics.getOrDefault(topic, new ArrayList<>());
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpServer server) {
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    private void dial(HttpExchange exchange) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        dialRequests.add(body);
        System.out.println("dial request: " + body);
        JSONObject request = new JSONObject(body);
        String answer = request.has("requester") && request.has("probeId")
                ? "{\"status\":1,\"data\":" + new String(Files.readAllBytes(taskFile.toPath()), StandardCharsets.UTF_8) + "}"
                : "{\"status\":0,\"msg\":\"requester and probeId are required\"}";
        reply(exchange, 200, "application/json;charset=UTF-8", answer);
    }

    private void echo(HttpExchange exchange) throws Exception {
        InetSocketAddress caller = exchange.getRemoteAddress();
        reply(exchange, 200, "application/json", new JSONObject()
                .put("ip", caller.getAddress().getHostAddress()).put("port", caller.getPort()).toString());
    }

    private void kafka(HttpExchange exchange) throws Exception {
        // This context accepts any method. Kafka's REST Proxy produces only on POST
        // /topics/{topic} and answers GET there with topic metadata.
        if (!"application/vnd.kafka.json.v2+json".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            reply(exchange, 415, "application/json", "{\"error_code\":415,\"message\":\"unsupported media type\"}");
            return;
        }
        String topic = exchange.getRequestURI().getPath().substring("/topics/".length());
        JSONArray records = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("records");
        List<JSONObject> kept = topics.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
        JSONArray offsets = new JSONArray();
        synchronized (kept) {
            for (int i = 0; i < records.length(); i++) {
                JSONObject value = records.getJSONObject(i).getJSONObject("value");
                System.out.println("kafka " + topic + " offset " + kept.size() + ": " + value);
                // Keys and partitions in the records are ignored here. Offsets count from 0 per
                // topic for each started server and are always reported on partition 0, whereas
                // the REST Proxy reports the partition the record was written to.
                offsets.put(new JSONObject().put("partition", 0).put("offset", kept.size()));
                kept.add(value);
            }
        }
        reply(exchange, 200, "application/vnd.kafka.v2+json", new JSONObject().put("offsets", offsets).toString());
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** A request that can't be read is answered 400. */
    private static HttpHandler handler(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 400, "text/plain", String.valueOf(e));
            }
        };
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
