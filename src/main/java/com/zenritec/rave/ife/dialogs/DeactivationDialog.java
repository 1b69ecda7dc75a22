/*
 * A Handler tick, posted in onStart and removed in onStop, recomputes the remaining seconds from
 * AppCore's shared start time every second and rewrites the message. At zero it calls the
 * activity's onDialogAction instead of posting again. Because the time is derived from
 * deactivationStartNanos and not counted locally, a recreated or restarted dialog resumes at the
 * right second.
 */
package com.zenritec.rave.ife.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import com.zenritec.rave.ife.activity.NetworkAwareActivity;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.s7.ife.R;

/**
 * Counts down the seconds until the entertainment is deactivated. The countdown started at
 * AppCore.deactivationStartNanos (System.nanoTime) and lasts AppCore.deactivationDurationMs; at its end the
 * dialog reports to the activity's onDialogAction. It has no buttons and cannot be cancelled.
 */
public class DeactivationDialog extends DialogFragment {

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * the ticks run there.
     */
    private final Handler handler = new Handler();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int seconds = secondsLeft();
            AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog != null) {
                dialog.setMessage(getString(R.string.rw_dialog_deactivation_message, seconds));
            }
            if (seconds > 0) {
                handler.postDelayed(this, 1000);
            } else {
                ((NetworkAwareActivity) getActivity()).onDialogAction(DeactivationDialog.this);
            }
        }
    };

    private int secondsLeft() {
        // The difference of two nanoTime readings does not follow wall-clock changes; dividing by
        // 1,000,000 turns nanoseconds into milliseconds.
        long elapsedMs = (System.nanoTime() - AppCore.getInstance().deactivationStartNanos) / 1000000L;
        long leftMs = AppCore.getInstance().deactivationDurationMs - elapsedMs;
        // Rounds up: 4001 ms left gives 5, 1000 ms gives 1 and 1 ms gives 1. Only at 0 ms or past
        // does it reach 0, which ends the countdown.
        return leftMs > 0 ? (int) ((leftMs + 999) / 1000) : 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Blocks Back and outside touches, so the countdown can end only through the tick.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rw_dialog_deactivation_title)
                .setMessage(getString(R.string.rw_dialog_deactivation_message, secondsLeft()))
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted at once so the first update does not wait a second.
        handler.post(tick);
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(tick);
        super.onStop();
    }
}
