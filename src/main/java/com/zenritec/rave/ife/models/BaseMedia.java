/*
 * Holds the fields that media items share and derives values from them. The poster URL comes from
 * the links map, and the article image comes from the first asset of type "IMAGE". Each article
 * image getter searches the assets again. Each has its own fallback when there is no image: a null
 * URL, an empty caption, or height 0.
 */
package com.zenritec.rave.ife.models;

import android.text.TextUtils;

import com.zenritec.rave.ife.utils.UrlHelper;

import java.util.Map;

/**
 * What a media item and a series collection have in common. type picks the details screen:
 * "VIDEO", "AUDIO", "ARTICLE", "PUBLICATION", "SingleEpisode" or "BoxedEpisode".
 */
public class BaseMedia {
    public int mediaId;
    public String type;
    public String title;
    public String synopsis;
    public String rating;
    public String artists;
    public String directors;
    public int year;
    public int runtimeSeconds;
    public String[] genres;
    public MediaAsset[] assets;
    /**
     * Key "poster": the poster image.
     */
    public Map<String, Link> links;

    /**
     * Null without a poster link.
     */
    public String getPosterUrl() {
        // A null link and an empty href both give null, so callers need only one null check.
        if (links == null || links.get("poster") == null || TextUtils.isEmpty(links.get("poster").href)) {
            return null;
        }
        return UrlHelper.normalizeUrl(links.get("poster").href);
    }

    /**
     * The genres separated by ", ", or "" without genres.
     */
    public String getGenresList() {
        // For example, genres {"Drama", "Comedy"} give "Drama, Comedy".
        return genres == null ? "" : TextUtils.join(", ", genres);
    }

    public String getArticleImageUrl() {
        MediaAsset image = findAsset("IMAGE");
        return image != null ? image.playUrl : null;
    }

    public String getArticleImageCaption() {
        MediaAsset image = findAsset("IMAGE");
        return image != null ? image.title : "";
    }

    public int getArticleImageHeight() {
        MediaAsset image = findAsset("IMAGE");
        return image != null ? image.height : 0;
    }

    /**
     * The first asset of the given type, or null.
     */
    protected MediaAsset findAsset(String assetType) {
        if (assets != null) {
            for (MediaAsset asset : assets) {
                // The argument is the receiver of equals, so assetType must not be null; an asset
                // whose type is null simply does not match.
                if (assetType.equals(asset.type)) {
                    return asset;
                }
            }
        }
        return null;
    }
}
