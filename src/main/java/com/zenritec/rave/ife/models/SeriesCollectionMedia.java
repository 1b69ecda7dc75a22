package com.zenritec.rave.ife.models;

/**
 * A series with its episodes. A "SingleEpisode" series has exactly one.
 */
public class SeriesCollectionMedia extends BaseMedia {
    public Media[] episodes;

    /**
     * The first episode, or null without episodes.
     */
    public Media getSingleEpisode() {
        return episodes != null && episodes.length > 0 ? episodes[0] : null;
    }
}
