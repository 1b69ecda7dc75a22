package com.zenritec.rave.ife.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of fragments that hold other fragments in their own child fragment manager.
 */
public class ContainerFragment extends Fragment {
}
