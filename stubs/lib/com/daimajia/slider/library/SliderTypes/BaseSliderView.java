// Stand-in for an image slider library's slide (com.daimajia.slider.library.SliderTypes.BaseSliderView).
// A slide supplies its own view: subclasses implement getView(), which SliderLayout calls each time
// its pager (support ViewPager) shows the slide's page.
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.view.View;

public abstract class BaseSliderView {

    /** How a slide's image fills its page. */
    public enum ScaleType {
        /** Fill the page keeping the aspect ratio, cropping the overflow evenly (ImageView CENTER_CROP). */
        FitCenterCrop
    }

    private final Context context;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public BaseSliderView setScaleType(ScaleType type) {
        // This stub ignores the scale type. The real BaseSliderView stores it and applies it to
        // the slide's image when it loads.
        return this;
    }

    /**
     * The slide's page. Called whenever the pager puts the page on screen, and the pager removes
     * the view again when the page leaves, so it may return a new view or the same one each time
     * (the same one must have no parent by then, which the pager ensures).
     */
    public abstract View getView();
}
