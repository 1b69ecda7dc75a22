package com.zenritec.rave.ife.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenritec.rave.ife.activity.NetworkAwareActivity;
import com.zenritec.s7.ife.R;

/**
 * The flight information dialog of the video player: its action asks for the flight map. The
 * action button reports to the activity's onDialogAction, the other button and Back to its
 * onDialogClosed.
 */
public class ControlsEvent extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rw_dialog_info_title)
                .setMessage(R.string.rw_dialog_info_message)
                .setPositiveButton(R.string.rw_dialog_info_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((NetworkAwareActivity) getActivity()).onDialogAction(ControlsEvent.this);
                    }
                })
                .setNegativeButton(R.string.rw_dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((NetworkAwareActivity) getActivity()).onDialogClosed(ControlsEvent.this);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((NetworkAwareActivity) getActivity()).onDialogClosed(this);
    }
}
