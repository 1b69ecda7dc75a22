package com.zenritec.rave.ife.models;

import java.util.Map;

/**
 * One playable or viewable part of a media item. type is one of "MOVIE", "TRAILER", "TRACK",
 * "HTML", "IMAGE", "PDF", "PUBLICATION"; playUrl is where its content is fetched.
 */
public class MediaAsset {
    public String assetId;
    public String type;
    public String title;
    public String artists;
    /**
     * Track number of an audio track.
     */
    public int track;
    public int runtimeSeconds;
    /**
     * Duration as text, e.g. "3:25".
     */
    public String runtime;
    public String playUrl;
    public boolean encrypted;
    /**
     * Height of an image asset.
     */
    public int height;
    /**
     * Key "token": where a movie or trailer's playback token is requested.
     */
    public Map<String, Link> links;
}
