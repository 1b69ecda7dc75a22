/*
 * Holds the two configuration states, READY and NOT_READY, with no values attached.
 */
package com.zenritec.rave.ife.data;

/**
 * Status of the configuration the server sends; only READY lets the app start.
 */
public enum ConfigStatus {
    READY,
    NOT_READY
}
