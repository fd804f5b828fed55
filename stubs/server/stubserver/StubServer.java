package stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the app's backend (API, attachment server, IM gate and relay), for the tests and
 * the start only: one JDK HTTP server on a free localhost port, its state in memory. start()
 * points the JVM's standard http.proxyHost/http.proxyPort at it, so the app's http:// URLs reach
 * it as they are written; it answers by path.
 */
public class StubServer {
    private static StubServer instance;
    private final HttpServer http;
    private final State state = new State();
    private final ImRelay relay;

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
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

    /** Starts the server once per JVM and points http:// requests at it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            instance.http.start();
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(instance.port()));
        }
        return instance;
    }

    /** Answers requests whose path starts with pathPrefix (the longest registered prefix wins). */
    public void route(String pathPrefix, HttpHandler handler) {
        http.createContext(pathPrefix, handler);
    }

    /** Stops answering pathPrefix by the route added for it. */
    public void unroute(String pathPrefix) {
        http.removeContext(pathPrefix);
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
        return http.getAddress().getPort();
    }
}
