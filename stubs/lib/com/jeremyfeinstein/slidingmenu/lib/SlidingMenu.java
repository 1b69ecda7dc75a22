// Stand-in for a sliding side-menu library's view (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu),
// which no registry serves here. A small FrameLayout of its own: attachToActivity moves the activity's
// content above a left side menu; showMenu() shifts the content right by the menu width,
// showContent() shifts it back and hides the menu. A swipe from the left margin opens the menu (when sliding is
// enabled and the touch mode is TOUCHMODE_MARGIN); a tap on the shifted content closes it. The menu
// opens and closes at once, without drag physics.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Whether the menu is open is held only in menuShowing, which showMenu, showContent, dispatchDraw
 * and the touch tracking all read; call setMenu after attachToActivity so that the menu is
 * inflated with the activity's inflater.
 */
public class SlidingMenu extends FrameLayout {

    /** The menu lies to the left of the content (the only mode). */
    public static final int LEFT = 0;
    /** A swipe starting at the left margin of the content opens the menu. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** No swipe opens the menu. */
    public static final int TOUCHMODE_NONE = 2;
    /** attachToActivity takes the activity's content view (not the whole window). */
    public static final int SLIDING_CONTENT = 1;

    private static final int MARGIN_DP = 32;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private final int marginWidth;

    private Activity activity;
    private int behindWidth;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    private OnOpenListener onOpenListener;

    private float downX;
    private boolean tracking;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        above = new FrameLayout(context);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
    }

    public interface OnOpenListener {
        void onOpen();
    }

    /** Only LEFT exists. */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    /** Drawn along the left edge of the content while the menu shows. */
    public void setShadowDrawable(int resId) {
        shadowDrawable = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
        behind.getLayoutParams().width = behindWidth;
        behind.requestLayout();
        if (menuShowing) {
            above.setTranslationX(behindWidth);
        }
    }

    /** The menu opens at once, so there is no partly open menu to fade. */
    public void setFadeDegree(float fadeDegree) {
    }

    /** Swipes open the menu only while sliding is enabled. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    /**
     * Moves the activity's content view into this view, above the menu, and puts this view in its
     * place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored here and the activity's content view is always moved, unlike the
        // library, which moves the window's decor content instead when given SLIDING_WINDOW.
        this.activity = activity;
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View content = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            above.addView(content);
        }
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the menu layout with the activity's LayoutInflater, so <fragment> tags in it create
     * their fragments in the activity's FragmentManager.
     */
    public void setMenu(int layoutResId) {
        LayoutInflater inflater = activity != null ? activity.getLayoutInflater() : LayoutInflater.from(getContext());
        behind.removeAllViews();
        inflater.inflate(layoutResId, behind, true);
    }

    /** Shows the menu. */
    public void showMenu() {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        behind.setVisibility(VISIBLE);
        above.setTranslationX(behindWidth);
        invalidate();
        if (onOpenListener != null) {
            onOpenListener.onOpen();
        }
    }

    /** Shows the content (hides the menu). */
    public void showContent() {
        if (!menuShowing) {
            return;
        }
        menuShowing = false;
        above.setTranslationX(0);
        behind.setVisibility(INVISIBLE);
        invalidate();
    }

    /** Whether the menu is showing. */
    public boolean isMenuShowing() {
        return menuShowing;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (menuShowing && shadowDrawable != null && shadowWidth > 0) {
            int right = (int) (above.getLeft() + above.getTranslationX());
            shadowDrawable.setBounds(right - shadowWidth, 0, right, getHeight());
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        // Keeps the rest of a gesture this view follows when no child took its down.
        return event.getActionMasked() != MotionEvent.ACTION_DOWN || tracking;
    }

    /**
     * Follows one gesture: a down on the shifted content, then an up, closes the menu; a down
     * within the left margin, then a move right by more than the touch slop, opens it. Returns
     * true when this view takes the gesture from its children.
     */
    private boolean track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                if (menuShowing) {
                    tracking = downX >= behindWidth;
                    return tracking;
                }
                // Any touch mode other than TOUCHMODE_MARGIN turns off swiping here, unlike the
                // library, where TOUCHMODE_FULLSCREEN lets a swipe from anywhere on the content
                // open the menu.
                tracking = slidingEnabled && touchModeAbove == TOUCHMODE_MARGIN && downX <= marginWidth;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !menuShowing && event.getX() - downX > touchSlop) {
                    tracking = false;
                    showMenu();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (tracking && menuShowing) {
                    showContent();
                }
                tracking = false;
                return false;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return false;
            default:
                return false;
        }
    }
}
