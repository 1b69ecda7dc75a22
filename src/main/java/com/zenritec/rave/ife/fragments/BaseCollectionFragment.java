/*
 * Loads a category's collection with a tagged network request, keeps its items in an array and
 * shows them through a RecyclerView adapter whose cells subclasses bind and size. refresh runs
 * once the view exists and fills items, and onResume re-reads the playing media and redraws. A tap
 * requests the item's media or series and passes the result to the parent fragment. A gesture
 * detector watches touches on the list and reports flings to an optional SwipeListener. All
 * requests carry one tag, so onDestroyView can cancel them together.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.models.BaseMedia;
import com.zenritec.rave.ife.models.Collection;
import com.zenritec.rave.ife.models.CollectionItem;
import com.zenritec.rave.ife.models.Link;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.SeriesCollectionMedia;
import com.zenritec.rave.ife.request.CollectionRequest;
import com.zenritec.rave.ife.request.MediaRequest;
import com.zenritec.rave.ife.request.SeriesCollectionRequest;
import com.zenritec.rave.ife.utils.UrlHelper;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

/**
 * A category whose content is the collection its "collection" link names, shown as a grid of
 * posters or, with the list cell layout, as a list. A tapped item is fetched with its media or
 * series link and handed to MainFragment as the selected media.
 */
public abstract class BaseCollectionFragment extends CategoryFragment {

    /**
     * Put on every request, so cancelRequests in onDestroyView drops the requests still running
     * for every fragment of this class.
     */
    private static final String TAG = "BaseCollectionFragment";

    /**
     * Receives the flings that SwipeDetector recognises; flings are ignored while no listener is
     * set.
     */
    public interface SwipeListener {
        void onSwipeHome();

        void onSwipeDismiss();
    }

    /**
     * Never null: it starts empty and a response without items leaves it empty, so getItemCount
     * can read its length at any time.
     */
    protected CollectionItem[] items = new CollectionItem[0];
    /**
     * Cell size in pixels, set by updateItemSizes before the adapter is created, for subclasses to
     * use when binding.
     */
    protected int itemWidth;
    protected int itemHeight;
    /**
     * Scroll direction passed to the GridLayoutManager; a subclass has to set it before
     * onCreateView runs.
     */
    protected int orientation = RecyclerView.VERTICAL;
    protected int verticalOrientation = RecyclerView.VERTICAL;
    /**
     * The media the audio player holds; its item is marked as playing.
     */
    protected Media currentMedia;

    private SwipeListener swipeListener;
    private RecyclerView collectionView;
    private ProgressBar progressBar;
    /**
     * Set by updateItemSizes; it is also the span count of the grid layout.
     */
    private int columns;

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    /**
     * The layout of one item; the default is the poster grid cell.
     */
    protected int getLayoutResId() {
        return R.layout.rw_item_collection_grid;
    }

    /**
     * Called on every bind, so it must set every view of the cell, because cells are reused for
     * other items.
     */
    protected abstract void bindItem(View view, CollectionItem item, int position);

