/*
 * Adds cabin-event handling to the network-aware base for content screens. onCreate binds
 * WebSocketService when AppCore.flightInfoEnabled is set, and onDestroy unbinds it. Between
 * onStart and onStop a local broadcast receiver routes the service's actions to onRouteUpdate,
 * updatePublicAnnouncement, updateDecompression, showErrorDialog and the deactivation dialog.
 * paShown and decompressionShown mirror ConnectionGuard's flags and drive a single full-screen
 * overlay that is created when first needed. Dialog buttons come back through onDialogAction,
 * which restarts from SplashActivity, opens Wi-Fi settings, moves from the countdown to
 * ExitDialog, or finishes the task's activities.
 */
package com.zenritec.rave.ife.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.dialogs.ControlsEvent;
import com.zenritec.rave.ife.dialogs.DeactivationDialog;
import com.zenritec.rave.ife.dialogs.ExitDialog;
import com.zenritec.rave.ife.dialogs.NoConnectionDialog;
import com.zenritec.rave.ife.dialogs.RestartDialog;
import com.zenritec.rave.ife.managers.ConnectionGuard;
import com.zenritec.rave.ife.models.ConfigurationModel;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.service.WebSocketService;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

/**
 * Base of the screens that play or browse content (the main screen and the video players). While
 * the configuration has a flight-info topic it keeps WebSocketService bound, and while started it
 * hears the service's cabin events: flight info, public announcement and decompression (a blocking
 * overlay), service interruption (the restart dialog) and deactivation (a countdown, then the exit
 * dialog that leaves the app).
 */
public abstract class PlayerActivity extends NetworkAwareActivity implements View.OnClickListener {

    /**
     * True between onResume and onPause.
     */
    protected boolean active;

    /**
     * Set only from bindService's result, so onDestroy unbinds only a binding that was made.
     */
    private boolean serviceBound;
    /**
     * paShown and decompressionShown hold the states last applied to the overlay; onStart compares
     * them with ConnectionGuard to catch up on broadcasts missed while stopped.
     */
    private boolean paShown;
    private boolean decompressionShown;
    /**
     * Stays null until an announcement or decompression first has to be shown; after that it is
     * reused and only hidden.
     */
    private TextView cabinOverlay;

