/*
 * Holds process-wide cabin flags and topic names in one shared instance. The update methods report
 * whether a flag changed, so callers can react only to transitions. The topic getters return ""
 * instead of null until a topic is set, and again after reset.
 */
package com.zenritec.rave.ife.managers;

/**
 * Cabin state that holds playback back, as the web socket reports it: the public announcement
 * (cabin-wide or in PA zones) and decompression, with the STOMP topics they arrive on.
 */
public class ConnectionGuard {

    private static final ConnectionGuard instance = new ConnectionGuard();

    /**
     * All fields are volatile, so a value written on one thread is seen by reads on other threads.
     */
    private volatile boolean paInterruptOn;
    private volatile boolean paZoneActive;
    private volatile boolean decompressionOn;
    private volatile String paTopic;
    private volatile String paZoneTopic;
    private volatile String statusTopic;

    public static ConnectionGuard getInstance() {
        return instance;
    }

    /**
     * Forgets the cabin state and the topics; both come again with the next configuration.
     */
    public void reset() {
        paInterruptOn = false;
        paZoneActive = false;
        decompressionOn = false;
        paTopic = null;
        paZoneTopic = null;
        statusTopic = null;
    }

    /**
     * True while an announcement runs, cabin-wide or in a PA zone.
     */
    public boolean isPublicAnnouncementActive() {
        return paInterruptOn || paZoneActive;
    }

    public boolean isDecompressionActive() {
        return decompressionOn;
    }

    public void setDecompressionOn(Boolean decompression) {
        decompressionOn = decompression;
    }

    public boolean isPaInterruptOn() {
        return paInterruptOn;
    }

    /**
     * Returns true when the cabin-wide announcement flag changed.
     */
    public boolean updatePaInterrupt(Boolean paInterrupt) {
        // The comparison unboxes the argument. For example, with paInterruptOn false, passing true
        // returns changed true, and passing true again then returns false.
        boolean changed = paInterrupt != paInterruptOn;
        paInterruptOn = paInterrupt;
        return changed;
    }

    public boolean isPaZoneActive() {
        return paZoneActive;
    }

    /**
     * A zone announcement is active while the server lists any announcing zone. Returns true when
     * that changed.
     */
    public boolean updatePaZones(String[] paZones) {
        // Only the number of zones matters, not which zones they are. ["A"] and ["A","B"] both
        // mean active, so a switch from one non-empty zone list to another reports no change.
        boolean active = paZones.length > 0;
        boolean changed = active != paZoneActive;
        paZoneActive = active;
        return changed;
    }

    /**
     * The configuration's decompression topic, which carries the PA and decompression state.
     */
    public void setDecompressionTopic(String topic) {
        // The decompression topic is stored as paTopic, and getPaTopic returns it.
        paTopic = topic;
    }

    public void setPaZonesTopic(String topic) {
        paZoneTopic = topic;
    }

    public void setServiceInterruptionTopic(String topic) {
        statusTopic = topic;
    }

    public String getPaTopic() {
        // Empty instead of null until a topic is set or after reset, so callers can compare or
        // subscribe without a null check.
        return paTopic == null ? "" : paTopic;
    }

    public String getPaZoneTopic() {
        return paZoneTopic == null ? "" : paZoneTopic;
    }

    public String getStatusTopic() {
        return statusTopic == null ? "" : statusTopic;
    }
}
