/*
 * A TextView that shows the current label and, on request, pops up a list of labels anchored under
 * itself, forwarding the tapped row to the caller's listener.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

/**
 * Shows the label of the selected item; its DropDownAdapter opens the list of items below it.
 */
public class DropDownSpinner extends TextView {

    public DropDownSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the labels in a list under this view; a tap closes the list and reports the position.
     */
    public void showList(String[] labels, final AdapterView.OnItemClickListener listener) {
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        // Modal, so touches outside the popup do not reach the views underneath.
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before forwarding, so the listener runs with the list already closed;
                // a new popup is built on every call.
                popup.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        popup.show();
    }
}
