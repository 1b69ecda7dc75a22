/*
 * Fills a sliding side menu's list with the categories from BrandingConfig and tracks which one is
 * selected. The hosting activity must implement SlideMenuCallbacks and is told about each
 * selection. A tap closes the menu and reports the choice 450 ms later through deferredSelection,
 * while a direct selectItem(position, false) reports at once. The selected position is saved in
 * the instance-state bundle and decides each row's colors, icon state and separators. The
 * SlidingMenu is handed in through setSlidingMenu, and most of the methods that use it do not
 * check for null, so it must be set before they run.
 */
package com.zenritec.rave.ife.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.application.BrandingConfig;
import com.zenritec.rave.ife.config.Fonts;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.managers.PairingManager;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.s7.ife.R;
import timber.log.Timber;

public class SlideMenuFragment extends android.support.v4.app.Fragment {

    private SlideMenuCallbacks callbacks;
    private SlidingMenu slidingMenu;
    private ListView menuList;
    private int selectedPosition = 0;
    private MenuAdapter menuAdapter;

    /**
     * -1 means no deferred selection is waiting.
     */
    private int pendingPosition = -1;
    private Handler handler = new Handler();
    /**
     * Re-runs selectItem without deferral, which reports the position and clears pendingPosition.
     */
    private Runnable deferredSelection = new Runnable() {
        @Override
        public void run() {
            if (pendingPosition != -1) {
                selectItem(pendingPosition, false);
            }
        }
    };

