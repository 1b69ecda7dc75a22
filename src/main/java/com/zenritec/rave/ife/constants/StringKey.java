/*
 * Pairs each themeable element with its key in the theme manifest's mappings and with the bundled
 * resource used when no mapping is given. Each constant fixes one key string and one R resource id
 * at compile time. The key is the constant name in lower camel case: COLOR_MENU_DIVIDER becomes
 * "colorMenuDivider". The constants are kept in alphabetical order, and the enum holds no lookup
 * logic; callers pick a constant and read getKey() and getResId().
 */
package com.zenritec.rave.ife.constants;

import com.zenritec.s7.ife.R;

/**
 * Keys of the theme manifest's "mappings". getKey() is the mapping key; getResId() is the local
 * resource used without a mapping: a colour (COLOR_*), a string (STR_*) or a drawable (images and
 * buttons).
 */
public enum StringKey {
    /**
     * Image and button constants carry drawable resource ids, so callers must load them as
     * drawables.
     */
    ACTION_BAR_LOGO("actionBarLogo", R.drawable.rw_theme_action_bar_logo),
    AUDIO_PLAYING_BAR_MENU_BUTTON("audioPlayingBarMenuButton", R.drawable.rw_theme_audio_menu_button),
    AUDIO_PLAYING_BAR_PAUSE_BUTTON("audioPlayingBarPauseButton", R.drawable.rw_theme_audio_pause_button),
    AUDIO_PLAYING_BAR_PLAY_BUTTON("audioPlayingBarPlayButton", R.drawable.rw_theme_audio_play_button),
    /**
     * COLOR_* constants carry colour resource ids, which a caller must resolve as colours, not as
     * drawables or text.
     */
    COLOR_ACTION_BAR_BACKGROUND("colorActionBarBackground", R.color.rw_theme_action_bar_background),
    /**
     * Shares rw_text_view_main with COLOR_AUDIO_PLAYING_PRIMARY_TEXT_COLOR and COLOR_PAIR_TEXT, so
     * changing that one colour resource changes the default of all three.
     */
    COLOR_ACTION_BAR_TEXT("colorActionBarText", R.color.rw_text_view_main),
    COLOR_ACTIVE_ELEMENT("colorActiveElement", R.color.rw_theme_active_element),
    COLOR_AUDIO_OVERLAY_BG("colorAudioOverlayBg", R.color.rw_theme_audio_overlay_bg),
    COLOR_AUDIO_PLAYING_BAR_BG_COLOR("colorAudioPlayingBarBgColor", R.color.rw_theme_audio_playing_bar_bg),
    COLOR_AUDIO_PLAYING_PRIMARY_TEXT_COLOR("colorAudioPlayingPrimaryTextColor", R.color.rw_text_view_main),
    /**
     * Uses the shared rw_text_secondary colour rather than a theme-specific one.
     */
    COLOR_AUDIO_PLAYING_SECONDARY_TEXT_COLOR("colorAudioPlayingSecondaryTextColor", R.color.rw_text_secondary),
    COLOR_MENU_DIVIDER("colorMenuDivider", R.color.rw_theme_menu_divider),
    COLOR_MENU_ITEM_ACTIVE("colorMenuItemActive", R.color.rw_theme_menu_item_active),
    COLOR_MENU_ITEM_NORMAL("colorMenuItemNormal", R.color.rw_theme_menu_item_normal),
    COLOR_NEWS_DETAILS_DARK_PRIMARY_COLOR("colorNewsDetailsDarkPrimaryColor", R.color.rw_theme_news_details_dark_primary),
    COLOR_NEWS_DETAILS_DARK_SECONDARY_COLOR("colorNewsDetailsDarkSecondaryColor", R.color.rw_theme_news_details_dark_secondary),
    COLOR_NEWS_DETAILS_LIGHT_BG("colorNewsDetailsLightBg", R.color.rw_theme_news_details_light_bg),
    /**
     * The two light news text colours fall back to the shared rw_news_text_color and
     * rw_news_text_secondary resources, not to rw_theme_ ones.
     */
    COLOR_NEWS_DETAILS_LIGHT_PRIMARY_COLOR("colorNewsDetailsLightPrimaryColor", R.color.rw_news_text_color),
    COLOR_NEWS_DETAILS_LIGHT_SECONDARY_COLOR("colorNewsDetailsLightSecondaryColor", R.color.rw_news_text_secondary),
    COLOR_PAIR_PROGRESS("colorPairProgress", R.color.rw_theme_pair_progress),
    COLOR_PAIR_PROGRESS_ACTIVE("colorPairProgressActive", R.color.rw_theme_pair_progress_active),
    COLOR_PAIR_STRIPE("colorPairStripe", R.color.rw_theme_pair_stripe),
    COLOR_PAIR_TEXT("colorPairText", R.color.rw_text_view_main),
    COLOR_TEXT_MENU_NORMAL("colorTextMenuNormal", R.color.rw_theme_text_menu_normal),
    COLOR_TEXT_MENU_SELECTED("colorTextMenuSelected", R.color.rw_theme_text_menu_selected),
    COLOR_TTD_FLIGHT_ACTIVE("colorTtdFlightActive", R.color.rw_theme_ttd_flight_active),
    COLOR_TTD_FLIGHT_NORMAL("colorTtdFlightNormal", R.color.rw_theme_ttd_flight_normal),
    /**
     * The plain and dark close buttons have separate keys and drawables, so each must be mapped on
     * its own.
     */
    DETAILS_CLOSE_BUTTON("detailsCloseButton", R.drawable.rw_theme_close_button),
    DETAILS_CLOSE_BUTTON_DARK("detailsCloseButtonDark", R.drawable.rw_theme_close_button_dark),
    DETAILS_LIST_ITEM_PAUSE_BUTTON("detailsListItemPauseButton", R.drawable.rw_theme_list_pause_button),
    DETAILS_LIST_ITEM_PLAY_ACTIVE_BUTTON("detailsListItemPlayActiveButton", R.drawable.rw_theme_list_play_active_button),
    DETAILS_LIST_ITEM_PLAY_BUTTON("detailsListItemPlayButton", R.drawable.rw_theme_list_play_button),
    DETAILS_PLAY_BUTTON("detailsPlayButton", R.drawable.rw_theme_details_play_button),
    DETAILS_READ_BUTTON("detailsReadButton", R.drawable.rw_theme_details_read_button),
    DETAILS_READ_MORE_BUTTON("detailsReadMoreButton", R.drawable.rw_theme_details_read_more_button),
    DETAILS_TRAILER_BUTTON("detailsTrailerButton", R.drawable.rw_theme_details_trailer_button),
    NAV_ACTION_BAR_ICON("navActionBarIcon", R.drawable.rw_theme_nav_menu_icon),
    NEWS_ABC_BUTTON_DARK("newsAbcButtonDark", R.drawable.rw_theme_news_abc_dark),
    NEWS_ABC_BUTTON_LIGHT("newsAbcButtonLight", R.drawable.rw_theme_news_abc_light),
    NEWS_FONT_BUTTON_DARK("newsFontButtonDark", R.drawable.rw_theme_news_font_dark),
    NEWS_FONT_BUTTON_DARK_BIG("newsFontButtonDarkBig", R.drawable.rw_theme_news_font_dark_big),
    NEWS_FONT_BUTTON_LIGHT("newsFontButtonLight", R.drawable.rw_theme_news_font_light),
    NEWS_FONT_BUTTON_LIGHT_BIG("newsFontButtonLightBig", R.drawable.rw_theme_news_font_light_big),
    NEWS_VIDEO_INDICATOR("newsVideoIndicator", R.drawable.rw_theme_news_video_indicator),
    PAIR_BUTTON("pairButton", R.drawable.rw_theme_pair_button),
    PAIR_GUIDE_BG("pairGuideBg", R.drawable.rw_theme_pair_guide_bg),
    PAIR_ICON_NORMAL("pairIconNormal", R.drawable.rw_theme_pair_icon_normal),
    PAIR_ICON_SELECTION("pairIconSelection", R.drawable.rw_theme_pair_icon_selection),
    PAIR_INPUT("pairInput", R.drawable.rw_theme_pair_input),
    PAIR_SUCCESS("pairSuccess", R.drawable.rw_theme_pair_success),
    /**
     * STR_* constants carry string resource ids and must be resolved as text.
     */
    STR_APLAYER_SERVICE_PLAYING("strAplayerServicePlaying", R.string.rw_theme_str_aplayer_service_playing),
    STR_DETAILS_DIRECTED_BY("strDetailsDirectedBy", R.string.rw_theme_str_details_directed_by),
    STR_DETAILS_EPISODE("strDetailsEpisode", R.string.rw_theme_str_details_episode),
    STR_DETAILS_EPISODES("strDetailsEpisodes", R.string.rw_theme_str_details_episodes),
    STR_DETAILS_MIN("strDetailsMin", R.string.rw_theme_str_details_min),
    STR_DETAILS_PAGES_COUNT("strDetailsPagesCount", R.string.rw_theme_str_details_pages_count),
    STR_DETAILS_SEASON("strDetailsSeason", R.string.rw_theme_str_details_season),
    STR_DETAILS_STARRING("strDetailsStarring", R.string.rw_theme_str_details_starring),
    STR_DETAILS_TRAILER("strDetailsTrailer", R.string.rw_theme_str_details_trailer),
    STR_PRESS_BACK_AGAIN("strPressBackAgain", R.string.rw_theme_str_press_back_again),
    STR_TERMS_AGREE("strTermsAgree", R.string.rw_theme_str_terms_agree),
    TTD_AIRPLANE_ICON("ttdAirplaneIcon", R.drawable.rw_theme_ttd_airplane),
    TTD_END_POINT_ICON("ttdEndPointIcon", R.drawable.rw_theme_ttd_end),
    TTD_START_POINT_ICON("ttdStartPointIcon", R.drawable.rw_theme_ttd_start);

    /**
     * The manifest lookup key. Each constant has a different one, so a key names at most one
     * element.
     */
    private final String key;
    /**
     * An R resource id whose kind (colour, string or drawable) the enum does not record; callers
     * know it only from the constant's prefix or group.
     */
    private final int resId;

    StringKey(String key, int resId) {
        this.key = key;
        this.resId = resId;
    }

    public String getKey() {
        return key;
    }

    public int getResId() {
        return resId;
    }
}
