// Stand-in for the aircraft media server's content database: reads the data files in
// stubs/server/data and builds the JSON the app asks for (configuration, collections, media, tokens).
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Data files are read on every request, so they are the single source of every answer.
 * "{server}" in any text file becomes the server's base URL. In the catalogue files (menu.json,
 * collections/, media/) an object whose keys are all language codes ({"eng": "Movies",
 * "deu": "Filme"}) becomes the text of the requested language (the first language's if missing).
 */
final class Catalogue {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private final Path dataDir;
    private final String base;

    Catalogue(Path dataDir, String base) {
        this.dataDir = dataDir;
        this.base = base;
    }

    Path dataDir() {
        return dataDir;
    }

    /** A file under the data folder, or null if the path leaves it or the file is missing. */
    Path file(String relative) {
        Path p = dataDir.resolve(relative).normalize();
        return p.startsWith(dataDir) && Files.isRegularFile(p) ? p : null;
    }

    /** A text file with "{server}" replaced by the base URL. */
    String text(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{server}", base);
    }

    /** A JSON file, localised for the language (as is when language is null); null if missing. */
    JsonNode read(String relative, String language) throws IOException {
        Path p = file(relative);
        if (p == null) {
            return null;
        }
        JsonNode node = JSON.readTree(text(p));
        return language == null ? node : localise(node, language);
    }

    ObjectNode settings() throws IOException {
        return (ObjectNode) read("server.json", null);
    }

    /** The apiLanguage codes the server offers, the first being the default. */
    List<String> languageCodes() throws IOException {
        List<String> codes = new ArrayList<>();
        for (JsonNode l : JSON.readTree(file("server.json").toFile()).path("languages")) {
            codes.add(l.path("apiLanguage").asText());
        }
        return codes;
    }

    private JsonNode localise(JsonNode node, String language) throws IOException {
        if (node.isObject()) {
            ObjectNode o = (ObjectNode) node;
            if (o.size() > 0 && isLanguageMap(o)) {
                JsonNode text = o.get(language);
                if (text == null) {
                    text = o.get(languageCodes().get(0));
                }
                return text != null ? text : o.elements().next();
            }
            Iterator<Map.Entry<String, JsonNode>> fields = o.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> e = fields.next();
                e.setValue(localise(e.getValue(), language));
            }
        } else if (node.isArray()) {
            ArrayNode a = (ArrayNode) node;
            for (int i = 0; i < a.size(); i++) {
                a.set(i, localise(a.get(i), language));
            }
        }
        return node;
    }

    private boolean isLanguageMap(ObjectNode o) throws IOException {
        List<String> codes = languageCodes();
        Iterator<String> names = o.fieldNames();
        while (names.hasNext()) {
            if (!codes.contains(names.next())) {
                return false;
            }
        }
        return true;
    }

    static ObjectNode link(String href) {
        ObjectNode l = NODES.objectNode();
        l.put("href", href);
        l.put("templated", false);
        return l;
    }

    // ---- configuration ----

    /** ConfigurationModel for the language (already checked to be offered). */
    ObjectNode configuration(String language, CabinState state) throws IOException {
        ObjectNode settings = settings();
        ObjectNode c = NODES.objectNode();
        c.put("opaqueUserId", "u-" + CabinState.randomHex(4));
        synchronized (state) {
            c.put("status", state.configurationStatus);
            c.put("passwordHash", state.passwordHash);
        }
        c.put("currentLanguage", language);
        c.set("availableLanguages", settings.get("languages").deepCopy());

        ArrayNode menu = c.putArray("menuItems");
        for (JsonNode item : read("catalogue/menu.json", language)) {
            ObjectNode category = ((ObjectNode) item).deepCopy();
            String collection = category.path("collection").asText(null);
            category.remove("collection");
            if (collection != null) {
                category.putObject("links").set("collection", link(base + "/api/collections/" + collection));
            }
            menu.add(category);
        }

        ObjectNode links = c.putObject("links");
        links.set("branding", link(base + "/api/branding/theme.zip"));
        links.set("brandingFolder", link(base + "/api/branding/"));
        links.set("serviceStatus", link(base + "/api/status"));
        links.set("playbackEvents", link(base + "/api/events"));

        JsonNode topics = settings.path("topics");
        for (String topic : new String[]{"deactivationTopic", "flightInfoTopic", "decompressionTopic",
                "paZonesTopic", "serviceInterruptionTopic"}) {
            c.put(topic, topics.path(topic).asText(""));
        }
        c.put("playerHeartbeatDuration", settings.path("playerHeartbeatDuration").asInt());
        synchronized (state) {
            c.put("timeToDestination", state.timeToDestination);
            c.put("distanceToDestination", state.distanceToDestination);
            c.put("cityPairDistance", state.cityPairDistance);
        }
        return c;
    }

    // ---- collections and media ----

    /** Collection: one CollectionItem per media id listed in collections/<id>.json; null if unknown. */
    ObjectNode collection(String id, String language) throws IOException {
        JsonNode list = read("catalogue/collections/" + id + ".json", language);
        if (list == null) {
            return null;
        }
        ObjectNode collection = NODES.objectNode();
        ArrayNode items = collection.putArray("items");
        for (JsonNode mediaId : list.path("media")) {
            ObjectNode media = media(mediaId.asText(), language);
            if (media != null) {
                items.add(collectionItem(media, mediaId.asText(), language));
            }
        }
        return collection;
    }

    private ObjectNode collectionItem(ObjectNode media, String mediaId, String language) throws IOException {
        JsonNode raw = read("catalogue/media/" + mediaId + ".json", language);
        ObjectNode item = NODES.objectNode();
        String type = media.path("type").asText();
        item.put("mediaId", media.path("mediaId").asInt());
        item.put("type", type);
        for (String field : new String[]{"title", "synopsis", "publisher", "displayDate"}) {
            if (media.hasNonNull(field)) {
                item.set(field, media.get(field));
            }
        }
        boolean series = media.has("episodes");
        if (series) {
            item.put("totalMediaItems", media.get("episodes").size());
        }
        if (media.has("runtimeSeconds")) {
            item.put("runtimeSeconds", media.get("runtimeSeconds").asInt());
        }
        ArrayNode assets = item.putArray("assets");
        for (JsonNode asset : media.path("assets")) {
            assets.addObject().put("type", asset.path("type").asText());
        }
        ObjectNode links = item.putObject("links");
        String thumbnail = raw.path("thumbnail").asText(raw.path("poster").asText(null));
        if (thumbnail != null) {
            links.set("thumbnail", link(base + "/api/images/" + thumbnail));
        }
        if (series) {
            links.set("seriesCollection", link(base + "/api/series/" + mediaId));
        } else {
            links.set("media", link(base + "/api/media/" + mediaId));
        }
        return item;
    }

    /** Media, or SeriesCollectionMedia when the file lists episodes; null if unknown. */
    ObjectNode media(String mediaId, String language) throws IOException {
        JsonNode raw = read("catalogue/media/" + mediaId + ".json", language);
        if (raw == null) {
            return null;
        }
        ObjectNode media = ((ObjectNode) raw).deepCopy();
        completeMedia(media);
        for (JsonNode episode : media.path("episodes")) {
            completeMedia((ObjectNode) episode);
        }
        return media;
    }

    /** Turns "poster" into links.poster and gives every asset its playUrl and token link. */
    private void completeMedia(ObjectNode media) {
        String poster = media.path("poster").asText(null);
        media.remove("poster");
        media.remove("thumbnail");
        if (poster != null) {
            media.putObject("links").set("poster", link(base + "/api/images/" + poster));
        }
        for (JsonNode a : media.path("assets")) {
            ObjectNode asset = (ObjectNode) a;
            String assetId = asset.path("assetId").asText();
            String type = asset.path("type").asText();
            if (!asset.has("playUrl")) {
                asset.put("playUrl", base + contentPath(type, assetId));
            }
            if ("MOVIE".equals(type) || "TRAILER".equals(type)) {
                asset.putObject("links").set("token", link(base + "/api/tokens/" + assetId));
            }
        }
    }

    static String contentPath(String assetType, String assetId) {
        switch (assetType) {
            case "MOVIE":
            case "TRAILER":
                return "/api/content/video/" + assetId + ".mp4";
            case "TRACK":
                return "/api/content/audio/" + assetId + ".wav";
            case "HTML":
                return "/api/content/news/" + assetId + ".html";
            case "IMAGE":
                return "/api/images/" + assetId + ".png";
            case "PDF":
                return "/api/content/pdf/" + assetId + ".pdf";
            case "PUBLICATION":
                return "/api/content/reader/" + assetId + ".html";
            default:
                return "/api/content/" + assetId;
        }
    }

    /** The asset with this id in any media file (episodes included), or null. */
    ObjectNode findAsset(String assetId) throws IOException {
        Path mediaDir = dataDir.resolve("catalogue/media");
        List<Path> files = new ArrayList<>();
        try (java.util.stream.Stream<Path> s = Files.list(mediaDir)) {
            s.filter(p -> p.toString().endsWith(".json")).sorted().forEach(files::add);
        }
        for (Path f : files) {
            String mediaId = f.getFileName().toString().replace(".json", "");
            ObjectNode media = media(mediaId, null);
            List<JsonNode> holders = new ArrayList<>();
            holders.add(media);
            media.path("episodes").forEach(holders::add);
            for (JsonNode holder : holders) {
                for (JsonNode asset : holder.path("assets")) {
                    if (assetId.equals(asset.path("assetId").asText())) {
                        return (ObjectNode) asset;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The engine's movie data: movies/<assetId>.json, or for an asset without one
     * its runtime with the default language as the only audio track.
     */
    JsonNode movieData(String assetId) throws IOException {
        JsonNode movie = read("movies/" + assetId + ".json", null);
        if (movie != null) {
            return movie;
        }
        ObjectNode asset = findAsset(assetId);
        if (asset == null) {
            return null;
        }
        ObjectNode m = NODES.objectNode();
        m.put("durationMs", asset.path("runtimeSeconds").asLong() * 1000L);
        m.putArray("audioTracks").add(languageCodes().get(0));
        m.putArray("subtitleTracks");
        m.putObject("subtitles");
        return m;
    }
}
