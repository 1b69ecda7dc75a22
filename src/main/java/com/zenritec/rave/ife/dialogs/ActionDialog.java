/*
 * Builds an AlertDialog from three string resource ids passed by the subclass constructor and
 * routes its buttons to the hosting activity. That activity must be a NetworkAwareActivity, since
 * getActivity() is cast to it. The positive button calls onDialogAction; Close and cancelling call
 * onDialogClosed. Each call passes this fragment, so the activity can tell dialogs apart by class.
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
 * A dialog with a title, a message, an action and Close. The action button reports to the
 * activity's onDialogAction, the other button and Back to its onDialogClosed.
 */
public abstract class ActionDialog extends DialogFragment {

    /**
     * The ids are kept in fields, not in fragment arguments. A subclass must therefore set them
     * from its own no-argument constructor, which is what the framework calls when it recreates
     * the fragment.
     */
    private final int titleId;
    private final int messageId;
    private final int actionId;

    protected ActionDialog(int titleId, int messageId, int actionId) {
        this.titleId = titleId;
        this.messageId = messageId;
        this.actionId = actionId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(actionId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((NetworkAwareActivity) getActivity()).onDialogAction(ActionDialog.this);
                    }
                })
                .setNegativeButton(R.string.rw_dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((NetworkAwareActivity) getActivity()).onDialogClosed(ActionDialog.this);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached through Back, and it reports the same onDialogClosed as the Close button.
        super.onCancel(dialog);
        ((NetworkAwareActivity) getActivity()).onDialogClosed(this);
    }
}
