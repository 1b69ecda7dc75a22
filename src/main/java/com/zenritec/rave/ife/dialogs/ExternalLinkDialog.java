/*
 * Supplies the update title, message and action string resources to ActionDialog through its
 * constructor, adding no behaviour of its own.
 */
package com.zenritec.rave.ife.dialogs;

import com.zenritec.s7.ife.R;

/** Tells that a newer app version is available and offers to open its page. */
public class ExternalLinkDialog extends ActionDialog {

    public ExternalLinkDialog() {
        super(R.string.rw_dialog_update_title, R.string.rw_dialog_update_message, R.string.rw_dialog_update_action);
    }
}
