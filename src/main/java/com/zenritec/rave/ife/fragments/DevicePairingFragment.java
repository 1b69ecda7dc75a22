/*
 * Lets the user pair the device with a seat by typing a code. While paired, it shows the seat
 * number, an unpair button and a control button. Button releases and the keyboard's done action
 * call submitPairCode, unpairDevice or openControl, which pass the work to PairingManager and then
 * call refreshState. refreshState picks one of three screens from PairingManager's pending and
 * paired flags. While a request is pending or the device is paired, it reposts itself every second
 * on the fragment's Handler. Listeners and polling are attached in onResume and removed in
 * onPause.
 */
package com.zenritec.rave.ife.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.managers.PairingManager;
import com.zenritec.rave.ife.utils.ActivityUtils;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.s7.ife.R;

public class DevicePairingFragment extends CategoryFragment implements View.OnTouchListener, TextView.OnEditorActionListener {
    /**
     * Class simple name, used as the tag for AppCore's cancelRequests before each pair or unpair
     * and in onDestroy.
     */
    private static final String TAG = DevicePairingFragment.class.getSimpleName();

    private Button pairButton;
    private Button unpairButton;
    private Button controlButton;
    private EditText pairCodeInput;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * refreshRunnable runs on that thread and can update views when it is the main thread.
     */
    private Handler handler = new Handler();
    private LinearLayout pairedLayout;
    private LinearLayout unpairedLayout;
    private LinearLayout progressFrame;
    /**
     * Each button's rectangle in parent coordinates, recorded on ACTION_DOWN and checked on
     * ACTION_UP so a release that slid off the button does nothing. Each stays null until that
     * button is first pressed.
     */
    private Rect pairButtonBounds;
    private Rect unpairButtonBounds;
    private Rect controlButtonBounds;
    /**
     * One shared instance, so removeCallbacks in refreshState and onPause can drop the queued poll
     * before another is posted or the screen pauses.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshState();
        }
    };
    private TextView seatNumberText;
    private TextView pairText;
    private TextView unpairTitle;
    /**
     * Set in onAttach only when the host context implements PairDeviceListener; otherwise it stays
     * null and pair-state changes and control requests go unreported.
     */
    private PairDeviceListener listener;

    /**
     * Cancels earlier tagged requests, shows the progress frame at once, asks PairingManager to
     * unpair, then lets refreshState choose the screen, which is the polling loading screen while
     * the unpair is pending.
     */
    private void unpairDevice() {
        AppCore.getInstance().cancelRequests(TAG);

        pairedLayout.setVisibility(View.INVISIBLE);
        progressFrame.setVisibility(View.VISIBLE);

        PairingManager.getInstance().unpair();
        refreshState();
    }

    /**
     * Hides the keyboard and clears focus before reading the code. An empty code stops there. A
     * non-empty one is passed to PairingManager as typed, without trimming, and the screen is
     * refreshed.
     */
    private void submitPairCode() {
        AppCore.getInstance().cancelRequests(TAG);

        ActivityUtils.hideKeyboard(getActivity());
        pairCodeInput.clearFocus();
        String pairCode = pairCodeInput.getText().toString();
        if (!TextUtils.isEmpty(pairCode)) {
            PairingManager.getInstance().pair(pairCode);
            refreshState();
        }
    }

    /**
     * Removing queued callbacks first keeps at most one refreshRunnable in the queue, however
     * often this method is called from buttons, onResume or the poll itself.
     */
    private void refreshState() {
        handler.removeCallbacks(refreshRunnable);

        //if this is true, request was already submitted, but not yet processed, so just wait
        if (PairingManager.getInstance().isRequestPending()) {
            showLoadingState();
            // The next run after 1000 ms reads the flags again, so the screen follows
            // PairingManager's state within about a second.
            handler.postDelayed(refreshRunnable, 1000);
        }
        //else if this is true, user is paired, so keep checking until it is unpaired
        else if (PairingManager.getInstance().isPaired()) {
            showPairedState();
            handler.postDelayed(refreshRunnable, 1000);
        }
        //else user not paired and not in process of pairing, so show keypad
        else {
            // Nothing is reposted here, so polling stops until a submit, an unpair or onResume
            // calls refreshState again.
            showUnpairedState();
        }
    }

    private void showLoadingState() {
        pairedLayout.setVisibility(View.GONE);
        unpairedLayout.setVisibility(View.GONE);
        progressFrame.setVisibility(View.VISIBLE);
        // A pending request while still paired is taken to be an unpair, so the unpair wording is
        // shown; otherwise the pair wording is shown.
        pairText.setText(PairingManager.getInstance().isPaired() ? R.string.rw_device_unpair_load_text : R.string.rw_device_pair_load_text);
    }

