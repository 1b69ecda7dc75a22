/*
 * Loads the page named by PairingManager and reports load failures with that name. When it resumes
 * while unpaired, it asks its host to retry through the optional Listener.
 */
package com.zenritec.rave.ife.fragments;

import android.content.Context;

import com.zenritec.rave.ife.managers.PairingManager;
import timber.log.Timber;

public class PageFragment extends BasePageFragment {

    public interface Listener {
        void onRetry();
    }

    private Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host not implementing Listener only gets a log line, and onResume then skips the
        // callback.
        try {
            listener = (Listener) context;
        } catch (ClassCastException e) {
            Timber.d(context.getClass().getSimpleName() + " is not implement interface");
        }
    }

    @Override
    protected String getPageName() {
        return PairingManager.getInstance().getCurrentPageName();
    }

    @Override
    protected String getErrorMessage() {
        return "Page '" + getPageName() + "' could not be loaded";
    }

    @Override
    public void onResume() {
        // When unpaired, the host is notified before the base onResume runs.
        if (!PairingManager.getInstance().isPaired()) {
            if (listener != null) {
                listener.onRetry();
            }
        }

        super.onResume();
    }
}
