/*
 * Base adapter that binds a list of items to a DropDownSpinner. Subclasses supply toLabel and
 * onItemSelected and fill the list through setItems. The constructor hooks the spinner's click,
 * which builds the labels and opens the list only when enabled and non-empty. A pick sets
 * selectedItem, redraws the label, then calls onItemSelected.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives a DropDownSpinner: the spinner shows the selected item's label, and a tap opens the list
 * of all items, from which the user picks a new selection.
 */
public abstract class DropDownAdapter<T> {

    protected final DropDownSpinner spinner;
    protected T selectedItem;
    protected Listener<T> listener;

    private final List<T> items = new ArrayList<>();
    /**
     * False until setDropDownEnabled(true), so by default a tap on the spinner opens nothing.
     */
    private boolean dropDownEnabled;
    private boolean compactMode;

    public DropDownAdapter(Context context, DropDownSpinner spinner) {
        this.spinner = spinner;
        spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dropDownEnabled && !items.isEmpty()) {
                    showList();
                }
            }
        });
    }

    protected abstract String toLabel(T item);

    /**
     * Called after the user picked an item; selectedItem already holds it.
     */
    protected abstract void onItemSelected(T item, int position);

    public void setColor(int color) {
        spinner.setTextColor(color);
    }

    public void setDropDownEnabled(boolean enabled) {
        dropDownEnabled = enabled;
    }

    /**
     * In compact mode the spinner shows no label, only its icon.
     */
    public void setCompactMode(boolean compact) {
        compactMode = compact;
        showSelection();
    }

    /**
     * Replaces the items with the array's contents; the selection is taken as given and need not
     * be one of them.
     */
    protected void setItems(T[] newItems, T selected) {
        items.clear();
        items.addAll(Arrays.asList(newItems));
        selectedItem = selected;
        showSelection();
    }

    protected int getCount() {
        return items.size();
    }

    private void showSelection() {
        // A null selection or compact mode both give empty text, so toLabel is never called with
        // null here.
        spinner.setText(selectedItem == null || compactMode ? "" : toLabel(selectedItem));
    }

    private void showList() {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = toLabel(items.get(i));
        }
        spinner.showList(labels, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches the labels built from items in the same order; the label is
                // redrawn before the callback, so subclasses already see it shown.
                selectedItem = items.get(position);
                showSelection();
                onItemSelected(selectedItem, position);
            }
        });
    }

    public interface Listener<T> {
        void select(T item, int position);
    }
}