    private void showUnpairedState() {
        if (listener != null) {
            listener.onPairStateChanged(false);
        }

        unpairedLayout.setVisibility(View.VISIBLE);
        pairedLayout.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);
        // The typed code is cleared each time the unpaired screen appears, including after a
        // failed pairing.
        pairCodeInput.setText("");
    }

    private void showPairedState() {
        // The paired screen is redrawn on every one-second poll, so the listener hears
        // onPairStateChanged(true) repeatedly, not once.
        if (listener != null) {
            listener.onPairStateChanged(true);
        }
        unpairedLayout.setVisibility(View.GONE);
        pairedLayout.setVisibility(View.VISIBLE);
        progressFrame.setVisibility(View.GONE);
        // The seat number fills the title's format argument and also the text drawn over the
        // picture.
        unpairTitle.setText(getString(R.string.rw_device_pair_success, PairingManager.getInstance().getSeatNumber()));
        seatNumberText.setText(PairingManager.getInstance().getSeatNumber());
    }

    public static DevicePairingFragment newInstance() {
        return new DevicePairingFragment();
    }

    private void openControl() {
        // Does nothing unless the device is paired and a listener is attached.
        if(PairingManager.getInstance().isPaired() && listener != null) {
            listener.onControlRequested();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, sizes the top spacer, styles the views from the theme and keeps the
        // references the state methods switch between. Listeners are attached later, in onResume.
        View view = inflater.inflate(R.layout.rw_fragment_pair_device, container, false);


        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Usable height in pixels: the display height minus the status bar height from
        // getStatusBarHeight.
        float fillMaxHeight = metrics.heightPixels - getStatusBarHeight();

        if(AppCore.getInstance().isTablet()){
        }
        View pairTopView = view.findViewById(R.id.rw_device_pair_top_view);
        // The spacer is a quarter of that height less the action bar height, truncated to int. For
        // example, a 1920 px display, 72 px status bar and 168 px action bar give 1848 * 0.25 -
        // 168 = 294 px.
        pairTopView.getLayoutParams().height = (int) (fillMaxHeight * 0.25 - getResources().getDimension(R.dimen.rw_action_bar_height)) ;

        FrameLayout pairFrame = (FrameLayout) view.findViewById(R.id.rw_device_pair_frame);
        ThemeHelper.applyStyle(pairFrame, StringKey.COLOR_PAIR_STRIPE);

        pairedLayout = (LinearLayout) view.findViewById(R.id.rw_device_pair_paired_layout);
        unpairedLayout = (LinearLayout) view.findViewById(R.id.rw_device_pair_unpaired_layout);

        TextView pairTitle = (TextView) view.findViewById(R.id.rw_device_pair_title);
        pairTitle.setTextColor(ThemeHelper.getColor(getActivity(), StringKey.COLOR_PAIR_TEXT));
        ViewUtils.setFont(pairTitle, ServerUrls.lightFontName);

        unpairTitle = (TextView) view.findViewById(R.id.rw_device_unpair_title);
        unpairTitle.setTextColor(ThemeHelper.getColor(getActivity(), StringKey.COLOR_PAIR_TEXT));
        ViewUtils.setFont(unpairTitle, ServerUrls.lightFontName);

        seatNumberText = (TextView) view.findViewById(R.id.rw_device_unpair_seat_nr_in_picture);
        seatNumberText.setTextColor(Color.WHITE);

        TextView pairSubtitle = (TextView) view.findViewById(R.id.rw_device_pair_subtitle);
        pairSubtitle.setTextColor(ThemeHelper.getColor(getActivity(), StringKey.COLOR_PAIR_TEXT));
        ViewUtils.setFont(pairSubtitle, ServerUrls.lightFontName);

        pairButton = (Button) view.findViewById(R.id.rw_device_pair_button);
        ThemeHelper.applyStyle(pairButton, StringKey.PAIR_BUTTON);
        ViewUtils.setFont(pairButton, ServerUrls.lightFontName);

        unpairButton = (Button) view.findViewById(R.id.rw_device_unpair_button);
        ThemeHelper.applyStyle(unpairButton, StringKey.PAIR_BUTTON);
        ViewUtils.setFont(unpairButton, ServerUrls.lightFontName);

        controlButton = (Button) view.findViewById(R.id.rw_device_control_button);
        ThemeHelper.applyStyle(controlButton, StringKey.PAIR_BUTTON);
        ViewUtils.setFont(controlButton, ServerUrls.lightFontName);

        pairCodeInput = (EditText) view.findViewById(R.id.rw_device_pair_code);
        ThemeHelper.applyStyle(pairCodeInput, StringKey.PAIR_INPUT);
        ViewUtils.setFont(pairCodeInput, ServerUrls.lightFontName);
        // Labels the keyboard's done key with the pair button text. The action reaches
        // onEditorAction, which submits the code.
        pairCodeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pairCodeInput.setImeActionLabel(getString(R.string.rw_device_pair_button), EditorInfo.IME_ACTION_DONE);

        pairText = (TextView) view.findViewById(R.id.rw_device_pair_text);
        pairText.setTextColor(ThemeHelper.getColor(getActivity(), StringKey.COLOR_PAIR_TEXT));
        ViewUtils.setFont(pairText, ServerUrls.lightFontName);

        ImageView pairPic = (ImageView) view.findViewById(R.id.rw_device_unpair_picture);
        ThemeHelper.applyStyle(pairPic, StringKey.PAIR_SUCCESS);

        progressFrame = (LinearLayout) view.findViewById(R.id.rw_device_pair_progress_frame);

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.rw_device_pair_progress_bar);
        // These casts assume the indeterminate drawable is a LayerDrawable whose background and
        // progress layers are RotateDrawables wrapping GradientDrawables. Any other drawable
        // throws ClassCastException.
        LayerDrawable layers = (LayerDrawable) progressBar.getIndeterminateDrawable();
        RotateDrawable bgDrawable = ((RotateDrawable) layers.findDrawableByLayerId(android.R.id.background));
        ((GradientDrawable) bgDrawable.getDrawable()).setColor(ThemeHelper.getColor(getActivity(), StringKey.COLOR_PAIR_PROGRESS));
        RotateDrawable fgDrawable = ((RotateDrawable) layers.findDrawableByLayerId(android.R.id.progress));
        ((GradientDrawable) fgDrawable.getDrawable()).setColor(ThemeHelper.getColor(getActivity(), StringKey.COLOR_PAIR_PROGRESS_ACTIVE));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof PairDeviceListener){
            listener = (PairDeviceListener)context;
        }
    }

    /**
     * Looks up the platform dimension status_bar_height by name. getIdentifier returns 0 when it
     * is absent, and the result then stays 0, so the spacer uses the full display height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still filed under TAG once the fragment is destroyed.
        AppCore.getInstance().cancelRequests(TAG);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the done action submits; other actions return false so the text view handles them
        // itself.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitPairCode();
            return true;
        }

        return false;
    }

    /**
     * Gives press feedback and click handling for the three buttons. ACTION_DOWN dims the button
     * to half opacity and records its bounds. ACTION_UP restores full opacity and runs the action
     * only if the release lies inside those bounds. Returning true means the button's own touch
     * handling is skipped for that event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (view.getId() == R.id.rw_device_pair_button) {
                    view.setAlpha(0.5f);
                    pairButtonBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    return true;
                } else if (view.getId() == R.id.rw_device_unpair_button) {
                    view.setAlpha(0.5f);
                    unpairButtonBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    return true;
                } else if (view.getId() == R.id.rw_device_control_button) {
                    view.setAlpha(0.5f);
                    controlButtonBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (view.getId() == R.id.rw_device_pair_button) {
                    view.setAlpha(1f);

                    // Event coordinates are relative to the button, so adding its left and top
                    // puts them in the Rect's parent coordinates. For example, a button at left
                    // 100, 200 wide, released at x 250 gives 350, outside 100..300, so nothing
                    // runs. A null rect does not block the action.
                    if (pairButtonBounds != null && !pairButtonBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        return true;
                    }

                    // The same path as the keyboard's done action.
                    submitPairCode();
                    return true;
                } else if (view.getId() == R.id.rw_device_unpair_button) {
                    view.setAlpha(1f);

                    if (unpairButtonBounds != null && !unpairButtonBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        return true;
                    }

                    unpairDevice();
                    return true;
                } else if (view.getId() == R.id.rw_device_control_button) {
                    view.setAlpha(1f);

                    if (controlButtonBounds != null && !controlButtonBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        return true;
                    }

                    openControl();
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: the pressed button goes back to full opacity.
                view.setAlpha(1f);
                break;
        }

        // Other actions such as ACTION_MOVE, and views other than the three buttons, return false.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaches the listeners on every resume. The refresh then restarts polling if a request
        // is pending or the device is paired.
        pairButton.setOnTouchListener(this);
        unpairButton.setOnTouchListener(this);
        controlButton.setOnTouchListener(this);
        pairCodeInput.setOnEditorActionListener(this);
        refreshState();
    }

    @Override
    public void onPause() {
        super.onPause();
        pairButton.setOnTouchListener(null);
        unpairButton.setOnTouchListener(null);
        controlButton.setOnTouchListener(null);
        pairCodeInput.setOnEditorActionListener(null);
        // Stops polling while the fragment is paused.
        handler.removeCallbacks(refreshRunnable);


        // A button that has ever been pressed is reset to full opacity, covering a pause that
        // arrives between DOWN and UP.
        if (pairButtonBounds != null) {
            pairButton.setAlpha(1f);
        }

        if (unpairButtonBounds != null) {
            unpairButton.setAlpha(1f);
        }

        if (controlButtonBounds != null) {
            controlButton.setAlpha(1f);
        }
    }

    /**
     * Implemented by the host context to receive control requests and pair-state changes; see
     * onAttach.
     */
    public interface PairDeviceListener{
        void onControlRequested();
        void onPairStateChanged(boolean isPaired);
    }
}
