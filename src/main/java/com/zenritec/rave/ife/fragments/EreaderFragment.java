package com.zenritec.rave.ife.fragments;

/**
 * The e-reader category: publication covers in the poster grid. A tapped publication opens the
 * publication details (OverlayFragment).
 */
public class EreaderFragment extends CollectionDetailsFragment {
}
