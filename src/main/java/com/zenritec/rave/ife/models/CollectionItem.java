/*
 * Holds one list entry and derives two things from it: the normalized thumbnail URL and whether it
 * carries a movie asset.
 */
package com.zenritec.rave.ife.models;

import android.text.TextUtils;

import com.zenritec.rave.ife.utils.UrlHelper;

import java.util.Map;

/**
 * One entry of a collection. Its links: "thumbnail", and "media" (a Media) or
 * "seriesCollection" (a SeriesCollectionMedia, for "SingleEpisode" and "BoxedEpisode" items).
 */
public class CollectionItem {
    public int mediaId;
    public String type;
    public String title;
    public String displayDate;
    public String synopsis;
    public String publisher;
    public int totalMediaItems;
    public int runtimeSeconds;
    public MediaAsset[] assets;
    public Map<String, Link> links;

    /**
     * Null without a thumbnail link.
     */
    public String getThumbnailHref() {
        // A null link or an empty href gives null; otherwise the href is passed through
        // UrlHelper.normalizeUrl.
        if (links == null || links.get("thumbnail") == null || TextUtils.isEmpty(links.get("thumbnail").href)) {
            return null;
        }
        return UrlHelper.normalizeUrl(links.get("thumbnail").href);
    }

    public boolean hasMovieAsset() {
        if (assets != null) {
            for (MediaAsset asset : assets) {
                // The constant is the receiver, so an asset with a null type does not count as a
                // movie; a single MOVIE asset is enough.
                if ("MOVIE".equals(asset.type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
