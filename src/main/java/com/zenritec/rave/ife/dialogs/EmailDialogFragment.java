/*
 * Collects an e-mail address and stores it. OK trims the text, writes it to the PreferenceUtils
 * preferences under EMAIL_KEY and then calls onDialogAction on the hosting NetworkAwareActivity;
 * Cancel only closes the dialog. The address is not checked before it is saved, so callers use
 * isValid, which can read back any key, to tell whether the stored value is usable.
 */
package com.zenritec.rave.ife.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import com.zenritec.rave.ife.activity.NetworkAwareActivity;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.s7.ife.R;

/**
 * Asks for the reader's e-mail address before the e-reader opens. The action button stores the
 * typed address in the app's preferences under EMAIL_KEY and reports to the activity's
 * onDialogAction; whether the address is usable is checked afterwards with isValid.
 */
public class EmailDialogFragment extends DialogFragment {

    public static final String EMAIL_KEY = "com.zenritec.rave.ife.email";

    /**
     * Whether the address stored under the given preference key is an e-mail address.
     */
    public static boolean isValid(String key) {
        String email = com.axinom.axdroid.library.util.PreferenceUtils.getPreferences(AppCore.getInstance().getContext()).getString(key, null);
        // A null, empty or non-matching value gives false; a typed "   " is trimmed to empty on
        // save and fails here.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText input = new EditText(getActivity());
        // The e-mail variation lets the keyboard offer e-mail keys.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(R.string.rw_email_request_hint);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rw_email_request_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply() updates the preferences in memory at once and writes them to
                        // disk in the background.
                        com.axinom.axdroid.library.util.PreferenceUtils.getPreferences(getActivity()).edit().putString(EMAIL_KEY, input.getText().toString().trim()).apply();
                        ((NetworkAwareActivity) getActivity()).onDialogAction(EmailDialogFragment.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
