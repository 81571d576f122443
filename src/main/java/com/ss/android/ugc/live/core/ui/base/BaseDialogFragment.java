/*
 * One check that late callbacks can run before touching views: it fails once the fragment is
 * detached, being removed or without a view, or when its activity is finishing.
 */
package com.ss.android.ugc.live.core.ui.base;

import android.support.v4.app.DialogFragment;

/** The live screens' dialog fragment: knows whether its views may still be touched. */
public class BaseDialogFragment extends DialogFragment {

    /** True while the fragment is added, not being removed, and has its views. */
    public boolean isViewValid() {
        return isAdded() && !isRemoving() && !isDetached() && getView() != null && getActivity() != null
                && !getActivity().isFinishing();
    }
}