    /**
     * Items are a fixed number of columns wide, separated by the horizontal padding; posters are
     * half again as tall as wide.
     */
    protected void updateItemSizes() {
        columns = AppCore.getInstance().isTablet() ? 5 : 3;
        int padding = getResources().getDimensionPixelSize(R.dimen.rw_collection_horizontal_padding);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Example: a phone 1080 pixels wide with 16-pixel padding gives 3 columns and four gaps,
        // so (1080 - 64) / 3 = 338 wide and 338 * 3 / 2 = 507 tall; integer division drops the
        // remainders.
        itemWidth = (width - (columns + 1) * padding) / columns;
        itemHeight = itemWidth * 3 / 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rw_fragment_collection, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.rw_collection_progress);
        collectionView = (RecyclerView) view.findViewById(R.id.rw_collection_view);
        // The sizes have to come first, because the span count below reads columns.
        updateItemSizes();
        // The list cell takes the whole width; grid cells share it in columns.
        int spans = getLayoutResId() == R.layout.rw_item_collection_list ? 1 : columns;
        collectionView.setLayoutManager(new GridLayoutManager(getActivity(), spans, orientation, false));
        collectionView.setAdapter(new CollectionAdapter());
        final GestureDetector detector = new GestureDetector(getActivity(), new SwipeDetector());
        collectionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // The detector only watches: returning false leaves the touch to the RecyclerView,
                // so scrolling and item clicks keep working.
                return false;
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits until the views exist, because refresh shows and hides progressBar.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so that the playing mark follows playback changed elsewhere;
        // notifyDataSetChanged then rebinds all cells.
        currentMedia = AppCore.getInstance().getAudioPlaybackState().media;
        collectionView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Volley does not deliver responses for cancelled requests, so no callback reaches the
        // views after they are released.
        AppCore.getInstance().cancelRequests(TAG);
    }

    /**
     * Loads the category's collection again.
     */
    public void refresh() {
        // A missing category, links map, collection link or href ends in the warning and a hidden
        // progress bar, and the current items stay as they are.
        Link link = category == null || category.links == null ? null : category.links.get("collection");
        if (link == null || link.href == null) {
            Timber.w("no collection link for the category");
            progressBar.setVisibility(View.GONE);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        AppCore.getInstance().requestQueue.add(new CollectionRequest(UrlHelper.normalizeUrl(link.href), new Response.Listener<Collection>() {
            @Override
            public void onResponse(Collection collection) {
                // A response without items becomes an empty array, which keeps items non-null.
                items = collection.items != null ? collection.items : new CollectionItem[0];
                progressBar.setVisibility(View.GONE);
                collectionView.getAdapter().notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.w("collection wasn't loaded: " + error.getMessage());
                // On failure the previous items stay on screen.
                progressBar.setVisibility(View.GONE);
            }
        }).setTag(TAG));
    }

    /**
     * Series are fetched through their series link, everything else through its media link.
     */
    private void openItem(CollectionItem item) {
        // Example: the type "BoxedEpisode" looks up "seriesCollection" and sends a
        // SeriesCollectionRequest; any other type looks up "media" and sends a MediaRequest.
        boolean series = "SingleEpisode".equals(item.type) || "BoxedEpisode".equals(item.type);
        Link link = item.links == null ? null : item.links.get(series ? "seriesCollection" : "media");
        if (link == null || link.href == null) {
            Timber.w("no media link for item " + item.mediaId);
            return;
        }
        String url = UrlHelper.normalizeUrl(link.href);
        // One error listener serves both request kinds; a failed load is only logged, so the tap
        // has no visible effect.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                Timber.w("media wasn't loaded: " + err.getMessage());
            }
        };
        if (series) {
            AppCore.getInstance().requestQueue.add(new SeriesCollectionRequest(url, new Response.Listener<SeriesCollectionMedia>() {
                @Override
                public void onResponse(SeriesCollectionMedia media) {
                    onMediaLoaded(media);
                }
            }, error).setTag(TAG));
        } else {
            AppCore.getInstance().requestQueue.add(new MediaRequest(url, new Response.Listener<Media>() {
                @Override
                public void onResponse(Media media) {
                    onMediaLoaded(media);
                }
            }, error).setTag(TAG));
        }
    }

    private void onMediaLoaded(BaseMedia media) {
        Fragment parent = getParentFragment();
        // The result goes up only when the parent fragment implements MediaFragmentListener;
        // otherwise, and for a null response, it is dropped.
        if (media != null && parent instanceof BaseFragment.MediaFragmentListener) {
            ((BaseFragment.MediaFragmentListener) parent).onMediaSelected(media);
        }
    }

    private class CollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutResId(), parent, false);
            // An empty anonymous holder is enough, because cells are reached through itemView.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final CollectionItem item = items[position];
            bindItem(holder.itemView, item, position);
            // The listener is set again on each bind so that a reused cell opens the item now at
            // its position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openItem(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.length;
        }
    }

    /**
     * A sideways fling to the right goes home; a downward fling at the top of the content
     * dismisses what lies on top of it.
     */
    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (swipeListener == null) {
                return false;
            }
            // Example: velocityX 1500 and velocityY 500 is a rightward fling, because 1500 exceeds
            // 2 * 500; a leftward fling has a negative velocityX and is ignored.
            if (velocityX > 0 && Math.abs(velocityX) > 2 * Math.abs(velocityY)) {
                swipeListener.onSwipeHome();
                return true;
            }
            // Example: velocityY 1200 with velocityX 300 counts only when canScrollVertically(-1)
            // is false, meaning the list is already at its top; otherwise the fling just scrolls
            // the list.
            if (velocityY > 0 && Math.abs(velocityY) > 2 * Math.abs(velocityX) && !collectionView.canScrollVertically(-1)) {
                swipeListener.onSwipeDismiss();
                return true;
            }
            return false;
        }
    }
}
