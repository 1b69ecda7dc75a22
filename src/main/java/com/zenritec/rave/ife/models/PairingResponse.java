package com.zenritec.rave.ife.models;

/**
 * Answer of the pairing server's calls.
 */
public class PairingResponse {
    public String apiVersion;
    public boolean paired;
    public String seatNumber;
    /**
     * Name of the control page to show while paired.
     */
    public String currentPage;
}
