// Stand-in for the aircraft's media server (content API, branding, pairing server, DivX engine
// endpoint and the STOMP-over-SockJS broadcast channel), on one loopback port for HTTP, TLS and WebSocket.
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.eclipse.jetty.http.pathmap.RegexPathSpec;
import org.eclipse.jetty.server.DetectorConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in media server. {@code StandInServer.start(dataDir)} listens on a free port of
 * 127.0.0.1; plain HTTP, TLS (certificate for IP 127.0.0.1 in data/tls/) and WebSocket upgrades
 * share that port. The admin methods change the cabin state and push STOMP messages.
 */
public final class StandInServer {

    /** Password of data/tls/server.p12 (key store) and data/tls/truststore.p12. */
    public static final String TLS_PASSWORD = "standin";

    /** Heartbeat "h" to every WebSocket session, well inside the app's 61 s watchdog. */
    static final long HEARTBEAT_SECONDS = 20;

    private final Catalogue catalogue;
    private final CabinState state = new CabinState();
    private final Broadcaster broadcaster = new Broadcaster(state::recordPaReceipt);
    private final Server jetty;
    private final ServerConnector connector;
    private final ScheduledExecutorService timer;
    private final int port;
    private int flightSpeedKmPerHour;

    private StandInServer(Path dataDir) throws Exception {
        dataDir = dataDir.toAbsolutePath().normalize();

        QueuedThreadPool threads = new QueuedThreadPool();
        threads.setName("stand-in-server");
        threads.setDaemon(true);
        // daemon threads only: a test JVM may end without stop()
        jetty = new Server(threads, new ScheduledExecutorScheduler("stand-in-server-scheduler", true), null);

        HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.addCustomizer(new SecureRequestCustomizer(false));
        HttpConnectionFactory http = new HttpConnectionFactory(httpConfig);
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(dataDir.resolve("tls/server.p12").toString());
        ssl.setKeyStoreType("PKCS12");
        ssl.setKeyStorePassword(TLS_PASSWORD);
        SslConnectionFactory tls = new SslConnectionFactory(ssl, http.getProtocol());
        // port unification: a TLS ClientHello goes to TLS, anything else to plain HTTP
        connector = new ServerConnector(jetty, new DetectorConnectionFactory(tls), http);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        jetty.addConnector(connector);

        ContextHandler context = new ContextHandler("/");
        WebSocketUpgradeHandler webSocket = WebSocketUpgradeHandler.from(jetty, context, container -> {
            container.setIdleTimeout(java.time.Duration.ofMinutes(10));
            container.addMapping(new RegexPathSpec("^/api/broadcast/[^/]+/[^/]+/websocket$"),
                    (request, response, callback) -> broadcaster.newSession());
        });
        context.setHandler(webSocket);
        jetty.setHandler(context);

        // bind first: the catalogue's URLs need the port
        connector.open();
        port = connector.getLocalPort();
        catalogue = new Catalogue(dataDir, baseUrl());
        loadInitialState();
        webSocket.setHandler(new ApiHandler(this, catalogue, state));
        jetty.start();

        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in-server-timer");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(broadcaster::heartbeat, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
        int flightEvery = catalogue.read("flight.json", null).path("pushEverySeconds").asInt(0);
        if (flightEvery > 0) {
            timer.scheduleAtFixedRate(() -> advanceFlight(flightEvery), flightEvery, flightEvery, TimeUnit.SECONDS);
        }
    }

    private void loadInitialState() throws Exception {
        ObjectNode settings = catalogue.settings();
        JsonNode flight = catalogue.read("flight.json", null);
        synchronized (state) {
            state.language = catalogue.languageCodes().get(0);
            state.passwordHash = settings.path("passwordRequired").asBoolean() ? settings.path("passwordHash").asText() : "";
            state.status = settings.path("serviceStatus").asText("ON");
            state.appVersion = settings.path("appVersion").asText();
            state.configurationStatus = settings.path("configurationStatus").asText("READY");
            state.timeToDestination = flight.path("timeToDestination").asInt();
            state.distanceToDestination = flight.path("distanceToDestination").asInt();
            state.cityPairDistance = flight.path("cityPairDistance").asInt();
            flightSpeedKmPerHour = flight.path("speedKmPerHour").asInt();
        }
    }

    /** Starts a server on a free loopback port, serving the data folder (stubs/server/data). */
    public static StandInServer start(Path dataDir) throws Exception {
        return new StandInServer(dataDir);
    }

    public int port() {
        return port;
    }

