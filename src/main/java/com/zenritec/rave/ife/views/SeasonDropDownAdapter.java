/*
 * Drop-down adapter for season strings that builds each label from a themed format string with the
 * season inserted. Picks are passed to an optional String listener along with their position. It
 * extends the raw DropDownAdapter type, so the Object overrides cast items to String.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;

import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.utils.ThemeHelper;

public class SeasonDropDownAdapter extends DropDownAdapter {

    private final String seasonFormat;

    public SeasonDropDownAdapter(Context context, DropDownSpinner spinner) {
        super(context, spinner);
        // Read once at construction, so labels keep this format even if the theme string changes
        // later.
        seasonFormat = ThemeHelper.getString(context, StringKey.STR_DETAILS_SEASON);
    }


    public void setSeasons(String[] seasons, String selected) {
        setItems(seasons, selected);
    }

    public void setListener(Listener<String> listener) {
        this.listener = listener;
    }

    @Override
    protected String toLabel(Object item) {
        // Assumes every item is a String, as setSeasons supplies; other item types would fail this
        // cast.
        return formatSeason((String) item);
    }

    @Override
    protected void onItemSelected(Object item, int position) {
        notifySelection((String) item, position);
    }

    protected void notifySelection(String item, int position) {
        if (listener != null) {
            listener.select(item, position);
        }
    }

    protected String formatSeason(String season) {
        // The season string fills the format's placeholder; a format such as "Season %s" with "3"
        // gives "Season 3".
        return String.format(seasonFormat, season);
    }
}
