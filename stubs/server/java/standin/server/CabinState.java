// Stand-in for the aircraft media server's live state: cabin events (PA, decompression, service
// status), the flight, the passenger's language, seat pairing, issued tokens and what the app reported.
package standin.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All mutable server state; every method is synchronized on the instance. */
final class CabinState {

    /** A device's pairing as the pairing server remembers it. */
    static final class Pairing {
        boolean paired;
        String seatNumber;
        String currentPage;
    }

    /** A token issued for an asset; the engine endpoint checks it by ticket. */
    static final class IssuedToken {
        final String assetId;
        final String token;
        final String ticket;

        IssuedToken(String assetId, String token, String ticket) {
            this.assetId = assetId;
            this.token = token;
            this.ticket = ticket;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    String language;
    String passwordHash;
    String status;
    String appVersion;
    String configurationStatus;
    boolean paInterrupt;
    boolean decompression;
    List<String> paZones = new ArrayList<>();
    int timeToDestination;
    int distanceToDestination;
    int cityPairDistance;

    private final Map<String, Pairing> pairings = new LinkedHashMap<>();
    private final Map<String, IssuedToken> tokensByTicket = new LinkedHashMap<>();
    private final List<Map<String, Object>> playbackEvents = new ArrayList<>();
    private final List<String> paReceipts = new ArrayList<>();
    private final List<String> languageChanges = new ArrayList<>();

    /** Forgets what the app did and reported: pairings, tokens, events, receipts, language changes. */
    synchronized void forget() {
        pairings.clear();
        tokensByTicket.clear();
        playbackEvents.clear();
        paReceipts.clear();
        languageChanges.clear();
        paInterrupt = false;
        decompression = false;
        paZones = new ArrayList<>();
    }

    synchronized Pairing pairing(String deviceId) {
        Pairing p = pairings.get(deviceId);
        if (p == null) {
            p = new Pairing();
            pairings.put(deviceId, p);
        }
        return p;
    }

    synchronized IssuedToken issueToken(String assetId) {
        IssuedToken t = new IssuedToken(assetId, randomHex(16), randomHex(12));
        tokensByTicket.put(t.ticket, t);
        return t;
    }

    synchronized IssuedToken tokenForTicket(String ticket) {
        return tokensByTicket.get(ticket);
    }

    synchronized void recordPlaybackEvent(Map<String, Object> event) {
        playbackEvents.add(event);
    }

    synchronized List<Map<String, Object>> playbackEvents() {
        return Collections.unmodifiableList(new ArrayList<>(playbackEvents));
    }

    synchronized void recordPaReceipt(String body) {
        paReceipts.add(body);
    }

    synchronized List<String> paReceipts() {
        return Collections.unmodifiableList(new ArrayList<>(paReceipts));
    }

    synchronized void changeLanguage(String newLanguage) {
        language = newLanguage;
        languageChanges.add(newLanguage);
    }

    synchronized List<String> languageChanges() {
        return Collections.unmodifiableList(new ArrayList<>(languageChanges));
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
