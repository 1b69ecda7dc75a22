/*
 * Keeps a Category and announces it through OnCategoryChangedListener whenever the fragment's view
 * is created. The category is set from outside through setCategory, and the listener is dropped
 * when the fragment is destroyed.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zenritec.rave.ife.models.Category;

public class CategoryFragment extends Fragment {
    protected Category category;
    private OnCategoryChangedListener categoryListener;

    public interface OnCategoryChangedListener {
        void onCategoryChanged(Category category);
    }

    public void setCategoryListener(OnCategoryChangedListener categoryListener) {
        this.categoryListener = categoryListener;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fires on every view creation, so a recreated view announces the category again; it
        // passes null if setCategory was never called.
        if (categoryListener != null)
            categoryListener.onCategoryChanged(category);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, a later onViewCreated reports nothing unless setCategoryListener is called
        // again.
        categoryListener = null;
    }
}
