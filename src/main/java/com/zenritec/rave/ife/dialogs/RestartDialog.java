/*
 * Supplies the restart title, message and action string resources to ActionDialog through its
 * constructor, adding nothing else.
 */
package com.zenritec.rave.ife.dialogs;

import com.zenritec.s7.ife.R;

/** Tells that the service is not available and offers to restart the startup. */
public class RestartDialog extends ActionDialog {

    public RestartDialog() {
        super(R.string.rw_dialog_restart_title, R.string.rw_dialog_restart_message, R.string.rw_dialog_restart_action);
    }
}