    /** http://127.0.0.1:&lt;port&gt; */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        timer.shutdownNow();
        broadcaster.closeAll();
        try {
            jetty.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- admin: cabin events (each returns how many WebSocket sessions got the message) ----

    /** Public announcement on or off. */
    public int setPaInterrupt(boolean on) {
        synchronized (state) {
            state.paInterrupt = on;
        }
        return pushStatus("decompressionTopic", "paZonesTopic", "serviceInterruptionTopic");
    }

    public int setDecompression(boolean on) {
        synchronized (state) {
            state.decompression = on;
        }
        return pushStatus("decompressionTopic", "paZonesTopic", "serviceInterruptionTopic");
    }

    /** The PA zones currently announcing (none = empty). */
    public int setPaZones(String... zones) {
        synchronized (state) {
            state.paZones = new ArrayList<>(Arrays.asList(zones));
        }
        return pushStatus("paZonesTopic", "decompressionTopic", "serviceInterruptionTopic");
    }

    /** Service status "ON" (entertainment on) or "OFF" (service interrupted). */
    public int setServiceStatus(String status) {
        synchronized (state) {
            state.status = status;
        }
        return pushStatus("serviceInterruptionTopic", "decompressionTopic", "paZonesTopic");
    }

    /** Deactivation countdown of the given seconds. */
    public int deactivate(int durationSeconds) {
        ObjectNode body = Catalogue.JSON.createObjectNode();
        body.put("duration", durationSeconds);
        return push(body, "deactivationTopic");
    }

    /** Sets the flight data (seconds, km, km) and pushes it. */
    public int setFlightInfo(int timeToDestination, int distanceToDestination, int cityPairDistance) {
        synchronized (state) {
            state.timeToDestination = timeToDestination;
            state.distanceToDestination = distanceToDestination;
            state.cityPairDistance = cityPairDistance;
        }
        return pushFlightInfo();
    }

    /** Pushes the current flight data on the flight-info topic. */
    private int pushFlightInfo() {
        return push(flightInfoJson(), "flightInfoTopic");
    }

    /** Back to the data's initial state; open WebSocket sessions are closed, what the app did and reported is forgotten. */
    public void reset() {
        broadcaster.closeAll();
        state.forget();
        try {
            loadInitialState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app version /apps/version.txt serves (a newer one than the app's makes it offer the update). */
    public void setAppVersion(String version) {
        synchronized (state) {
            state.appVersion = version;
        }
    }

    String appVersion() {
        synchronized (state) {
            return state.appVersion;
        }
    }

    /** The configuration's status, e.g. "NOT_READY" (the app then offers a restart). */
    public void setConfigurationStatus(String status) {
        synchronized (state) {
            state.configurationStatus = status;
        }
    }

    /** On: the configuration carries the password hash from server.json (the app prompts). */
    public void setPasswordRequired(boolean required) {
        try {
            ObjectNode settings = catalogue.settings();
            synchronized (state) {
                state.passwordHash = required ? settings.path("passwordHash").asText() : "";
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- admin: what the app did ----

    /** Playback events as posted, each with "asset_id", "state", "time", "client_type"[, "language"]. */
    public List<Map<String, Object>> playbackEvents() {
        return state.playbackEvents();
    }

    /** Bodies of the PA receipts ({"opaque_user_id", "time_ms_received"}) as sent. */
    public List<String> paReceipts() {
        return state.paReceipts();
    }

    /** Languages posted to /api/languagechange, in order. */
    public List<String> languageChanges() {
        return state.languageChanges();
    }

    /** The language the server remembers for configuration requests without ?language. */
    public String currentLanguage() {
        synchronized (state) {
            return state.language;
        }
    }

    public boolean isPaired(String deviceId) {
        synchronized (state) {
            return state.pairing(deviceId).paired;
        }
    }

    /** Per open session: subscription id -> destination. */
    public List<Map<String, String>> subscriptions() {
        return broadcaster.subscriptions();
    }

    // ---- shared with ApiHandler ----

    /** Server model of the current state: status, pa_interrupt, decompression, pa_zones. */
    ObjectNode serverStatusJson() {
        ObjectNode s = Catalogue.JSON.createObjectNode();
        boolean zonesUsed = !topic("paZonesTopic").isEmpty();
        synchronized (state) {
            s.put("status", state.status);
            s.put("pa_interrupt", state.paInterrupt);
            s.put("decompression", state.decompression);
            if (zonesUsed) {
                state.paZones.forEach(s.putArray("pa_zones")::add);
            } else {
                s.putNull("pa_zones");
            }
        }
        return s;
    }

    ObjectNode flightInfoJson() {
        ObjectNode f = Catalogue.JSON.createObjectNode();
        synchronized (state) {
            f.put("timeToDestination", state.timeToDestination);
            f.put("distanceToDestination", state.distanceToDestination);
            f.put("cityPairDistance", state.cityPairDistance);
        }
        return f;
    }

    private void advanceFlight(int seconds) {
        synchronized (state) {
            state.timeToDestination = Math.max(0, state.timeToDestination - seconds);
            state.distanceToDestination = Math.max(0, state.distanceToDestination - flightSpeedKmPerHour * seconds / 3600);
        }
        pushFlightInfo();
    }

    private int pushStatus(String... topicKeys) {
        return push(serverStatusJson(), topicKeys);
    }

    /** Sends the body on the first of the configured topics each session subscribed. */
    private int push(ObjectNode body, String... topicKeys) {
        List<String> topics = new ArrayList<>();
        for (String key : topicKeys) {
            topics.add(topic(key));
        }
        return broadcaster.push(topics, body.toString());
    }

    /** A topic from server.json's "topics" ("" if none). */
    String topic(String key) {
        try {
            return catalogue.settings().path("topics").path(key).asText("");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
