/*
 * Describes one themed view by name, pairing each theme string with a local resource id field. A
 * view is either built from explicit resource ids, or made by initBrandingViewWithDefault, which
 * copies every theme and resource value of a default view under a new name. The copy's fields can
 * then be overridden one by one without touching the default.
 */
package com.zenritec.rave.ife.models;

/**
 * The look of one view (category kind): colours and images from the theme, with local resource
 * ids as fallbacks. Theme values are colour strings ("#...") or image paths in the theme
 * directory; an empty value means the local resource is used.
 */
public class BrandingView {
    /**
     * Final, so a view copied from a default keeps the name it was given.
     */
    public final String name;

    public String guidePageBg;
    public String guidePagePrimaryColor;
    public String guidePageSecondaryColor;
    public String detailPageBg;
    public String detailPagePrimaryColor;
    public String detailPageSecondaryColor;
    public String iconNormal;
    public String iconSelected;
    public String headerIcon;
    public String additionalData;

    /**
     * Resource ids; -1 means none.
     */
    public int localGuidePageBg = -1;
    public int localGuidePagePrimaryColor = -1;
    public int localGuidePageSecondaryColor = -1;
    public int localDetailPageBg = -1;
    public int localDetailPagePrimaryColor = -1;
    public int localDetailPageSecondaryColor = -1;
    public int localIcon = -1;
    public int localIconActive = -1;

    /**
     * Leaves every resource id at -1 and every theme value null.
     */
    public BrandingView(String name) {
        this.name = name;
    }

    /**
     * All eight parameters are ints, so arguments given in the wrong order still compile but
     * assign the wrong resources.
     */
    public BrandingView(String name, int localGuidePageBg, int localGuidePagePrimaryColor,
                        int localGuidePageSecondaryColor, int localDetailPageBg,
                        int localDetailPagePrimaryColor, int localDetailPageSecondaryColor,
                        int localIcon, int localIconActive) {
        this.name = name;
        this.localGuidePageBg = localGuidePageBg;
        this.localGuidePagePrimaryColor = localGuidePagePrimaryColor;
        this.localGuidePageSecondaryColor = localGuidePageSecondaryColor;
        this.localDetailPageBg = localDetailPageBg;
        this.localDetailPagePrimaryColor = localDetailPagePrimaryColor;
        this.localDetailPageSecondaryColor = localDetailPageSecondaryColor;
        this.localIcon = localIcon;
        this.localIconActive = localIconActive;
    }

    /**
     * A new view named name with all values copied from defaultView.
     */
    public static BrandingView initBrandingViewWithDefault(String name, BrandingView defaultView) {
        // Resource ids are passed through the constructor, and theme strings are copied field by
        // field afterwards. A field added to this class has to be copied in one of these two
        // places, or copies keep its initial value.
        BrandingView view = new BrandingView(name, defaultView.localGuidePageBg,
                defaultView.localGuidePagePrimaryColor, defaultView.localGuidePageSecondaryColor,
                defaultView.localDetailPageBg, defaultView.localDetailPagePrimaryColor,
                defaultView.localDetailPageSecondaryColor, defaultView.localIcon,
                defaultView.localIconActive);
        // Strings are immutable, so changing a value on the copy never changes defaultView.
        view.guidePageBg = defaultView.guidePageBg;
        view.guidePagePrimaryColor = defaultView.guidePagePrimaryColor;
        view.guidePageSecondaryColor = defaultView.guidePageSecondaryColor;
        view.detailPageBg = defaultView.detailPageBg;
        view.detailPagePrimaryColor = defaultView.detailPagePrimaryColor;
        view.detailPageSecondaryColor = defaultView.detailPageSecondaryColor;
        view.iconNormal = defaultView.iconNormal;
        view.iconSelected = defaultView.iconSelected;
        view.headerIcon = defaultView.headerIcon;
        view.additionalData = defaultView.additionalData;
        return view;
    }
}
