package com.zenritec.rave.ife.models;

import java.util.Map;

/**
 * manifest.json of the theme: StringKey mappings, branding views and the two link buttons.
 */
public class ThemeManifest {
    /**
     * StringKey.getKey() to a colour ("#..."), an image path in the theme directory or a text.
     */
    public Map<String, String> mappings;
    public Map<String, ViewModel> views;
    public HomePageButtonModel homePageButtonModel;
    public BackToPortalButtonModel backToPortalButtonModel;
}
