/*
 * Drop-down adapter over Language items that labels each by its title and reports picks to a
 * single optional listener. Items and the preselected entry go through the base class's setItems.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;

import com.zenritec.rave.ife.models.Language;

public class LanguageDropDownAdapter extends DropDownAdapter<Language> {


    protected LanguageSelectionListener listener;

    public LanguageDropDownAdapter(Context context, DropDownSpinner spinner) {
        super(context, spinner);
    }

    @Override
    protected String toLabel(Language item) {
        return item.title;
    }

    @Override
    protected void onItemSelected(Language item, int position) {
        if (listener != null) {
            // Reports the base class's selectedItem field, not the item argument.
            listener.onLanguageSelected(selectedItem);
        }
    }

    /**
     * The current language is shown as selected.
     */
    public void setLanguages(Language[] languages, Language current) {
        setItems(languages, current);
    }

    public boolean isSingleLanguage() {
        // True for zero or one entry, so an empty list also counts as single.
        return getCount() < 2;
    }

    public void setListener(LanguageSelectionListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        if (listener != null) {
            listener = null;
        }
    }

    public interface LanguageSelectionListener {

        void onLanguageSelected(Language item);
    }

}
