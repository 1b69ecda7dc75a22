/*
 * Supplies the concrete shared instance and the branding table for this build. initialize must run
 * before getInstance returns anything. It builds the object, stores it in the static field and
 * then runs setUp. During setUp, the overridden initBrandingViews sets the font names in
 * ServerUrls and registers a fixed set of named views, each with its own icon resources. The base
 * method then adds the pairing view when pairing is enabled. Views registered here can later be
 * changed in place by theme models.
 */
package com.zenritec.rave.ife.application;

import android.content.Context;

import com.zenritec.rave.ife.config.Fonts;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.s7.ife.R;

public class BrandingConfig extends AppCore {

    public BrandingConfig(Context context) {
        super(context);
    }

    /**
     * instance is assigned before setUp runs, so getInstance already returns this object while it
     * is being set up.
     */
    public static void initialize(Context context){
        instance = new BrandingConfig(context);
        instance.setUp();
    }

    /**
     * setUp calls this override after refreshConfiguration.
     */
    @Override
    protected void initBrandingViews() {
        // The medium and light fonts are named by file here, while the regular font comes from
        // Fonts.REGULAR_FONT_NAME.
        ServerUrls.mediumFontName = "NimbusSanNov-Bol.otf";
        ServerUrls.regularFontName = Fonts.REGULAR_FONT_NAME;
        ServerUrls.lightFontName = "NimbusSanNov-Med.otf";
        // getBrandingView falls back to this entry for unknown names.
        // updateOrCreateBrandingViewFromExternalViewModel copies it for keys it has not seen.
        brandingViews.put("default", new BrandingView(
                "default",
                R.color.rw_default_background,
                R.color.rw_text_view_main,
                R.color.rw_text_secondary,
                R.color.rw_details_page_background,
                R.color.rw_details_text_main_color,
                R.color.rw_details_text_secondary_color,
                R.drawable.rw_default,
                R.drawable.rw_default));

        brandingViews.put("ereader", new BrandingView(
                "ereader",
                R.color.rw_default_background,
                R.color.rw_text_view_main,
                R.color.rw_text_secondary,
                R.color.rw_details_page_background,
                R.color.rw_details_text_main_color,
                R.color.rw_details_text_secondary_color,
                R.drawable.rw_ereader,
                R.drawable.rw_ereader));

        // Unlike most entries, this one passes a drawable rather than a color as its first
        // background resource.
        brandingViews.put("home", new BrandingView(
                "home",
                R.drawable.rw_bg,
                R.color.rw_text_view_main,
                R.color.rw_text_secondary,
                R.color.rw_details_page_background,
                R.color.rw_details_text_main_color,
                R.color.rw_details_text_secondary_color,
                R.drawable.rw_home,
                R.drawable.rw_home));

        brandingViews.put("kids", new BrandingView(
                "kids",
                R.color.rw_default_background,
                R.color.rw_text_view_main,
                R.color.rw_text_secondary,
                R.color.rw_details_page_background,
                R.color.rw_details_text_main_color,
                R.color.rw_details_text_secondary_color,
                R.drawable.rw_kids,
                R.drawable.rw_kids));

        // Uses a map-specific background and secondary text color, with the shared detail colors.
        brandingViews.put("map", new BrandingView(
                "map",
                R.color.rw_map_background,
                R.color.rw_text_view_main,
                R.color.rw_text_secondary_map,
                R.color.rw_details_page_background,
                R.color.rw_details_text_main_color,
                R.color.rw_details_text_secondary_color,
                R.drawable.rw_map,
                R.drawable.rw_map));

        brandingViews.put("movies", new BrandingView(
                "movies",
                R.color.rw_default_background,
                R.color.rw_text_view_main,
                R.color.rw_text_secondary,
                R.color.rw_details_page_background,
                R.color.rw_details_text_main_color,
                R.color.rw_details_text_secondary_color,
                R.drawable.rw_movies,
                R.drawable.rw_movies));

        brandingViews.put("music", new BrandingView(
                "music",
                R.color.rw_default_background,
                R.color.rw_text_view_main,
                R.color.rw_text_secondary,
                R.color.rw_details_page_background,
                R.color.rw_details_text_main_color,
                R.color.rw_details_text_secondary_color,
                R.drawable.rw_music,
                R.drawable.rw_music));

        // Uses drawables for both background arguments and news-specific text colors.
        brandingViews.put("news", new BrandingView(
                "news",
                R.drawable.rw_news_guide_bg,
                R.color.rw_news_text_color,
                R.color.rw_news_text_secondary,
                R.drawable.rw_news_guide_bg,
                R.color.rw_news_text_color,
                R.color.rw_text_view_large_text,
                R.drawable.rw_news,
                R.drawable.rw_news));

        brandingViews.put("s7", new BrandingView(
                "s7",
                R.color.rw_default_background,
                R.color.rw_text_view_main,
                R.color.rw_text_secondary,
                R.color.rw_details_page_background,
                R.color.rw_details_text_main_color,
                R.color.rw_details_text_secondary_color,
                R.drawable.rw_s7,
                R.drawable.rw_s7));

        // Runs last, so the pairing view is added after this table. put replaces an entry under
        // the same key if one already exists.
        super.initBrandingViews();
    }

}
