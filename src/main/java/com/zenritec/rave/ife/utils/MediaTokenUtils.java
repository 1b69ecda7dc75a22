/*
 * Formats episode titles for the player and fetches an asset's playback token through its "token"
 * link. The outcome goes to one of two callbacks.
 */
package com.zenritec.rave.ife.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.models.Link;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.TokenModel;
import com.zenritec.rave.ife.request.TokenRequest;

import timber.log.Timber;

/**
 * Player titles and playback tokens of media assets.
 */
public class MediaTokenUtils {

    /**
     * "3. Title" for episode 3; the title alone when there is no episode number.
     */
    public static String buildTitle(Context context, int episodeNumber, String title) {
        // An episode number of zero or below counts as none.
        return episodeNumber > 0 ? episodeNumber + ". " + title : title;
    }

    /**
     * Requests the token from the asset's "token" link. An asset without one fails at once.
     */
    public static void requestToken(MediaAsset mediaAsset, final TokenCallback tokenCallback, final ErrorCallback errorCallback) {
        // A null asset, or one without links, is treated like an asset with no token link.
        Link link = mediaAsset == null || mediaAsset.links == null ? null : mediaAsset.links.get("token");
        if (link == null || link.href == null) {
            Timber.w("no token link for the asset");
            // This runs synchronously, before requestToken returns, so callers must be ready for
            // it during the call. Both callbacks must be non-null.
            errorCallback.onError();
            return;
        }
        // The href passes through UrlHelper.normalizeUrl first. At most one of the two callbacks
        // fires for each call.
        AppCore.getInstance().requestQueue.add(new TokenRequest(UrlHelper.normalizeUrl(link.href), new Response.Listener<TokenModel>() {
            @Override
            public void onResponse(TokenModel response) {
                tokenCallback.onToken(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.w("token request failed: " + error.getMessage());
                errorCallback.onError();
            }
        }));
    }

    public interface TokenCallback {
        void onToken(TokenModel tokenModel);
    }

    public interface ErrorCallback {
        void onError();
    }
}
