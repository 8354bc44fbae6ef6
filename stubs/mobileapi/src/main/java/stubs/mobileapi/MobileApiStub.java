// MobileApi stub (stubs/mobileapi): a stand-in for the app's backend "MobileApi", which the app
// reaches over https under ten host names (api.example, portal.example, sync.example,
// collector.example, collector.vendor.example, api.vendor.example, api.uploads.example,
// uploads.example, feedback.example, api.roadmap.example), always below /MobileApi/.
//
// It is an HTTPS server (JDK com.sun.net.httpserver) on 127.0.0.1, seeded from stubs/mobileapi/data/.
// The app's host names are pointed at it by configuration only: the JVM gets
//   -Djdk.net.hosts.file=stubs/mobileapi/target/tls/hosts
//   -Djavax.net.ssl.trustStore=stubs/mobileapi/target/tls/truststore.p12
//   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
// (files made by this module's build with keytool).
//
// Stand-alone start (listens on 443 unless -Dmobileapi.port is given):
//   mvn -q -f stubs/mobileapi/pom.xml package exec:java
//   mvn -q -f stubs/mobileapi/pom.xml package exec:java -Dmobileapi.port=8443
// System properties: mobileapi.port (443), mobileapi.keystore (target/tls/server.p12 of this
// module), mobileapi.data (stubs/mobileapi/data, found by walking up from user.dir).
// In-process use (tests): startDefault() once per JVM; when called from a Robolectric sandbox class
// loader the server itself runs from the application class loader, outside the sandbox.
package stubs.mobileapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MobileApiStub {

    private static final String MODULE = "stubs/mobileapi";
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** JVM-wide record of the running stub, visible to every class loader (Robolectric sandboxes). */
    private static final String RUNNING = "mobileapi.stub.running";

    private static MobileApiStub instance;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Object foreign;

    private MobileApiStub(HttpsServer server, ExecutorService executor, Store store) {
        this.server = server;
        this.executor = executor;
        this.store = store;
        this.foreign = null;
    }

    /** A handle on a stub that another class loader of this JVM started. */
    private MobileApiStub(Object foreign) {
        this.server = null;
        this.executor = null;
        this.store = null;
        this.foreign = foreign;
    }

    /**
     * Starts the stub once per JVM (later calls return the running one) on 127.0.0.1 and the port of
     * system property mobileapi.port (default 443).
     */
    public static synchronized MobileApiStub startDefault() {
        if (instance != null) return instance;
        synchronized (System.getProperties()) {
            Object running = System.getProperties().get(RUNNING);
            if (running != null) {
                instance = running.getClass() == MobileApiStub.class ? (MobileApiStub) running : new MobileApiStub(running);
                return instance;
            }
            // Under Robolectric this class is loaded again by the sandbox class loader: the server
            // then runs from the application class loader, outside the sandbox, and this is a handle on it.
            ClassLoader app = ClassLoader.getSystemClassLoader();
            if (MobileApiStub.class.getClassLoader() != app) {
                try {
                    Class<?> outside = Class.forName(MobileApiStub.class.getName(), true, app);
                    if (outside != MobileApiStub.class) {
                        instance = new MobileApiStub(outside.getMethod("startDefault").invoke(null));
                        return instance;
                    }
                } catch (ClassNotFoundException e) {
                    // not on the application class path: start it here
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("MobileApi stub did not start: " + e.getCause(), e);
                }
            }
            try {
                int port = Integer.parseInt(System.getProperty("mobileapi.port", "443"));
                Path keystore = System.getProperty("mobileapi.keystore") != null
                        ? Paths.get(System.getProperty("mobileapi.keystore"))
                        : moduleDir().resolve("target/tls/server.p12");
                Path data = System.getProperty("mobileapi.data") != null
                        ? Paths.get(System.getProperty("mobileapi.data"))
                        : moduleDir().resolve("data");
                instance = start(port, keystore, data);
                System.getProperties().put(RUNNING, instance);
                return instance;
            } catch (Exception e) {
                throw new IllegalStateException("MobileApi stub did not start: " + e, e);
            }
        }
    }

    /**
     * stubs/mobileapi of the repository: walks up from user.dir until stubs/mobileapi/data exists,
     * then from where this class was loaded (stubs/mobileapi/target/classes or the module's jar).
     */
    static Path moduleDir() {
        Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        Path found = moduleDirAbove(dir);
        if (found == null) {
            try {
                found = moduleDirAbove(Paths.get(MobileApiStub.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            } catch (Exception e) {
                // no usable code source
            }
        }
        if (found == null) throw new IllegalStateException("No " + MODULE + "/data above " + dir + "; set -Dmobileapi.data");
        return found;
    }

    private static Path moduleDirAbove(Path dir) {
        for (Path d = dir; d != null; d = d.getParent()) {
            if (Files.isDirectory(d.resolve(MODULE).resolve("data"))) return d.resolve(MODULE);
            // started inside the module itself
            if (d.endsWith(MODULE) && Files.isDirectory(d.resolve("data"))) return d;
        }
        return null;
    }

    static MobileApiStub start(int port, Path keystoreFile, Path dataDir) throws Exception {
        Store store = new Store(dataDir);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystoreFile)) {
            ks.load(in, PASSWORD);
        }
        // the JDK's own TLS, also when a test framework has put another provider (Conscrypt) first
        KeyManagerFactory kmf;
        SSLContext ssl;
        try {
            kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            ssl = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (java.security.GeneralSecurityException e) {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ssl = SSLContext.getInstance("TLS");
        }
        kmf.init(ks, PASSWORD);
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("mobileapi.address", "127.0.0.1")), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mobileapi-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        Api api = new Api(store);
        server.createContext("/", exchange -> serve(api, exchange));
        server.start();
        return new MobileApiStub(server, executor, store);
    }

    private static void serve(Api api, HttpExchange exchange) throws IOException {
        try {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Api.Reply reply;
            String path = exchange.getRequestURI().getRawPath();
            if (!path.toLowerCase(java.util.Locale.ROOT).startsWith("/mobileapi/")) {
                reply = new Api.Reply(404, "text/plain", "Only /MobileApi/ is served".getBytes(), null);
            } else {
                Request request = new Request(exchange.getRequestMethod(), java.net.URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"),
                        exchange.getRequestURI().getRawQuery(), body, exchange.getRequestHeaders().getFirst("Content-Type"));
                reply = api.handle(request);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            if (reply.fileName != null) {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.fileName + "\"");
            }
            exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    public void stop() {
        synchronized (MobileApiStub.class) {
            if (instance == this) instance = null;
        }
        if (foreign != null) {
            call("stop");
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        synchronized (System.getProperties()) {
            if (System.getProperties().get(RUNNING) == this) System.getProperties().remove(RUNNING);
        }
    }

    public int port() {
        return foreign != null ? (Integer) call("port") : server.getAddress().getPort();
    }

    /** The stub's data store (null on a handle to a stub that another class loader started; use query then). */
    public Store store() {
        return store;
    }

    /**
     * JSON text of one collection of the store, for tests: "functionData", "statusHistory", "uploads",
     * "vehicleLogins", "activityWorks", "feedback", "deviceData", "firebaseKeys", "acknowledgedMessages",
     * "sessions". Works on every handle.
     */
    public String query(String collection) {
        if (foreign != null) return (String) call("query", collection);
        return Js.GSON.toJson(store.snapshot(collection));
    }

    private Object call(String method, Object... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            Method m = foreign.getClass().getMethod(method, types);
            return m.invoke(foreign, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        MobileApiStub stub = startDefault();
        System.out.println("MobileApi stub listening on https://127.0.0.1:" + stub.port() + "/MobileApi/");
        new CountDownLatch(1).await();
    }
}
