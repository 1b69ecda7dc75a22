/*
 * Shows the end-of-entertainment message with one button that calls onDialogAction on the hosting
 * NetworkAwareActivity. PlayerActivity answers by stopping audio, refreshing the configuration and
 * finishing the task's activities.
 */
package com.zenritec.rave.ife.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenritec.rave.ife.activity.NetworkAwareActivity;
import com.zenritec.s7.ife.R;

/**
 * Tells that the entertainment has ended (after the deactivation countdown); its only button
 * reports to the activity's onDialogAction, which leaves the app.
 */
public class ExitDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancellable, so Back and outside touches do nothing and the button is the only way
        // to close it.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rw_dialog_exit_title)
                .setMessage(R.string.rw_dialog_exit_message)
                .setPositiveButton(R.string.rw_dialog_exit_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((NetworkAwareActivity) getActivity()).onDialogAction(ExitDialog.this);
                    }
                })
                .create();
    }
}
