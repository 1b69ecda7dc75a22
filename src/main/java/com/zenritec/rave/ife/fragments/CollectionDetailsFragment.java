/*
 * Binds each collection item view for the details-style list, adding a subtitle line chosen by
 * item type. Each view's child lookups, thumbnail sizing, fonts and branding colours run once, on
 * the first bind, and are cached in a ViewHolder stored as the view's tag. Later binds only
 * refresh the margin, thumbnail, title, subtitle and current-media indicator. The subtitle format
 * strings are loaded in onViewCreated, so bindItem depends on that having run first.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public class CollectionDetailsFragment extends BaseCollectionFragment {

    /**
     * Formats read from the theme in onViewCreated and filled with a number in bindItem: minutes
     * for videos, and the singular or plural episode count.
     */
    private String minutesFormat;
    private String episodesFormat;
    private String episodeFormat;

    /**
     * Caches the child views of one item view so findViewById and styling run only once per view.
     */
    private class ViewHolder {
        TextView title;
        TextView additionTitle;
        ImageView thumbnail;
        ProgressBar progress;
        ProgressBar mediaProgress;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        minutesFormat = ThemeHelper.getString(getActivity(), StringKey.STR_DETAILS_MIN);
        episodesFormat = ThemeHelper.getString(getActivity(), StringKey.STR_DETAILS_EPISODES);
        episodeFormat = ThemeHelper.getString(getActivity(), StringKey.STR_DETAILS_EPISODE);
    }

    @Override
    protected void bindItem(View view, CollectionItem item, int position) {
        // A null tag means this view has never been bound, so the one-time setup below runs.
        // Reused views skip straight to the per-item updates.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.rw_collection_item_image);
            // itemWidth and itemHeight come from the base fragment and are applied only at holder
            // creation. A view keeps the size it had when first bound.
            ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
            holder.thumbnail.setLayoutParams(params);

            holder.title = (TextView) view.findViewById(R.id.rw_collection_item_title);
            ViewUtils.setFont(holder.title, ServerUrls.mediumFontName);

            holder.additionTitle = (TextView) view.findViewById(R.id.rw_collection_item_addition_title);
            ViewUtils.setFont(holder.additionTitle, ServerUrls.regularFontName);

            holder.progress = (ProgressBar) view.findViewById(R.id.rw_collection_item_progress);

            holder.mediaProgress = (ProgressBar) view.findViewById(R.id.rw_collection_item_media_progress);

            // Branding colours apply only when the category's view has a BrandingView. Otherwise
            // the layout's own text colours remain.
            BrandingView brandingView = AppCore.getInstance().getBrandingView(category.view);
            if (brandingView != null) {
                ThemeHelper.applyTextColor(getActivity(), holder.title,
                        brandingView.guidePagePrimaryColor, brandingView.localGuidePagePrimaryColor);
                ThemeHelper.applyTextColor(getActivity(), holder.additionTitle,
                        brandingView.guidePageSecondaryColor, brandingView.localGuidePageSecondaryColor);
            }

            view.setTag(holder);
        }

        // In a vertical list the last item gets extra bottom padding
        if (orientation == verticalOrientation && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // With five items, only position 4 gets the padding. Every other position is
            // explicitly reset to 0, so a reused view that was once last does not keep the extra
            // margin.
            int bottomMargin = position == items.length - 1 ? getResources().getDimensionPixelSize(R.dimen.rw_collection_vertical_padding) : 0;
            marginLayoutParams.setMargins(0, 0, 0, bottomMargin);
            view.setLayoutParams(marginLayoutParams);
        }

        ImageLoader.load(item.getThumbnailHref(), holder.thumbnail, holder.progress);

        if (!TextUtils.isEmpty(item.title)) {
            holder.title.setText(TextFormatter.fromHtml(item.title));
        } else {
            holder.title.setText("");
        }

        // The subtitle depends on the item type. Episode types show a count, VIDEO shows runtime,
        // and any other type clears the text left over from a reused view.
        switch (item.type) {
            case "SingleEpisode":
            case "BoxedEpisode":
                int numberOfMedia = item.totalMediaItems;
                // A totalMediaItems of 1 picks the singular format. A count of 3 picks the plural
                // format, filled with 3.
                String format = numberOfMedia == 1 ? episodeFormat : episodesFormat;
                holder.additionTitle.setText(String.format(format, numberOfMedia));
                break;
            case "VIDEO":
                // Runtime is stored in seconds but the helper takes milliseconds. For example,
                // 5400 seconds is passed as 5,400,000.
                long time = com.axinom.axdroid.library.util.TimeUtils.millisToMinutes(item.runtimeSeconds * 1000);
                holder.additionTitle.setText(String.format(minutesFormat, time));
                break;
            default:
                holder.additionTitle.setText("");
                break;
        }
        // Shown only for the item whose mediaId equals currentMedia's. It is hidden for all items
        // when currentMedia is null.
        holder.mediaProgress.setVisibility(currentMedia != null && item.mediaId == currentMedia.mediaId ? View.VISIBLE : View.GONE);
    }
}
