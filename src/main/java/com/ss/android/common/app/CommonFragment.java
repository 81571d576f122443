/*
 * A support fragment that passes its resume, pause, stop and destroy events to the registered
 * RecyclerAdapters, in the order they were registered. isViewValid lets async callbacks check
 * whether the view still exists before they touch it.
 */
package com.ss.android.common.app;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.ss.android.common.component.RecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A support fragment that tells whether its view can still be touched, and passes its lifecycle on
 * to the adapters registered with it (as BaseActivity does for activities).
 */
public class CommonFragment extends Fragment {
    private final List<RecyclerAdapter> adapters = new ArrayList<>();

    public boolean isViewValid() {
        Activity activity = getActivity();
        // False before onCreateView, after onDestroyView, when detached, or while the activity is
        // finishing.
        return isAdded() && getView() != null && activity != null && !activity.isFinishing();
    }

    public void registerAdapter(RecyclerAdapter adapter) {
        // Null adapters and repeats are ignored, so each adapter gets every event once.
        if (adapter != null && !adapters.contains(adapter)) {
            adapters.add(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapters are called after super, so they see the fragment already resumed.
        for (RecyclerAdapter adapter : adapters) {
            adapter.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (RecyclerAdapter adapter : adapters) {
            adapter.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (RecyclerAdapter adapter : adapters) {
            adapter.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (RecyclerAdapter adapter : adapters) {
            adapter.onDestroy();
        }
        // Clearing the list drops the references, and destroy reaches each adapter only once.
        adapters.clear();
    }
}
