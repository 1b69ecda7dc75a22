/*
 * Helper steps on the main screen shared by several tests. Screens live as child fragments of
 * MainFragment, in a content holder and an overlay holder, so every lookup goes through its child
 * fragment manager. The slide menu is a ListView whose adapter yields Category rows. menuRow finds
 * a row by CategoryType, and menuLists, menuTap and openMenuItem all build on it, so a missing
 * type gives -1 or a failed assertion.
 */
package com.zenritec.rave.ife.fragments;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.s7.ife.R;

import standin.host.Host;

import static org.junit.Assert.assertTrue;

/** What a passenger does on the main screen for the e-reader, web page and pairing tests. */
final class Passenger {

    private Passenger() {
    }

    /**
     * Holders such as the content and overlay holders belong to MainFragment's child fragment
     * manager, not the activity's.
     */
    static MainFragment mainFragment(MainActivity main) {
        return (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.rw_main_fragment);
    }

    static Fragment shown(MainActivity main, int holderId) {
        return mainFragment(main).getChildFragmentManager().findFragmentById(holderId);
    }

    /** True while the slide menu lists a row of that type. */
    static boolean menuLists(MainActivity main, CategoryType type) {
        return menuRow(main, type) >= 0;
    }

    /** Taps the slide menu's row of that type and waits until its screen is the content. */
    static <T extends Fragment> T openMenuItem(MainActivity main, CategoryType type, Class<T> screen) {
        menuTap(main, type);
        assertTrue(type + " opens: " + Host.describe(), Host.runUntil(() -> {
            Fragment content = shown(main, R.id.rw_content_fragment_holder);
            return screen.isInstance(content) && content.isResumed();
        }, 10000));
        return screen.cast(shown(main, R.id.rw_content_fragment_holder));
    }

    /** Taps the slide menu's row of that type. */
    static void menuTap(MainActivity main, CategoryType type) {
        int row = menuRow(main, type);
        assertTrue("menu lists " + type, row >= 0);
        ListView menu = menu(main);
        // performItemClick needs a row view, so one is built from the adapter. The row index is
        // passed as both position and id.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
    }

    /** The first view of that class in the view tree, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ListView menu(MainActivity main) {
        // The slide menu fragment's root view is itself the ListView.
        return (ListView) main.getSupportFragmentManager().findFragmentById(R.id.rw_slide_menu_fragment_holder).getView();
    }

    /**
     * Returns the first row whose Category has that type, or -1 when none does.
     */
    private static int menuRow(MainActivity main, CategoryType type) {
        ListAdapter rows = menu(main).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((Category) rows.getItem(i)).getType() == type) {
                return i;
            }
        }
        return -1;
    }
}
