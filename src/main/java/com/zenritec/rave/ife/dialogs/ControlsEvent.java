/*
 * Supplies the info title, message and action strings to ActionDialog, which does all the building
 * and button routing.
 */
package com.zenritec.rave.ife.dialogs;

import com.zenritec.s7.ife.R;

/** The flight information dialog of the video player: its action asks for the flight map. */
public class ControlsEvent extends ActionDialog {

    public ControlsEvent() {
        super(R.string.rw_dialog_info_title, R.string.rw_dialog_info_message, R.string.rw_dialog_info_action);
    }
}
