// Test stand-in base: a small https server on 127.0.0.1 with a self-signed certificate, recording every
// request. HitCollector and AdServer build on it; it is not part of the library.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public abstract class StubHttpsServer {

    private static final String KEYSTORE_PROPERTY = "stubserver.keystore";
    private static final char[] PASSWORD = "stubpass".toCharArray();

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        /** Query exactly as sent, still encoded; null when there is none. */
        public final String rawQuery;
        /** Decoded query parameters; a repeated name keeps its first value (see {@link #params}). */
        public final Map<String, String> query = new LinkedHashMap<>();
        /** Header names are case-insensitive. */
        public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final List<String[]> pairs = new ArrayList<>();

        Request(HttpExchange exchange) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String part : rawQuery.split("&")) {
                    int eq = part.indexOf('=');
                    String name = decode(eq < 0 ? part : part.substring(0, eq));
                    String value = eq < 0 ? "" : decode(part.substring(eq + 1));
                    pairs.add(new String[]{name, value});
                    query.putIfAbsent(name, value);
                }
            }
            headers.putAll(exchange.getRequestHeaders());
        }

        /** First value of a header, or null. */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** Every value of a query parameter, in order (batched hits repeat names). */
        public List<String> params(String name) {
            List<String> values = new ArrayList<>();
            for (String[] pair : pairs) {
                if (pair[0].equals(name)) {
                    values.add(pair[1]);
                }
            }
            return values;
        }

        @Override
        public String toString() {
            return method + " " + path + (rawQuery == null ? "" : "?" + rawQuery);
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    private final List<Request> requests = new ArrayList<>();
    private final HttpsServer server;
    private final ExecutorService executor;
    private int failNextStatus;

    protected StubHttpsServer() throws IOException {
        this(0);
    }

    /** On this port of 127.0.0.1; 0 takes an ephemeral one. */
    protected StubHttpsServer(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot set up TLS", e);
        }
        server.createContext("/", exchange -> {
            try {
                Request request = new Request(exchange);
                synchronized (requests) {
                    requests.add(request);
                    requests.notifyAll();
                }
                handle(exchange, request);
            } finally {
                exchange.close();
            }
        });
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, getClass().getSimpleName());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Answers one recorded request. */
    protected abstract void handle(HttpExchange exchange, Request request) throws IOException;

    /** "https://127.0.0.1:port", no trailing slash. */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Makes the next request that {@link #takeFailure()} is asked for answer this status. */
    public synchronized void failNext(int status) {
        failNextStatus = status;
    }

    /** The pending failure status (then cleared), or 0. */
    protected synchronized int takeFailure() {
        int status = failNextStatus;
        failNextStatus = 0;
        return status;
    }

    /** A copy of the requests received so far. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    /** Waits for the request at this 0-based index (counted since the last clear). */
    public Request awaitRequest(int index, long timeoutMillis) throws InterruptedException {
        return await(timeoutMillis, "request #" + index, list -> list.size() > index ? list.get(index) : null);
    }

    /** Waits for the first request whose path starts with the prefix. */
    public Request awaitPath(String pathPrefix, long timeoutMillis) throws InterruptedException {
        return await(timeoutMillis, "a request to " + pathPrefix,
                list -> list.stream().filter(r -> r.path.startsWith(pathPrefix)).findFirst().orElse(null));
    }

    private Request await(long timeoutMillis, String what, Function<List<Request>, Request> find)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (true) {
                Request found = find.apply(requests);
                if (found != null) {
                    return found;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("No " + what + " within " + timeoutMillis + " ms; got " + requests);
                }
                requests.wait(left);
            }
        }
    }

    protected static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Makes HttpsURLConnection in this JVM trust the stub certificate (and only it). */
    public static void trustStubCertificate() {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("stub", keyStore().getCertificate("stub"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot trust the stub certificate", e);
        }
    }

    /**
     * The key pair made by keytool once per JVM, for 127.0.0.1 and test.hit.gemius.pl (the host of
     * MobilePluginTest); its path is kept in a system property so that every
     * class loader (Robolectric makes one per sandbox) shares the one certificate.
     */
    private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
        try {
            String path = System.getProperty(KEYSTORE_PROPERTY);
            if (path == null || !new File(path).isFile()) {
                File dir = Files.createTempDirectory("stubserver").toFile();
                dir.deleteOnExit(); // deleteOnExit runs in reverse order: the file goes first
                File file = new File(dir, "stub.p12");
                file.deleteOnExit();
                String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
                Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:test.hit.gemius.pl",
                        "-storetype", "PKCS12", "-keystore", file.getPath(),
                        "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                        .redirectErrorStream(true).start();
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (process.waitFor() != 0) {
                    throw new IOException("keytool failed: " + output);
                }
                path = file.getPath();
                System.setProperty(KEYSTORE_PROPERTY, path);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(path)) {
                store.load(in, PASSWORD);
            }
            return store;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while making the stub certificate", e);
        }
    }
}
