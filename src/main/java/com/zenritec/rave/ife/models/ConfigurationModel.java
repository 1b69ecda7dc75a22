/*
 * Holds the server configuration and derives from it the visible menu and normalized link URLs.
 * getMenuItemsAccordingToPairing reads PairingManager's state on every call, so the menu has to be
 * requested again after the pairing state changes. All link getters share getLinkUrl, which
 * returns null for a missing or empty href.
 */
package com.zenritec.rave.ife.models;

import android.text.TextUtils;

import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.rave.ife.data.ConfigStatus;
import com.zenritec.rave.ife.managers.PairingManager;
import com.zenritec.rave.ife.utils.UrlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The configuration the server sends for the app's language: menu, languages, topics, flight data
 * and the links to the branding and service status.
 */
public class ConfigurationModel {
    public String opaqueUserId;
    public ConfigStatus status;
    public String passwordHash;
    public Language[] availableLanguages;
    public String currentLanguage;
    public Category[] menuItems;
    /**
     * Keys: "branding" (theme zip), "brandingFolder", "serviceStatus", "playbackEvents".
     */
    public Map<String, Link> links;
    public String deactivationTopic;
    public String flightInfoTopic;
    public String decompressionTopic;
    public String paZonesTopic;
    public String serviceInterruptionTopic;
    /**
     * Seconds between two PLAYING reports.
     */
    public int playerHeartbeatDuration;
    public int timeToDestination;
    public int distanceToDestination;
    public int cityPairDistance;

    /**
     * The menu without the items pairing hides: the pairing item only while pairing is allowed,
     * the control page only while the device is paired. Null while there are no menu items.
     */
    public Category[] getMenuItemsAccordingToPairing() {
        if (menuItems == null) {
            return null;
        }
        // A new array is built on each call and menuItems itself is never changed, so hidden items
        // come back as soon as pairing allows them.
        List<Category> items = new ArrayList<>();
        for (Category category : menuItems) {
            CategoryType type = category.getType();
            if (type == CategoryType.DEVICE_PAIRING && !PairingManager.getInstance().isPairingAllowed()) {
                continue;
            }
            if (type == CategoryType.CONTROL_WEB_VIEW && !PairingManager.getInstance().isPaired()) {
                continue;
            }
            items.add(category);
        }
        // An empty menuItems array, or one whose items are all hidden, gives an empty array rather
        // than null.
        return items.toArray(new Category[items.size()]);
    }

    public String getServiceStatusUrl() {
        return getLinkUrl("serviceStatus");
    }

    public String getPlaybackEventsUrl() {
        return getLinkUrl("playbackEvents");
    }

    public String getBrandingUrl() {
        return getLinkUrl("branding");
    }

    /**
     * Always ends with "/", so file names can be appended.
     */
    public String getBrandingFolderUrl() {
        // For example, a link ending in theme becomes theme/, one already ending in theme/ is
        // kept, and a missing link stays null.
        String url = getLinkUrl("brandingFolder");
        if (url != null && !url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    private String getLinkUrl(String key) {
        // A missing map, a missing key and an empty href all give null.
        if (links == null || links.get(key) == null || TextUtils.isEmpty(links.get(key).href)) {
            return null;
        }
        return UrlHelper.normalizeUrl(links.get(key).href);
    }
}
