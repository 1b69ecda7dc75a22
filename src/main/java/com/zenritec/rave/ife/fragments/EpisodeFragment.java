/*
 * Tracks the selected episode by its index in the series' episode array and rebuilds the whole
 * view when it changes. getEpisode overrides the base class's choice of episode. For boxed series
 * only, onCreateView adds a season drop-down and rows for the selected season's episodes. Picking
 * a season or a row changes the index and detaches and reattaches the fragment, which runs
 * onCreateView again. For the selected episode's movie, playAsset fills the app's media list with
 * the rest of that season before playback starts.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.axinom.axdroid.library.util.TimeUtils;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.SeriesCollectionMedia;
import com.zenritec.rave.ife.utils.MediaTokenUtils;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.views.DropDownAdapter;
import com.zenritec.rave.ife.views.DropDownSpinner;
import com.zenritec.rave.ife.views.SeasonDropDownAdapter;
import com.zenritec.s7.ife.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Details of a series: the series texts with the selected episode's title, synopsis, trailer and
 * movie. A boxed series adds a season drop-down and the episodes of the selected season; tapping
 * an episode selects it. Playing an episode queues the later episodes of its season.
 */
public class EpisodeFragment extends VideoDetailsFragment {

    /**
     * Index of the selected episode in the series' episodes.
     */
    private int selectedEpisode;

    @Override
    protected Media getEpisode(SeriesCollectionMedia series) {
        // Without episodes, or with an index past the end, the series' single episode is used
        // instead.
        if (series.episodes == null || selectedEpisode >= series.episodes.length) {
            return series.getSingleEpisode();
        }
        return series.episodes[selectedEpisode];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        SeriesCollectionMedia series = (SeriesCollectionMedia) mediaItem;
        if (series == null || !"BoxedEpisode".equals(series.type) || series.episodes == null
                || series.episodes.length == 0) {
            return view;
        }
        view.findViewById(R.id.rw_details_episodes_layout).setVisibility(View.VISIBLE);

        // Seasons keep their first-seen order and appear once each, so episodes of seasons 1, 1, 2
        // give [1, 2].
        final List<String> seasons = new ArrayList<>();
        for (Media episode : series.episodes) {
            if (!seasons.contains(episode.season)) {
                seasons.add(episode.season);
            }
        }
        // The shown season is the selected episode's, so the drop-down and the rows follow the
        // selection.
        String season = series.episodes[selectedEpisode].season;
        SeasonDropDownAdapter seasonAdapter = new SeasonDropDownAdapter(getActivity(),
                (DropDownSpinner) view.findViewById(R.id.rw_details_season_spinner));
        seasonAdapter.setColor(primaryColor);
        seasonAdapter.setSeasons(seasons.toArray(new String[seasons.size()]), season);
        // With only one season the drop-down just shows it and cannot be opened.
        seasonAdapter.setDropDownEnabled(seasons.size() > 1);
        seasonAdapter.setListener(new DropDownAdapter.Listener<String>() {
            @Override
            public void select(String item, int position) {
                selectSeason(item);
            }
        });

        LinearLayout episodeList = (LinearLayout) view.findViewById(R.id.rw_details_episode_list);
        String minutesFormat = ThemeHelper.getString(getActivity(), StringKey.STR_DETAILS_MIN);
        for (int i = 0; i < series.episodes.length; i++) {
            final Media episode = series.episodes[i];
            // Only the shown season's episodes get rows, while i stays the index into the whole
            // array.
            if (!TextUtils.equals(season, episode.season)) {
                continue;
            }
            View row = inflater.inflate(R.layout.rw_item_episode, episodeList, false);
            TextView title = (TextView) row.findViewById(R.id.rw_episode_item_title);
            title.setText(MediaTokenUtils.buildTitle(getActivity(), episode.episodeNumber, episode.title));
            // The selected episode is drawn in the primary colour and the others in the secondary
            // colour.
            title.setTextColor(i == selectedEpisode ? primaryColor : secondaryColor);
            TextView duration = (TextView) row.findViewById(R.id.rw_episode_item_duration);
            duration.setTextColor(secondaryColor);
            if (episode.runtimeSeconds > 0) {
                // Seconds become milliseconds as a long before being converted to minutes; rows
                // with no runtime leave the duration empty.
                duration.setText(String.format(minutesFormat, TimeUtils.millisToMinutes(episode.runtimeSeconds * 1000L)));
            }
            final int index = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectEpisode(index);
                }
            });
            episodeList.addView(row);
        }
        return view;
    }

    /**
     * Selects the first episode of the season.
     */
    private void selectSeason(String season) {
        // Picks the first episode of the season in array order; an unknown season selects nothing.
        Media[] episodes = ((SeriesCollectionMedia) mediaItem).episodes;
        for (int i = 0; i < episodes.length; i++) {
            if (TextUtils.equals(season, episodes[i].season)) {
                selectEpisode(i);
                return;
            }
        }
    }

    /**
     * Shows the episode by building the view again.
     */
    private void selectEpisode(int index) {
        selectedEpisode = index;
        if (isAdded()) {
            // Detaching and attaching in one transaction rebuilds the view, so onCreateView runs
            // again with the new index; before the fragment is added, only the index changes.
            getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    /**
     * The selected episode's movie plays with the series title, the season and the episode in the
     * player's title, and the later episodes of its season follow it; anything else (the trailer)
     * plays as it is.
     */
    @Override
    protected void playAsset(MediaAsset asset, String title, String season, String episode) {
        SeriesCollectionMedia series = (SeriesCollectionMedia) mediaItem;
        Media current = series == null ? null : getEpisode(series);
        // The asset is compared by identity with the current episode's movie asset; a trailer, or
        // a call without a current episode, goes to the base class unchanged.
        if (asset == null || current == null || asset != current.getMovieAsset()) {
            super.playAsset(asset, title, season, episode);
            return;
        }
        List<Media> following = new ArrayList<>();
        if (series.episodes != null) {
            List<Media> all = Arrays.asList(series.episodes);
            // Example: with episodes S1E1, S1E2 and S2E1 and S1E1 playing, the sublist after index
            // 0 is filtered to season 1, so the queue is [S1E2].
            for (Media next : all.subList(all.indexOf(current) + 1, all.size())) {
                if (TextUtils.equals(current.season, next.season)) {
                    following.add(next);
                }
            }
        }
        AppCore.getInstance().getMediaList().clear();
        AppCore.getInstance().setMediaList(following);
        // An empty season gives a null label instead of a formatted string with an empty value.
        String seasonLabel = TextUtils.isEmpty(current.season) ? null
                : String.format(ThemeHelper.getString(getActivity(), StringKey.STR_DETAILS_SEASON), current.season);
        // The series title becomes the player title and the numbered episode title becomes the
        // episode part, which also marks the playback as an episode.
        super.playAsset(asset, series.title, seasonLabel,
                MediaTokenUtils.buildTitle(getActivity(), current.episodeNumber, current.title));
    }
}
