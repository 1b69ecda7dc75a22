package com.zenritec.rave.ife.models;

/**
 * Cabin and service state, from the service status call and from the web socket messages.
 * Null Booleans mean "not part of this message".
 */
public class Server {

    public enum Status {
        ON,
        OFF
    }

    public Status status;
    public Boolean pa_interrupt;
    public Boolean decompression;
    public String[] pa_zones;
    /**
     * Deactivation countdown in seconds.
     */
    public int duration;
    public int timeToDestination;
    public int distanceToDestination;
    public int cityPairDistance;

    public boolean isEntertainmentOn() {
        return status == Status.ON;
    }
}
