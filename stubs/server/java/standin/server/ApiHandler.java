// Stand-in for the aircraft media server's HTTP side: content API under /api, app update files,
// the pairing server (/pairing, reached over TLS), and the DivX engine endpoint (/dcf).
package standin.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** Routes every plain request. */
final class ApiHandler extends Handler.Abstract {

    private final StandInServer server;
    private final Catalogue catalogue;
    private final CabinState state;

    ApiHandler(StandInServer server, Catalogue catalogue, CabinState state) {
        this.server = server;
        this.catalogue = catalogue;
        this.state = state;
    }

    /** One request: what it asked and the answer being built. */
    private static final class Call {
        final Request request;
        final Response response;
        final Callback callback;
        final String method;
        final String path;
        final Fields query;

        Call(Request request, Response response, Callback callback) {
            this.request = request;
            this.response = response;
            this.callback = callback;
            this.method = request.getMethod();
            this.path = request.getHttpURI().getDecodedPath();
            this.query = Request.extractQueryParameters(request);
        }

        String param(String name) {
            return query.getValue(name);
        }

        boolean isGet() {
            return "GET".equals(method) || "HEAD".equals(method);
        }

        String body() throws java.io.IOException {
            return Content.Source.asString(request, StandardCharsets.UTF_8);
        }
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) {
        Call call = new Call(request, response, callback);
        try {
            route(call);
        } catch (Exception e) {
            send(call, 500, "text/plain;charset=UTF-8", ("stand-in server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    private void route(Call c) throws Exception {
        String p = c.path;
        if (p.equals("/api/configuration")) {
            configuration(c);
        } else if (p.equals("/api/languagechange")) {
            languageChange(c);
        } else if (p.equals("/api/versions")) {
            ObjectNode s = catalogue.settings();
            ObjectNode v = Catalogue.JSON.createObjectNode();
            v.put("apiVersion", s.path("apiVersion").asText());
            v.put("versionIsNotSupported", s.path("versionIsNotSupported").asBoolean());
            v.put("configurationMethod", s.path("configurationMethod").asText("POST"));
            json(c, 200, v);
        } else if (p.equals("/apps/version.txt")) {
            send(c, 200, "text/plain;charset=UTF-8",
                    (server.appVersion() + "\n").getBytes(StandardCharsets.UTF_8));
        } else if (p.equals("/webclient/") || p.equals("/webclient")) {
            file(c, catalogue.file("webclient/index.html"));
        } else if (p.equals("/api/status")) {
            json(c, 200, server.serverStatusJson());
        } else if (p.equals("/api/branding/theme.zip")) {
            send(c, 200, "application/zip",
                    Generated.zipFolder(catalogue.dataDir().resolve("branding/theme"), server.baseUrl()));
        } else if (p.startsWith("/api/branding/")) {
            file(c, catalogue.file("branding/" + p.substring("/api/branding/".length())));
        } else if (p.startsWith("/api/images/")) {
            file(c, catalogue.file("images/" + p.substring("/api/images/".length())));
        } else if (p.startsWith("/api/pages/")) {
            page(c, p.substring("/api/pages/".length()));
        } else if (p.startsWith("/api/collections/")) {
            found(c, catalogue.collection(p.substring("/api/collections/".length()), language(c)));
        } else if (p.startsWith("/api/media/")) {
            found(c, catalogue.media(p.substring("/api/media/".length()), language(c)));
        } else if (p.startsWith("/api/series/")) {
            ObjectNode series = catalogue.media(p.substring("/api/series/".length()), language(c));
            found(c, series != null && series.has("episodes") ? series : null);
        } else if (p.startsWith("/api/tokens/")) {
            token(c, p.substring("/api/tokens/".length()));
        } else if (p.equals("/api/events")) {
            playbackEvent(c);
        } else if (p.startsWith("/api/content/video/") && p.endsWith(".mp4")) {
            video(c, p.substring("/api/content/video/".length(), p.length() - 4));
        } else if (p.startsWith("/api/content/audio/") && p.endsWith(".wav")) {
            audio(c, p.substring("/api/content/audio/".length(), p.length() - 4));
        } else if (p.startsWith("/api/content/")) {
            file(c, catalogue.file("content/" + p.substring("/api/content/".length())));
        } else if (p.equals("/dcf")) {
            engine(c);
        } else if (p.equals("/pairing") || p.startsWith("/pairing/")) {
            pairing(c, p);
        } else {
            notFound(c);
        }
    }

    // ---- configuration and language ----

    /** ?language when the server offers it, else the remembered language. */
    private String language(Call c) throws Exception {
        String asked = c.param("language");
        if (asked != null && catalogue.languageCodes().contains(asked)) {
            return asked;
        }
        synchronized (state) {
            return state.language;
        }
    }

    private void configuration(Call c) throws Exception {
        if (!c.isGet() && !"POST".equals(c.method)) {
            send(c, 405, "text/plain", new byte[0]);
            return;
        }
        json(c, 200, catalogue.configuration(language(c), state));
    }

    private void languageChange(Call c) throws Exception {
        if (!"POST".equals(c.method)) {
            send(c, 405, "text/plain", new byte[0]);
            return;
        }
        String language = Catalogue.JSON.readTree(c.body()).path("language").asText(null);
        if (language == null || !catalogue.languageCodes().contains(language)) {
            json(c, 400, Catalogue.JSON.createObjectNode().put("message", "language not offered: " + language));
            return;
        }
        state.changeLanguage(language);
        send(c, 202, "application/json", new byte[0]);
    }

    // ---- tokens, events, engine ----

    private void token(Call c, String assetId) throws Exception {
        ObjectNode asset = catalogue.findAsset(assetId);
        String type = asset == null ? "" : asset.path("type").asText();
        if (!"MOVIE".equals(type) && !"TRAILER".equals(type)) {
            notFound(c);
            return;
        }
        CabinState.IssuedToken issued = state.issueToken(assetId);
        ObjectNode t = Catalogue.JSON.createObjectNode();
        // the native player plays an unencrypted asset's token as its URL
        t.put("token", asset.path("encrypted").asBoolean() ? issued.token : asset.path("playUrl").asText());
        t.put("ticket", issued.ticket);
        t.put("server", server.baseUrl());
        json(c, 200, t);
    }

    private void playbackEvent(Call c) throws Exception {
        if (!"POST".equals(c.method)) {
            send(c, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, Object> event;
        try {
            event = Catalogue.JSON.readValue(c.body(), new TypeReference<Map<String, Object>>() { });
        } catch (Exception e) {
            event = null;
        }
        if (event == null || !event.containsKey("asset_id") || !event.containsKey("state")) {
            json(c, 400, Catalogue.JSON.createObjectNode().put("message", "asset_id and state are required"));
            return;
        }
        state.recordPlaybackEvent(event);
        send(c, 201, "application/json", new byte[0]);
    }

    /** The DivX engine endpoint: movie data for a ticket whose token matches. */
    private void engine(Call c) throws Exception {
        String ticket = c.param("ticket");
        String token = c.param("token");
        CabinState.IssuedToken issued = ticket == null ? null : state.tokenForTicket(ticket);
        if (issued == null) {
            json(c, 403, Catalogue.JSON.createObjectNode().put("error", 1001).put("message", "unknown ticket"));
        } else if (token == null || !token.startsWith(issued.token)) {
            json(c, 403, Catalogue.JSON.createObjectNode().put("error", 1002).put("message", "token does not match the ticket"));
        } else {
            found(c, catalogue.movieData(issued.assetId));
        }
    }

    // ---- generated media ----

    private void video(Call c, String assetId) throws Exception {
        JsonNode movie = catalogue.movieData(assetId);
        if (movie == null) {
            notFound(c);
            return;
        }
        send(c, 200, "video/mp4", Generated.mp4Header(movie.path("durationMs").asLong()));
    }

    /** A tone as long as the track's runtimeSeconds, pitched by its track number. */
    private void audio(Call c, String assetId) throws Exception {
        ObjectNode asset = catalogue.findAsset(assetId);
        if (asset == null || !"TRACK".equals(asset.path("type").asText())) {
            notFound(c);
            return;
        }
        double hz = 220.0 * Math.pow(2, asset.path("track").asInt() / 3.0);
        send(c, 200, "audio/wav", Generated.wavTone(hz, Math.max(1, asset.path("runtimeSeconds").asInt())));
    }

    /**
     * An HTML page from data/pages; "{timeToDestination}", "{distanceToDestination}",
     * "{cityPairDistance}" and "{language}" (from ?maplang or ?language) are filled in.
     */
    private void page(Call c, String name) throws Exception {
        Path f = catalogue.file("pages/" + name);
        if (f == null) {
            notFound(c);
            return;
        }
        String html = catalogue.text(f);
        ObjectNode flight = server.flightInfoJson();
        String language = c.param("maplang") != null ? c.param("maplang") : language(c);
        html = html.replace("{timeToDestination}", flight.path("timeToDestination").asText())
                .replace("{distanceToDestination}", flight.path("distanceToDestination").asText())
                .replace("{cityPairDistance}", flight.path("cityPairDistance").asText())
                .replace("{language}", language);
        send(c, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- pairing server ----

    private void pairing(Call c, String p) throws Exception {
        JsonNode settings = catalogue.read("pairing.json", null);
        String apiVersion = settings.path("apiVersion").asText();
        if (p.equals("/pairing")) {
            json(c, 200, Catalogue.JSON.createObjectNode().put("apiVersion", apiVersion));
        } else if (p.equals("/pairing/pair") && "POST".equals(c.method)) {
            JsonNode body = Catalogue.JSON.readTree(c.body());
            String deviceId = body.path("deviceId").asText(c.request.getHeaders().get("X-Device-Id"));
            if (deviceId == null || deviceId.isEmpty()) {
                json(c, 400, Catalogue.JSON.createObjectNode().put("apiVersion", apiVersion).put("paired", false));
                return;
            }
            String code = body.path("pairingCode").asText("");
            String seat = settings.path("codes").path(code).asText(null);
            int status = 200;
            synchronized (state) {
                CabinState.Pairing pairing = state.pairing(deviceId);
                if (code.isEmpty()) {
                    pairing.paired = false;
                    pairing.seatNumber = null;
                    pairing.currentPage = null;
                } else if (seat != null) {
                    pairing.paired = true;
                    pairing.seatNumber = seat;
                    pairing.currentPage = settings.path("currentPage").asText();
                } else {
                    status = 403;
                }
            }
            if (status == 403) {
                json(c, 403, Catalogue.JSON.createObjectNode().put("apiVersion", apiVersion).put("paired", false));
            } else {
                json(c, 200, pairingJson(apiVersion, deviceId));
            }
        } else if (p.startsWith("/pairing/status/") || p.startsWith("/pairing/legacy/")) {
            json(c, 200, pairingJson(apiVersion, p.substring(p.lastIndexOf('/') + 1)));
        } else {
            notFound(c);
        }
    }

    private ObjectNode pairingJson(String apiVersion, String deviceId) {
        ObjectNode r = Catalogue.JSON.createObjectNode();
        r.put("apiVersion", apiVersion);
        synchronized (state) {
            CabinState.Pairing pairing = state.pairing(deviceId);
            r.put("paired", pairing.paired);
            r.put("seatNumber", pairing.seatNumber);
            r.put("currentPage", pairing.currentPage);
        }
        return r;
    }

    // ---- answers ----

    private void found(Call c, JsonNode body) {
        if (body == null) {
            notFound(c);
        } else {
            json(c, 200, body);
        }
    }

    private void notFound(Call c) {
        send(c, 404, "text/plain;charset=UTF-8", ("not found: " + c.path).getBytes(StandardCharsets.UTF_8));
    }

    private void json(Call c, int status, JsonNode body) {
        send(c, status, "application/json;charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A data file as is (text files with "{server}" filled in). */
    private void file(Call c, Path f) throws Exception {
        if (f == null) {
            notFound(c);
            return;
        }
        String name = f.getFileName().toString();
        String type = contentType(name);
        byte[] data = type.startsWith("text/") || type.startsWith("application/json")
                ? catalogue.text(f).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(f);
        send(c, 200, type, data);
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json":
                return "application/json;charset=UTF-8";
            case "html":
                return "text/html;charset=UTF-8";
            case "txt":
                return "text/plain;charset=UTF-8";
            case "css":
                return "text/css;charset=UTF-8";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "pdf":
                return "application/pdf";
            default:
                return "application/octet-stream";
        }
    }

    /** Writes the answer; a HEAD request gets the same status and headers without the body. */
    private void send(Call c, int status, String contentType, byte[] body) {
        c.response.setStatus(status);
        c.response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);
        c.response.getHeaders().put(HttpHeader.CONTENT_LENGTH, body.length);
        c.response.getHeaders().put(HttpHeader.CACHE_CONTROL, "no-cache");
        boolean head = "HEAD".equals(c.method);
        c.response.write(true, head || body.length == 0 ? null : ByteBuffer.wrap(body), c.callback);
    }
}
