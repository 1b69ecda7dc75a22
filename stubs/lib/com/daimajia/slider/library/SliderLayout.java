// Stand-in for an image slider library's slider (com.daimajia.slider.library.SliderLayout). A
// FrameLayout holding a support ViewPager (ViewPagerEx) that pages the added slides (each slide
// supplies its view, see BaseSliderView) and cycles them on a Handler timer: startAutoCycle() starts
// cycling, pauseAutoCycle() pauses and stopAutoCycle() stops it. A touch pauses cycling; it comes back
// after the touch when autoRecover is true. While cyclingDisabled is true, startAutoCycle() does not
// start cycling.
package com.daimajia.slider.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import java.util.ArrayList;
import java.util.List;

public class SliderLayout extends FrameLayout {

    /** Page transitions. */
    public enum Transformer {
        /** The pager's plain sideways slide. */
        Default
    }

    /** Cycling that a touch paused starts again after the touch. */
    public boolean autoRecover = true;

    /** Cycling is off for good: startAutoCycle() does nothing. */
    public boolean cyclingDisabled;

    private final ViewPagerEx pager;
    private final List<BaseSliderView> slides = new ArrayList<>();
    private final List<ViewPagerEx.OnPageChangeListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SliderAdapter adapter = new SliderAdapter();

    private long duration = 4000;
    private boolean cycling;
    private boolean pausedByTouch;

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            if (slides.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % slides.size(), true);
            }
            handler.postDelayed(this, duration);
        }
    };

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPagerEx(context);
        pager.setAdapter(adapter);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                for (ViewPagerEx.OnPageChangeListener listener : new ArrayList<>(listeners)) {
                    listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (ViewPagerEx.OnPageChangeListener listener : new ArrayList<>(listeners)) {
                    listener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (ViewPagerEx.OnPageChangeListener listener : new ArrayList<>(listeners)) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    /** Adds a slide at the end. */
    public void addSlider(BaseSliderView slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
    }

    /** Removes all slides. */
    public void removeAllSliders() {
        slides.clear();
        adapter.notifyDataSetChanged();
    }

    /** Time one page change takes, eased by interpolator (the pager's easing when null). */
    public void setSliderTransformDuration(int durationMs, Interpolator interpolator) {
        pager.setScrollDuration(durationMs, interpolator);
    }

    /** Adds a page-change listener (once). */
    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Removes a page-change listener. */
    public void removeOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    /** Shows dots for the slides in indicator. */
    public void setCustomIndicator(PagerIndicator indicator) {
        indicator.setViewPager(pager);
    }

    public void setPresetTransformer(Transformer transformer) {
        // This stub ignores the transformer and always sets no page transformer, which gives the
        // pager's plain slide; the real SliderLayout builds and applies the page transformer that
        // matches the chosen preset.
        pager.setPageTransformer(false, null);
    }

    /** Time each page stays before cycling moves on, in ms. */
    public void setDuration(long durationMs) {
        duration = durationMs;
        if (cycling) {
            handler.removeCallbacks(cycle);
            handler.postDelayed(cycle, duration);
        }
    }

    /** Starts or resumes cycling, unless cyclingDisabled is true. */
    public void startAutoCycle() {
        if (cyclingDisabled) {
            return;
        }
        cycling = true;
        pausedByTouch = false;
        handler.removeCallbacks(cycle);
        handler.postDelayed(cycle, duration);
    }

    /** Pauses cycling. */
    public void pauseAutoCycle() {
        cycling = false;
        handler.removeCallbacks(cycle);
    }

    /** Stops cycling, also one a touch paused. */
    public void stopAutoCycle() {
        pauseAutoCycle();
        pausedByTouch = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (cycling) {
                    pauseAutoCycle();
                    pausedByTouch = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pausedByTouch) {
                    pausedByTouch = false;
                    if (autoRecover) {
                        startAutoCycle();
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private class SliderAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = slides.get(position).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
