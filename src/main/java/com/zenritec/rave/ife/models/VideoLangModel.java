package com.zenritec.rave.ife.models;

import java.util.Comparator;

/**
 * A row of the player's audio or subtitle list: the shown title and the engine's track number
 * (-1 for "off").
 */
public class VideoLangModel {
    /**
     * For the tracks in the interface languages: the engine's track order, as the content lists
     * them.
     */
    public static final Comparator<VideoLangModel> SPECIAL_TITLE_COMPARATOR = new Comparator<VideoLangModel>() {
        @Override
        public int compare(VideoLangModel first, VideoLangModel second) {
            return first.index < second.index ? -1 : (first.index == second.index ? 0 : 1);
        }
    };

    /**
     * For the other tracks: alphabetical by title, ignoring case.
     */
    public static final Comparator<VideoLangModel> TITLE_COMPARATOR = new Comparator<VideoLangModel>() {
        @Override
        public int compare(VideoLangModel first, VideoLangModel second) {
            return String.CASE_INSENSITIVE_ORDER.compare(first.title, second.title);
        }
    };

    public final String title;
    public final int index;

    public VideoLangModel(String title, int index) {
        this.title = title;
        this.index = index;
    }
}
