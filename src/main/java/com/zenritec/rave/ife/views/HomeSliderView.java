/*
 * One page of the home image slider, whose view is built from the theme's image for pageIndex.
 */
package com.zenritec.rave.ife.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.zenritec.rave.ife.utils.ThemeHelper;

import java.io.File;

/**
 * One home slider page: the theme's image of page pageIndex.
 */
public class HomeSliderView extends BaseSliderView {

    /**
     * Read only in getView, so it must be set before the slider asks for the view; it is not
     * checked against any page count here.
     */
    public int pageIndex;

    public HomeSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        File image = ThemeHelper.getPageImage(pageIndex);
        // Without an image the page stays an empty ImageView.
        if (image != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
        }
        return imageView;
    }
}
