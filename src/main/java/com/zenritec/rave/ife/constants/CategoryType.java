/*
 * Names the menu category kinds. Each constant's value repeats its own name, so getValue() and
 * name() give the same string; VIDEO gives "VIDEO".
 */
package com.zenritec.rave.ife.constants;

/**
 * Kinds of menu categories. getValue() is the type string the server sends in Category.type.
 */
public enum CategoryType {
    HOME_SCREEN("HOME_SCREEN"),
    VIDEO("VIDEO"),
    TV("TV"),
    NEWS("NEWS"),
    AUDIO("AUDIO"),
    EREADER("EREADER"),
    MAP_WEB_VIEW("MAP_WEB_VIEW"),
    SURVEY_WEB_VIEW("SURVEY_WEB_VIEW"),
    CONTROL_WEB_VIEW("CONTROL_WEB_VIEW"),
    DEVICE_PAIRING("DEVICE_PAIRING"),
    PORTAL("PORTAL"),
    UNKNOWN("UNKNOWN");

    private final String value;

    CategoryType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