    /**
     * callbacks is cleared in onDetach, so a deferred selection firing after that reaches no one.
     * menuAdapter is created together with menuList, so a non-null menuList means the adapter
     * exists.
     */
    private void onSelectionChanged(int position) {
        if (callbacks != null) {
            callbacks.onMenuItemSelected(position);
        }
        if (menuList != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuList = (ListView) inflater.inflate(R.layout.rw_fragment_slide_menu, container, false);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, true);
            }
        });

        menuList.setBackgroundColor(ThemeHelper.getColor(getActivity(), StringKey.COLOR_MENU_ITEM_NORMAL));

        menuAdapter = new MenuAdapter(inflater);
        menuList.setAdapter(menuAdapter);

        return menuList;
    }

    /**
     * Trace for a tap on row 3: selectedPosition becomes 3 and the row is checked, the content is
     * shown, pendingPosition becomes 3 and the runnable is posted. After 450 ms selectItem(3,
     * false) reports 3, resets pendingPosition to -1 and posts again; that second run finds -1 and
     * does nothing. Because each call first removes the pending runnable, several taps within 450
     * ms report only the last position.
     */
    public void selectItem(int position, boolean needsDeferred) {
        Timber.d("select menu item in menu for position: " + position);
        selectedPosition = position;
        if (menuList != null) {
            menuList.setItemChecked(position, true);
        }

        if (slidingMenu != null) {
            slidingMenu.showContent();
        }

        handler.removeCallbacks(deferredSelection);
        if (needsDeferred) {
            pendingPosition = position;
            handler.postDelayed(deferredSelection, 450);
        } else {
            onSelectionChanged(position);
            pendingPosition = -1;
            // This extra post runs with pendingPosition at -1, so it reports nothing.
            handler.postDelayed(deferredSelection, 450);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement SlideMenuCallbacks fails here with this message.
            callbacks = (SlideMenuCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement SlideMenuCallbacks.");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // This key must match the one written in onSaveInstanceState.
            selectedPosition = savedInstanceState.getInt("selected_slide_menu_position");
        }
    }

    public void setSlidingMenu(SlidingMenu slidingMenu) {
        this.slidingMenu = slidingMenu;
    }

    public void setSlidingEnabled(Boolean enabled) {
        slidingMenu.setSlidingEnabled(enabled);
    }

    public boolean isMenuShown() {
        // The only SlidingMenu accessor here that tolerates a missing menu; it returns false in
        // that case.
        return slidingMenu != null && slidingMenu.isMenuShowing();
    }

    public void showMenu() {
        slidingMenu.showMenu();
    }

    public void setTouchMode(int touchMode) {
        slidingMenu.setTouchModeAbove(touchMode);

    }

    public void toggleMenu() {
        // Closes the menu by showing the content, whatever state the menu is in.
        slidingMenu.showContent();
    }

    public void refreshMenu() {
        // Re-checks the stored position and redraws the visible rows, so their selection colors
        // and pairing title reflect current state.
        menuList.setItemChecked(selectedPosition, true);

        menuAdapter.notifyDataSetChanged();
        menuList.invalidateViews();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_slide_menu_position", selectedPosition);
    }

    /**
     * Reads the menu items from BrandingConfig on every call instead of keeping its own copy. A
     * null array gives a count of 0.
     */
    private class MenuAdapter extends BaseAdapter {

        public MenuAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        private class MenuItemHolder {
            TextView titleView;
            ImageView iconView;
            View dividerView;
        }

        public Category getCategory(int position) {
            return BrandingConfig.getInstance().getMenuItems()[position];
        }

        @Override
        public int getCount() {
            return BrandingConfig.getInstance().getMenuItems() == null ? 0 : BrandingConfig.getInstance().getMenuItems().length;
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private LayoutInflater inflater;

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItemHolder holder = null;

            // The divider color and font are set only when a row is inflated; recycled rows keep
            // them through the tag holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rw_item_sliding_menu, parent, false);

                holder = new MenuItemHolder();
                holder.dividerView = convertView.findViewById(R.id.rw_menu_item_separator);
                holder.dividerView.setBackgroundColor(ThemeHelper.getColor(getActivity(), StringKey.COLOR_MENU_DIVIDER));
                holder.iconView = (ImageView) convertView.findViewById(R.id.rw_menu_item_image);
                holder.titleView = (TextView) convertView.findViewById(R.id.rw_menu_item_title);
                holder.titleView.setTypeface(ViewUtils.getTypeface(Fonts.REGULAR_FONT_NAME, getActivity()));

                convertView.setTag(holder);
            } else {
                holder = (MenuItemHolder) convertView.getTag();
            }


            Category category = getCategory(position);
            // A null category leaves the row as returned, which for a recycled view means its
            // earlier content.
            if (category != null) {
                // The portal entry takes its title, background, icon and text color from
                // backToPortalButton, each with a resource fallback. Its background does not
                // change with selection.
                if (category.getType() == CategoryType.PORTAL) {
                    holder.titleView.setText(AppCore.getInstance().backToPortalButton.getTranslationForLang(AppCore.getInstance().language.apiLanguage));
                    convertView.setBackgroundColor(
                            ThemeHelper.parseColorOrDefault(getActivity(), AppCore.getInstance().backToPortalButton.background,
                                    R.color.rw_back_to_portal_button_background_color));

                    holder.iconView.setImageDrawable(ThemeHelper.createDrawable(getContext(),
                            AppCore.getInstance().backToPortalButton.icon, R.drawable.rw_back_icon));

                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.iconView.setSelected(position == selectedPosition);

                    ThemeHelper.applyTextColor(getActivity(), holder.titleView, AppCore.getInstance().backToPortalButton.textColor,
                            R.color.rw_back_to_portal_button_text_color);
                } else {
                    // While a device is paired, the pairing entry offers unpairing instead of its
                    // category text.
                    if (category.getType() == CategoryType.DEVICE_PAIRING && PairingManager.getInstance().isPaired()) {
                        holder.titleView.setText(BrandingConfig.getInstance().getContext().getString(R.string.rw_device_unpair_device));
                    } else {
                        holder.titleView.setText(category.text);
                    }
                    convertView.setBackgroundColor(position == selectedPosition ?
                            ThemeHelper.getColor(getActivity(), StringKey.COLOR_MENU_ITEM_ACTIVE) :
                            ThemeHelper.getColor(getActivity(), StringKey.COLOR_MENU_ITEM_NORMAL));

                    BrandingView brandingView = AppCore.getInstance().getBrandingView(category.view);
                    // Without a branding view the icon is INVISIBLE rather than GONE, so it still
                    // takes up its space in the row.
                    if (brandingView != null) {
                        if (category.getType() == CategoryType.DEVICE_PAIRING) {
                            holder.iconView.setImageDrawable(ThemeHelper.createStateDrawable(
                                    getActivity(), StringKey.PAIR_ICON_NORMAL, StringKey.PAIR_ICON_SELECTION));
                        } else {
                            holder.iconView.setImageDrawable(ThemeHelper.createIconDrawable(getContext(), brandingView));
                        }
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setSelected(position == selectedPosition);
                    } else {
                        holder.iconView.setVisibility(View.INVISIBLE);
                    }
                    holder.titleView.setTextColor(position == selectedPosition ?
                            ThemeHelper.getColor(getActivity(), StringKey.COLOR_TEXT_MENU_SELECTED) :
                            ThemeHelper.getColor(getActivity(), StringKey.COLOR_TEXT_MENU_NORMAL));
                }

                // no separator after the last item, nor around the selected item unless it is the portal entry
                boolean lastItemRule = position == getCount() - 1;
                boolean isPortalRule = category.getType() == CategoryType.PORTAL;
                // Example with 5 rows and selectedPosition 2: rows 1 and 2 hide their separator
                // because they border the selection, unless the row is the portal entry. Row 4
                // hides its separator because it is last. Rows 0 and 3 show theirs.
                boolean isSelectedRule = position == selectedPosition || (position == selectedPosition - 1);
                boolean shouldHideSeparator = lastItemRule || (!isPortalRule && isSelectedRule);

                holder.dividerView.setVisibility(shouldHideSeparator ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }
    }


    public interface SlideMenuCallbacks {
        void onMenuItemSelected(int position);
    }

}
