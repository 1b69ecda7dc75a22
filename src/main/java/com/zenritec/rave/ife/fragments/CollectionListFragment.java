/*
 * Binds each collection item view for the list-style layout, showing title, publisher, display
 * date and a video indicator, plus a synopsis on tablets. As in the details variant, one-time
 * lookups, fonts, tablet-specific layout rules and branding colours run on a view's first bind and
 * are cached as a ViewHolder in the view's tag. Each bind then resets the margin, refreshes the
 * texts and indicator, and loads the thumbnail. updateItemSizes makes thumbnails square by
 * overriding the height the base fragment computes.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.CollectionItem;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.utils.TextFormatter;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.s7.ife.R;

public class CollectionListFragment extends BaseCollectionFragment {

    /**
     * Holds the item's child views. synopsis is looked up only on tablets and stays null on
     * phones.
     */
    private class ViewHolder {
        TextView title;
        TextView publisher;
        TextView synopsis;
        TextView displayDate;
        ImageView thumbnail;
        ImageView videoIndicator;
        ProgressBar progress;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.rw_item_collection_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void bindItem(View view, CollectionItem item, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Setup runs only when the view carries no holder yet, so each reused view is styled once.
        if (holder == null) {
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.rw_collection_item_image);
            // The thumbnail takes the base fragment's itemWidth and the square itemHeight set in
            // updateItemSizes, fixed at the view's first bind.
            ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
            holder.thumbnail.setLayoutParams(params);

            holder.title = (TextView) view.findViewById(R.id.rw_collection_item_title);
            ViewUtils.setFont(holder.title, ServerUrls.regularFontName);

            holder.videoIndicator = (ImageView) view.findViewById(R.id.rw_collection_item_video_indicator);
            ThemeHelper.setImageBackground(holder.videoIndicator, StringKey.NEWS_VIDEO_INDICATOR);
            // On tablets the title is laid out to the left of the video indicator, so a long title
            // stops before the indicator instead of running under it.
            if (AppCore.getInstance().isTablet()) {
                ((RelativeLayout.LayoutParams)holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.rw_collection_item_video_indicator);
            }

            holder.publisher = (TextView) view.findViewById(R.id.rw_collection_item_publisher);
            ViewUtils.setFont(holder.publisher, ServerUrls.regularFontName);

            holder.displayDate = (TextView) view.findViewById(R.id.rw_collection_item_display_date);
            ViewUtils.setFont(holder.displayDate, ServerUrls.regularFontName);

            // The synopsis view is fetched only on tablets. Every later synopsis access is guarded
            // by the same isTablet check.
            if (AppCore.getInstance().isTablet()) {
                holder.synopsis = (TextView) view.findViewById(R.id.rw_collection_item_synopsis);
                ViewUtils.setFont(holder.synopsis, ServerUrls.regularFontName);
            }

            holder.progress = (ProgressBar) view.findViewById(R.id.rw_collection_item_progress);

            // Title and synopsis take the primary branding colour and publisher the secondary one.
            // Nothing is recoloured when no BrandingView exists for the category's view.
            BrandingView brandingView = AppCore.getInstance().getBrandingView(category.view);
            if (brandingView != null) {
                ThemeHelper.applyTextColor(getActivity(), holder.title,
                        brandingView.guidePagePrimaryColor, brandingView.localGuidePagePrimaryColor);
                ThemeHelper.applyTextColor(getActivity(), holder.publisher,
                        brandingView.guidePageSecondaryColor, brandingView.localGuidePageSecondaryColor);
                ThemeHelper.applyTextColor(getActivity(), holder.synopsis,
                        brandingView.guidePagePrimaryColor, brandingView.localGuidePagePrimaryColor);
            }

            view.setTag(holder);
        }

        // In a vertical list the last item gets extra bottom padding
        if (orientation == verticalOrientation && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // With five items, only position 4 gets the bottom padding. The others are set back to
            // 0 so a reused view does not carry it over.
            int bottomMargin = position == items.length - 1 ? getResources().getDimensionPixelSize(R.dimen.rw_collection_vertical_padding) : 0;
            marginLayoutParams.setMargins(0, 0, 0, bottomMargin);
            view.setLayoutParams(marginLayoutParams);
        }

        // Empty or null fields set empty text rather than leaving the previous item's value on a
        // reused view. The same pattern applies to date, synopsis and publisher.
        if (!TextUtils.isEmpty(item.title)) {
            holder.title.setText(TextFormatter.fromHtml(item.title));
        } else {
            holder.title.setText("");
        }

        if (!TextUtils.isEmpty(item.displayDate)) {
            holder.displayDate.setText(TextFormatter.fromHtml(item.displayDate));
        } else {
            holder.displayDate.setText("");
        }

        if (AppCore.getInstance().isTablet()) {
            if (!TextUtils.isEmpty(item.synopsis)) {
                holder.synopsis.setText(TextFormatter.fromHtml(item.synopsis));
            } else {
                holder.synopsis.setText("");
            }
        }

        // The indicator is visible only for items with a movie asset, and is hidden otherwise, so
        // reused views are reset too.
        holder.videoIndicator.setVisibility(isMovieItem(item) ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(item.publisher)) {
            // The publisher is wrapped in an i tag before HTML parsing, so it renders in italics.
            holder.publisher.setText(TextFormatter.fromHtml("<i>" + item.publisher + "</i>"));
        } else {
            holder.publisher.setText("");
        }

        ImageLoader.load(item.getThumbnailHref(), holder.thumbnail, holder.progress);
    }

    @Override
    protected void updateItemSizes() {
        super.updateItemSizes();
        itemHeight = itemWidth;
    }

    /**
     * Returns false for a null item, so the indicator is then hidden.
     */
    private boolean isMovieItem(CollectionItem item) {
        return item != null && item.hasMovieAsset();
    }
}
