/*
 * Supplies a fixed text prefix for each log area; CONNECTION messages start with "[CONNECTION] ",
 * trailing space included.
 */
package com.zenritec.rave.ife.log;

/**
 * Areas of log messages; getPrefix() starts each message of the area.
 */
public enum LogCategory {
    CONNECTION("[CONNECTION] ");

    private final String prefix;

    LogCategory(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
