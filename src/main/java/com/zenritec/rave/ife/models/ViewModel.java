package com.zenritec.rave.ife.models;

/**
 * A view's look as the theme manifest gives it; merged into a BrandingView.
 */
public class ViewModel {
    public String guidePageBg;
    public String background;
    public String guidePagePrimaryTextColor;
    public String guidePageSecondaryTextColor;
    public String detailPageBg;
    public String detailPagePrimaryTextColor;
    public String detailPageSecondaryTextColor;
    public String iconNormal;
    public String iconSelected;
    public String headerIcon;
}
