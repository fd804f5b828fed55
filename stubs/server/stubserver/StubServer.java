package stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's backend (API, attachment server, IM gate and relay), for the tests and
 * the start only: one JDK HTTPS server on a free localhost port, its state in memory; it answers
 * by path. start() points the JVM's standard https.proxyHost/https.proxyPort at a local tunnel
 * that takes each CONNECT and hands the connection to that server, so the app's https:// URLs
 * reach it as they are written. Its certificate, made at start for the app's hosts (HOSTS), is
 * what this JVM's https connections are told to trust, as a device would trust the real one.
 * Nothing answers plain http://.
 */
public class StubServer {
    /** The hosts the app's https:// URLs name. */
    private static final String[] HOSTS = {"api.example", "attachment.galtavio.com", "attachment.example",
            "enterprise.galtavio.com", "doc2pi.galtavio.com", "docs.example", "imgate1.gate.example",
            "imrelay1.gate.example", "portal.example", "enterprise.portal.example", "www.about.example",
            "www.help.example"};
    private static StubServer instance;
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
    private final State state = new State();
    private final ImRelay relay;

    private StubServer() throws IOException {
        SSLContext tls = tls();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Api api = new Api(state);
        route("/v1/", Api.handler(api::rest));
        route("/v1/attachments", Api.handler(api::attachments));
        relay = new ImRelay(state::memberUserIds, (userId, token) -> {
            try {
                return userId.equals(state.userOf(token));
            } catch (State.Fault f) {
                return false;
            }
        }, userId -> {
            try {
                return "device".equals(state.user(userId).getString("role"));
            } catch (State.Fault f) {
                return false;
            }
        });
        relay.register(this);
    }

    /**
     * A certificate for HOSTS, made by the JDK's keytool in a new key store: the server's key, and
     * what the client side trusts.
     */
    private static SSLContext tls() throws IOException {
        try {
            File store = File.createTempFile("stub-server", ".p12");
            store.delete();
            store.deleteOnExit();
            StringBuilder names = new StringBuilder();
            for (String host : HOSTS) {
                names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
            }
            char[] password = "stub-server".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
                    + File.separator + "keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=stub-server", "-ext", names.toString(),
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The proxy side of https:// URLs: each connection opens with CONNECT host:port; it is
     * answered and then joined, both ways, to the HTTPS server.
     */
    private void startTunnel() {
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = tunnel.accept();
                    https.getExecutor().execute(() -> join(client));
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-tunnel");
        accept.setDaemon(true);
        accept.start();
    }

    private void join(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = c.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread up = new Thread(() -> pipe(in, server), "stub-tunnel-up");
            up.setDaemon(true);
            up.start();
            pipe(server.getInputStream(), c);
            up.join();
        } catch (IOException | InterruptedException e) {
            // the connection is gone
        }
    }

    /** Copies from in to the socket's output until in ends, then ends that output. */
    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    /** Starts the server once per JVM and points https:// requests at it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            instance.https.start();
            instance.startTunnel();
            System.setProperty("https.proxyHost", "localhost");
            System.setProperty("https.proxyPort", String.valueOf(instance.port()));
        }
        return instance;
    }

    /**
     * Answers requests whose path starts with pathPrefix (the longest registered prefix wins), in
     * place of the handler routed there before, which it returns (null if none).
     */
    public HttpHandler route(String pathPrefix, HttpHandler handler) {
        HttpHandler before = routes.get(pathPrefix);
        if (before != null) {
            unroute(pathPrefix);
        }
        routes.put(pathPrefix, handler);
        https.createContext(pathPrefix, handler);
        return before;
    }

    /** Stops answering pathPrefix by the route added for it. */
    public void unroute(String pathPrefix) {
        routes.remove(pathPrefix);
        https.removeContext(pathPrefix);
    }

    /** The server's state: what it holds, and what a phone would be shown (SMS codes). */
    public State state() {
        return state;
    }

    /** The IM commands a TV device without its own connection was sent, oldest first. */
    public java.util.List<String> deviceReceived(String deviceId) {
        return relay.deviceReceived(deviceId);
    }

    public int port() {
        return tunnel.getLocalPort();
    }
}