    /**
     * Both callbacks are empty. With BIND_AUTO_CREATE the binding creates the service and keeps it
     * alive while bound, and events reach the screen through the local broadcasts below.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private final BroadcastReceiver cabinEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WebSocketService.ACTION_FLIGHT_INFO_CHANGED.equals(action)) {
                // Missing extras default to 0, so an incomplete broadcast zeroes the route figures
                // instead of keeping the old ones.
                onRouteUpdate(intent.getIntExtra(WebSocketService.EXTRA_TIME_TO_DESTINATION, 0),
                        intent.getIntExtra(WebSocketService.EXTRA_DISTANCE_TO_DESTINATION, 0),
                        intent.getIntExtra(WebSocketService.EXTRA_CITY_PAIR_DISTANCE, 0));
            } else if (WebSocketService.ACTION_PA_STATE_CHANGED.equals(action)) {
                // Live events animate when EXTRA_ANIMATE is true; the catch-up in onStart always
                // passes false.
                updatePublicAnnouncement(intent.getBooleanExtra(WebSocketService.EXTRA_ANIMATE, false));
            } else if (WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED.equals(action)) {
                updateDecompression(intent.getBooleanExtra(WebSocketService.EXTRA_ANIMATE, false));
            } else if (WebSocketService.ACTION_SERVICE_STATUS_CHANGED.equals(action)) {
                // The broadcast carries no status; showErrorDialog reads AppCore.portalEnabled
                // itself and does nothing while the portal is enabled.
                showErrorDialog();
            } else if (WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED.equals(action)) {
                // The countdown runs from here; DeactivationDialog reads it back.
                AppCore.getInstance().deactivationStartNanos = System.nanoTime();
                // If a DeactivationDialog is already showing, showDialog skips this one, but that
                // dialog still counts from the new start time because it reads
                // deactivationStartNanos on every tick.
                showDialog(new DeactivationDialog());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation; a later change takes effect only in a new activity instance, such
        // as the ones resetApplication starts.
        if (AppCore.getInstance().flightInfoEnabled) {
            serviceBound = bindService(new Intent(this, WebSocketService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WebSocketService.ACTION_FLIGHT_INFO_CHANGED);
        filter.addAction(WebSocketService.ACTION_PA_STATE_CHANGED);
        filter.addAction(WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED);
        filter.addAction(WebSocketService.ACTION_SERVICE_STATUS_CHANGED);
        filter.addAction(WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED);
        // Registered on every start and unregistered in onStop, so only a started screen handles
        // cabin events.
        LocalBroadcastManager.getInstance(this).registerReceiver(cabinEventReceiver, filter);

        // Catches up with the events broadcast while this screen was stopped.
        if (ConnectionGuard.getInstance().isPublicAnnouncementActive() != paShown) {
            // Passing false applies the state without a fade, since the change happened while the
            // screen was not shown.
            updatePublicAnnouncement(false);
        }
        if (ConnectionGuard.getInstance().isDecompressionActive() != decompressionShown) {
            updateDecompression(false);
        }
        // deactivationStartNanos is not reset here, so the dialog counts from whatever start time
        // AppCore already holds.
        if (AppCore.getInstance().deactivationReceived && !isDeactivationShown()) {
            showDialog(new DeactivationDialog());
        }
        // Runs on every start, so a screen that returns while the portal is disabled shows the
        // restart dialog again; showDialog keeps it to one.
        showErrorDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // Runs after active is set, so the hook can rely on active being true.
        onContentReady();
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop to pair with onStart. Broadcasts sent while stopped are
        // missed and reconciled in the next onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cabinEventReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, hence
        // the flag; resetting it makes a repeated call do nothing.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    /**
     * Clicks the subclass does not handle; none of this class's own.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Back leaves a screen only while the service is on and no announcement, decompression or
     * deactivation countdown holds the passenger.
     */
    public boolean isBackPressAllowed() {
        // Each condition is read live from AppCore, ConnectionGuard and the fragment manager, not
        // from paShown or decompressionShown, so the answer holds even before the overlay has
        // caught up.
        return AppCore.getInstance().portalEnabled && !ConnectionGuard.getInstance().isPublicAnnouncementActive()
                && !ConnectionGuard.getInstance().isDecompressionActive() && !isDeactivationShown();
    }

    /**
     * Called each time the screen is resumed, after its content exists.
     */
    protected void onContentReady() {
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Runs whichever path added the dialog, the connectivity receiver or checkConnection, so
        // onReturnToForeground runs each time the offline dialog is attached.
        if (fragment instanceof NoConnectionDialog) {
            onReturnToForeground();
        }
    }

    @Override
    protected void dismissWifiDialog(boolean connected) {
        super.dismissWifiDialog(connected);
        // Only a true connected reaches refreshContent; the base receiver passes true when the
        // network returns while the dialog is up.
        if (connected) {
            refreshContent();
        }
    }

    /**
     * Called when the network is lost (the no-connection dialog comes up): what needs the server
     * is held until refreshContent.
     */
    public void onReturnToForeground() {
    }

    /**
     * Called when the network is back.
     */
    public void refreshContent() {
    }

    /**
     * Shows the restart dialog while the entertainment service is interrupted; otherwise nothing.
     */
    public void showErrorDialog() {
        if (!AppCore.getInstance().portalEnabled) {
            showRestartDialog();
        }
    }

    /**
     * Starts the app again from the splash screen: the configuration, and with it the language and
     * the menu, is loaded anew.
     */
    public void resetApplication() {
        // Audio is stopped first so playback does not outlive the activities finished below.
        AudioPlayerService.stop(getApplicationContext());
        // AppCore's configuration is refreshed before the splash screen starts.
        AppCore.getInstance().refreshConfiguration();

        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the task and leaves
        // SplashActivity as its only one; NO_ANIMATION and overridePendingTransition(0, 0)
        // suppress the transitions.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        // Finishes this activity and those below it in the task that share its affinity.
        finishAffinity();
    }

    /**
     * New flight data from the cabin; kept in the configuration, where the flight progress views
     * read it.
     */
    protected void onRouteUpdate(int timeToDestination, int distanceToDestination, int cityPairDistance) {
        ConfigurationModel configuration = AppCore.getInstance().configuration;
        // Without a configuration the update is dropped and nothing is kept for later.
        if (configuration != null) {
            configuration.timeToDestination = timeToDestination;
            configuration.distanceToDestination = distanceToDestination;
            configuration.cityPairDistance = cityPairDistance;
        }
    }

