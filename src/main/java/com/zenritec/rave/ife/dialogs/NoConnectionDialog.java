/*
 * Supplies the no-connection title, message and action string resources to ActionDialog through
 * its constructor, adding no behaviour of its own.
 */
package com.zenritec.rave.ife.dialogs;

import com.zenritec.s7.ife.R;

/** Tells that the device has no network and offers the Wi-Fi settings. */
public class NoConnectionDialog extends ActionDialog {

    public NoConnectionDialog() {
        super(R.string.rw_dialog_no_connection_title, R.string.rw_dialog_no_connection_message, R.string.rw_dialog_no_connection_action);
    }
}
