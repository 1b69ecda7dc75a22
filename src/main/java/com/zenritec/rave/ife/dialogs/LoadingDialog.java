/*
 * Builds a password prompt as an AlertDialog with one masked text field and hands the outcome to
 * the hosting NetworkAwareActivity. Pressing the action button copies the typed text into the
 * public password field and then calls onDialogAction. The Close button and cancelling both end in
 * onDialogClosed.
 */
package com.zenritec.rave.ife.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.zenritec.rave.ife.activity.NetworkAwareActivity;
import com.zenritec.s7.ife.R;

/**
 * The password prompt shown while the configuration asks for one. The action button stores the
 * typed text in password and reports to the activity's onDialogAction; the other button and Back
 * report to its onDialogClosed.
 */
public class LoadingDialog extends DialogFragment {

    /**
     * Null until the action button is pressed; after that it holds the field's text, which may be
     * empty because nothing checks it.
     */
    public String password;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        // The password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(R.string.rw_dialog_password_hint);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rw_dialog_password_title)
                .setView(input)
                .setPositiveButton(R.string.rw_dialog_password_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is stored before the callback so that the activity can read
                        // password from the dialog it is given.
                        password = input.getText().toString();
                        ((NetworkAwareActivity) getActivity()).onDialogAction(LoadingDialog.this);
                    }
                })
                .setNegativeButton(R.string.rw_dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((NetworkAwareActivity) getActivity()).onDialogClosed(LoadingDialog.this);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog, as with Back, is reported as a close, the same as pressing the
        // Close button.
        super.onCancel(dialog);
        ((NetworkAwareActivity) getActivity()).onDialogClosed(this);
    }
}
