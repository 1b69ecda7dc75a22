/*
 * Gives screens that need the network a shared base. A connectivity receiver, registered between
 * onStart and onStop, re-checks the online state through AppCore.updateOnlineState on each
 * connectivity broadcast. It closes NoConnectionDialog when the network is back and shows it when
 * not. checkConnection makes the same check on demand and calls onNetworkAvailable on success.
 * Every dialog goes through showDialog, which tags it with its class's simple name so only one of
 * each kind shows at a time; findFragment finds dialogs again among the support fragment manager's
 * fragments.
 */
package com.zenritec.rave.ife.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.dialogs.ExternalLinkDialog;
import com.zenritec.rave.ife.dialogs.LoadingDialog;
import com.zenritec.rave.ife.dialogs.NoConnectionDialog;
import com.zenritec.rave.ife.dialogs.RestartDialog;

/**
 * Base of the app's screens that need the network. It watches connectivity while started, shows
 * NoConnectionDialog when offline and shows the app's dialogs; the dialogs report their buttons
 * back through onDialogAction and onDialogClosed.
 */
public abstract class NetworkAwareActivity extends FragmentActivity {

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateOnlineState both refreshes AppCore's state and returns whether the device is
            // online. dismissWifiDialog runs with true only when a NoConnectionDialog is found, so
            // an override that reacts to connected runs when the network comes back, not on every
            // online broadcast.
            if (AppCore.getInstance().updateOnlineState(context)) {
                if (findFragment(NoConnectionDialog.class) != null) {
                    dismissWifiDialog(true);
                }
            } else {
                // Repeated offline broadcasts do not stack dialogs, because showDialog skips a
                // NoConnectionDialog that is already showing.
                showDialog(new NoConnectionDialog());
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the pair stays balanced and a stopped
        // screen gets no connectivity callbacks.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        unregisterReceiver(connectivityReceiver);
        super.onStop();
    }

    /**
     * Goes on to onNetworkAvailable when a network exists, otherwise shows NoConnectionDialog.
     */
    protected void checkConnection() {
        if (AppCore.getInstance().updateOnlineState(this)) {
            onNetworkAvailable();
        } else {
            showDialog(new NoConnectionDialog());
        }
    }

    protected void onNetworkAvailable() {
    }

    /**
     * Closes NoConnectionDialog; connected tells whether the network came back.
     */
    protected void dismissWifiDialog(boolean connected) {
        NoConnectionDialog dialog = findFragment(NoConnectionDialog.class);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The first added fragment of the given class, or null.
     */
    public <T> T findFragment(Class<T> type) {
        // Returns the first match in the manager's list order; because isInstance is used,
        // subclasses of the given type match too.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    public void showRestartDialog() {
        showDialog(new RestartDialog());
    }

    /**
     * The "new version available" dialog.
     */
    public void showUpdateDialog() {
        showDialog(new ExternalLinkDialog());
    }

    /**
     * The password prompt.
     */
    public void showPasswordDialog() {
        showDialog(new LoadingDialog());
    }

    /**
     * Called by a dialog when its action button is pressed.
     */
    public void onDialogAction(DialogFragment dialog) {
    }

    /**
     * Called by a dialog when it is closed without its action.
     */
    public void onDialogClosed(DialogFragment dialog) {
    }

    /**
     * Shows the dialog under its class name unless one of that class is already showing. State
     * loss is allowed because request callbacks and cabin events may arrive after the state was saved.
     */
    protected void showDialog(DialogFragment dialog) {
        String tag = dialog.getClass().getSimpleName();
        FragmentManager fm = getSupportFragmentManager();
        // The tag is the simple class name, so all instances of one dialog class share a tag; a
        // second NoConnectionDialog finds the first one here.
        DialogFragment shown = (DialogFragment) fm.findFragmentByTag(tag);
        // A fragment with that tag whose dialog is gone or hidden does not block; a new instance
        // is then added under the same tag.
        if (shown != null && shown.getDialog() != null && shown.getDialog().isShowing()) {
            return;
        }
        fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }
}
