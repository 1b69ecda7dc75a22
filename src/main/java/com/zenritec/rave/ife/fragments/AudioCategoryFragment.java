/*
 * Keeps the grid's computed width and makes each cell as tall as it is wide, so 338 wide gives 338
 * tall.
 */
package com.zenritec.rave.ife.fragments;

/**
 * The music category: album covers in the grid, square, with the playing album marked.
 */
public class AudioCategoryFragment extends CollectionDetailsFragment {

    @Override
    protected void updateItemSizes() {
        super.updateItemSizes();
        itemHeight = itemWidth;
    }
}
