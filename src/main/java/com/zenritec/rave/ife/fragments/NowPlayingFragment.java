/*
 * Lists the tracks of the album held in the shared audio playback state, numbered from 1, and
 * marks the current one. The list is built once in onCreateView from media.getSortedTracks(),
 * which is the same order the state's currentTrack index uses. onItemClick relies on that to turn
 * a list position straight into a track index. Click listeners exist only between onResume and
 * onPause. Both the close button and a tap on a track ask the listener to dismiss the popup.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.TextFormatter;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.s7.ife.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The now playing popup of the audio player: the tracks of the playing album with the current one
 * checked. Choosing another track plays it; the popup then closes, as it does on its close button.
 */
public class NowPlayingFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView closeButton;
    private ListView trackList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rw_fragment_now_playing, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.rw_now_playing_title);
        ViewUtils.setFont(titleView, ServerUrls.regularFontName);
        closeButton = (ImageView) view.findViewById(R.id.rw_now_playing_close);
        closeButton.setImageDrawable(ThemeHelper.getDrawable(getActivity(), StringKey.DETAILS_CLOSE_BUTTON));
        trackList = (ListView) view.findViewById(R.id.rw_now_playing_list);

        // Without media, the title keeps its layout text and the list stays empty, but an adapter
        // is still set.
        AudioPlaybackState playbackState = AppCore.getInstance().getAudioPlaybackState();
        List<CharSequence> titles = new ArrayList<>();
        if (playbackState.media != null) {
            titleView.setText(TextFormatter.format(playbackState.media.title));
            MediaAsset[] tracks = playbackState.media.getSortedTracks();
            for (int i = 0; i < tracks.length; i++) {
                // Display numbers start at 1 while indexes start at 0. For example, the third
                // sorted track becomes "3. " followed by its formatted title.
                titles.add((i + 1) + ". " + TextFormatter.format(tracks[i].title));
            }
        }
        // rw_item_now_playing is the row layout, and rw_now_playing_item_title is the TextView
        // inside it that shows each string.
        trackList.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.rw_item_now_playing, R.id.rw_now_playing_item_title, titles));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        closeButton.setOnClickListener(this);
        trackList.setOnItemClickListener(this);
        // The checked row is read from the state on every resume, so it follows currentTrack at
        // that moment even though the list itself is not rebuilt.
        trackList.setItemChecked(AppCore.getInstance().getAudioPlaybackState().currentTrack, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        closeButton.setOnClickListener(null);
        trackList.setOnItemClickListener(null);
    }

    @Override
    public void onClick(View v) {
        // With no listener attached, nothing happens and the popup stays open.
        if (listener != null) {
            listener.onNowPlayingDismissRequested();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioPlaybackState playbackState = AppCore.getInstance().getAudioPlaybackState();
        // Tapping the track that is already current only closes the popup. Any other position
        // restarts the same album at that index, which setNewMedia pairs with zeroed progress. The
        // service is told about the change after the state has been updated.
        if (playbackState.media != null && position != playbackState.currentTrack) {
            playbackState.setNewMedia(playbackState.media, position);
            AudioPlayerService.trackChanged(getActivity().getApplicationContext());
        }
        // The popup is dismissed even when the tap changed nothing.
        if (listener != null) {
            listener.onNowPlayingDismissRequested();
        }
    }
}