    /**
     * The public announcement started or ended; animate is false for a state the screen only
     * catches up with.
     */
    public void updatePublicAnnouncement(boolean animate) {
        // The state is read from ConnectionGuard, not from the broadcast, so a late or repeated
        // broadcast still applies the current state.
        paShown = ConnectionGuard.getInstance().isPublicAnnouncementActive();
        updateCabinOverlay(animate);
    }

    public void updateDecompression(boolean animate) {
        decompressionShown = ConnectionGuard.getInstance().isDecompressionActive();
        updateCabinOverlay(animate);
    }

    /**
     * Covers the screen, and takes its touches, while an announcement or decompression lasts.
     */
    private void updateCabinOverlay(boolean animate) {
        // Both conditions share one overlay, and decompression takes the text when both are on.
        // With both on, the decompression string shows; when decompression ends while the
        // announcement goes on, the text switches back to the announcement without hiding the
        // overlay.
        boolean show = paShown || decompressionShown;
        if (cabinOverlay == null) {
            // No view is created only to be hidden.
            if (!show) {
                return;
            }
            cabinOverlay = new TextView(this);
            cabinOverlay.setGravity(Gravity.CENTER);
            cabinOverlay.setBackgroundColor(0xDD000000);
            cabinOverlay.setTextColor(Color.WHITE);
            // Clickable so the overlay consumes touches instead of passing them to the content
            // beneath.
            cabinOverlay.setClickable(true);
            // Starts GONE so the visibility check below sees a change and can fade the overlay in
            // the first time it shows.
            cabinOverlay.setVisibility(View.GONE);
            ((ViewGroup) findViewById(android.R.id.content)).addView(cabinOverlay,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        cabinOverlay.setText(decompressionShown ? R.string.rw_cabin_decompression : R.string.rw_cabin_public_announcement);
        // Animates only on a real visibility change. show true with the overlay GONE fades alpha
        // from 0 to 1; show true while it is already VISIBLE only updates the text.
        if (show != (cabinOverlay.getVisibility() == View.VISIBLE) && animate) {
            Animation fade = new AlphaAnimation(show ? 0f : 1f, show ? 1f : 0f);
            fade.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            cabinOverlay.startAnimation(fade);
        }
        cabinOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        // Keeps the overlay above views added to the content frame after it.
        cabinOverlay.bringToFront();
    }

    public boolean isInfoDialogShown() {
        // Tests whether the fragment is present, not whether its dialog is visible.
        return findFragment(ControlsEvent.class) != null;
    }

    /**
     * The flight information dialog; confirming it asks for the flight map.
     */
    public void showInfoDialog() {
        showDialog(new ControlsEvent());
    }

    public boolean isDeactivationShown() {
        return findFragment(DeactivationDialog.class) != null;
    }

    public void showErrorMessage(String message) {
        Timber.e(message);
        ViewUtils.showToast(message, this);
    }

    /**
     * Whether audio of the audio player service may be playing.
     */
    protected boolean isAudioPlaying() {
        // A static flag of the service, so the result is only as current as AudioPlayerService
        // keeps it.
        return AudioPlayerService.isRunning;
    }

    @Override
    public void onDialogAction(DialogFragment dialog) {
        super.onDialogAction(dialog);
        // Dialogs are matched by class, so subclasses take the same branch; a dialog that matches
        // none does nothing here.
        if (dialog instanceof RestartDialog) {
            resetApplication();
        } else if (dialog instanceof NoConnectionDialog) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (dialog instanceof DeactivationDialog) {
            // The countdown is over.
            dialog.dismissAllowingStateLoss();
            // ExitDialog cannot be cancelled, so its button is the only way on from here.
            showDialog(new ExitDialog());
        } else if (dialog instanceof ExitDialog) {
            // Audio is stopped only when the service flag says it runs. The configuration is then
            // refreshed and the task's activities are finished without starting another screen.
            if (isAudioPlaying()) {
                AudioPlayerService.stop(getApplicationContext());
            }
            AppCore.getInstance().refreshConfiguration();
            finishAffinity();
        }
    }
}
