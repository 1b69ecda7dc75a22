// Stand-in for an image slider library's pager (com.daimajia.slider.library.Tricks.ViewPagerEx):
// the support library's android.support.v4.view.ViewPager, with a page-change listener type of its
// own and a settable page-change duration.
package com.daimajia.slider.library.Tricks;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ViewPagerEx extends ViewPager {

    public ViewPagerEx(Context context) {
        super(context);
    }

    /** Page-change callbacks; SliderLayout passes the pager's events on to them. */
    public interface OnPageChangeListener {

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        /** state is one of ViewPager.SCROLL_STATE_*. */
        void onPageScrollStateChanged(int state);
    }

    /**
     * Every programmatic page change (setCurrentItem with smooth scroll) then takes durationMs,
     * eased by interpolator (ViewPager's own easing when null). The pager's scroller is private,
     * so it is replaced by reflection; if that fails the pager keeps its own timing.
     */
    public void setScrollDuration(final int durationMs, Interpolator interpolator) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new Scroller(getContext(), interpolator) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy, durationMs);
                }
            });
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // keeps ViewPager's timing
        }
    }
}
