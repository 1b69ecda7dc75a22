package com.zenritec.rave.ife.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A movie, episode, album, news article or publication with its assets.
 */
public class Media extends BaseMedia {
    public int episodeNumber;
    /**
     * Season label of an episode, e.g. "1".
     */
    public String season;
    public String authors;
    public String publisher;
    public String displayDate;
    public String volumeNumber;
    public String publicationDate;
    public int pages;

    public MediaAsset getMovieAsset() {
        return findAsset("MOVIE");
    }

    public MediaAsset getTrailerAsset() {
        return findAsset("TRAILER");
    }

    public MediaAsset getPDFAsset() {
        return findAsset("PDF");
    }

    /**
     * The web reader page of a publication.
     */
    public MediaAsset getPublication() {
        return findAsset("PUBLICATION");
    }

    /**
     * The article text of a news item.
     */
    public MediaAsset getHtmlContent() {
        return findAsset("HTML");
    }

    /**
     * True when the publication is read as a downloaded PDF rather than in the web reader.
     */
    public boolean isNativePdf() {
        return getPDFAsset() != null;
    }

    public boolean hasNewsMovie() {
        return getMovieAsset() != null;
    }

    public boolean hasNewsText() {
        return getHtmlContent() != null;
    }

    /**
     * The audio tracks ordered by track number; the playback state's track index refers to this
     * order.
     */
    public MediaAsset[] getSortedTracks() {
        List<MediaAsset> tracks = new ArrayList<>();
        if (assets != null) {
            for (MediaAsset asset : assets) {
                if ("TRACK".equals(asset.type)) {
                    tracks.add(asset);
                }
            }
        }
        Collections.sort(tracks, new Comparator<MediaAsset>() {
            @Override
            public int compare(MediaAsset first, MediaAsset second) {
                return first.track < second.track ? -1 : (first.track == second.track ? 0 : 1);
            }
        });
        return tracks.toArray(new MediaAsset[tracks.size()]);
    }
}
