/*
 * Shows the device's pictures or videos in a list and returns the user's picks. onCreate reads the
 * mode, multi flag and maximum from the intent, pre-ticks pictures the MediaSelectionManager
 * already holds, and starts a background query. The query results are filtered by fitsMode and
 * swapped into items on the main thread. Each tap goes through onPick, which either finishes at
 * once (single mode) or toggles a tick within the maximum. finishWithPicks writes picked back into
 * the manager and sets the result, and the adapter reads items and picked directly.
 */
package com.ss.android.essay.lib.media.chooser;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.util.ToastUtils;
import com.ss.android.essay.base.R;
import com.ss.android.sdk.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's picker over the device's media store: the pictures (or videos) newest first; a tap
 * picks one (single mode) or ticks it (multi mode, up to the maximum, then "done"). The picks go to
 * MediaSelectionManager; a video comes back as media_path with media_source 1 (to be cut).
 */
public class MediaChooserActivity extends BaseActivity {
    static final String EXTRA_MODE = "media_chooser_mode";
    static final String EXTRA_MULTI = "media_chooser_multi";
    static final String EXTRA_MAX = "media_chooser_max";

    /**
     * items is what the list shows. picked is the ticked subset in the order it was ticked, and it
     * is what finishWithPicks stores.
     */
    private final List<String> items = new ArrayList<>();
    private final List<String> picked = new ArrayList<>();
    private int mode;
    private boolean multi;
    private int maxCount;
    private MediaAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.media_chooser_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When extras are missing the defaults are mode 3 (pictures and gifs), a single pick and a
        // maximum of one.
        mode = getIntent().getIntExtra(EXTRA_MODE, 3);
        multi = getIntent().getBooleanExtra(EXTRA_MULTI, false);
        maxCount = getIntent().getIntExtra(EXTRA_MAX, 1);
        // Videos are not pre-ticked from the manager, so a video pick always starts empty.
        if (!isVideo()) {
            for (MediaFile2 file : MediaSelectionManager.getInstance().getSelectedFiles()) {
                picked.add(file.getPath());
            }
        }
        titleView.setText(isVideo() ? R.string.media_chooser_videos : R.string.media_chooser_pictures);
        // Only multi mode shows the done button; single mode finishes on the first tap.
        rightText.setVisibility(multi ? View.VISIBLE : View.GONE);
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithPicks();
            }
        });
        updateDone();
        ListView list = (ListView) findViewById(R.id.media_list);
        adapter = new MediaAdapter();
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.media_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes items, which is also what the adapter counts, so it points at a
                // shown path.
                onPick(items.get(position));
            }
        });
        load();
        MediaChooser.getInstance().notifyEvent("enter");
    }

    private boolean isVideo() {
        return mode == 6 || mode == 7;
    }

    private void load() {
        final MediaChooser chooser = MediaChooser.getInstance();
        new Thread("MediaChooserLoad") {
            @Override
            public void run() {
                // Runs on the worker thread. The duration range comes from the MediaChooser
                // singleton, so 0 and 0 mean no duration filter.
                final List<String> paths = MediaSelectionManager.query(getApplicationContext(),
                        isVideo() ? MediaSelectionManager.TYPE_VIDEO : MediaSelectionManager.TYPE_IMAGE,
                        chooser.getMinDuration(), chooser.getMaxDuration());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared and refilled on the main thread, which is where the adapter
                        // reads items.
                        items.clear();
                        for (String path : paths) {
                            if (fitsMode(path)) {
                                items.add(path);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    /** Mode 1 takes still pictures only, 2 gifs only, the others everything of the kind. */
    private boolean fitsMode(String path) {
        boolean gif = path.toLowerCase(Locale.US).endsWith(".gif");
        // With mode 1, a.gif gives false and b.jpg gives true. Mode 2 gives the reverse. Modes 3,
        // 6 and 7 give true for both.
        return mode == 1 ? !gif : mode != 2 || gif;
    }

    private void onPick(String path) {
        if (!multi) {
            // Single mode replaces any pre-ticked pictures, so only the tapped path is returned.
            picked.clear();
            picked.add(path);
            finishWithPicks();
            return;
        }
        // Unticking is always allowed, even at the maximum; only a new tick is refused. With
        // maxCount 3 and three ticked, a fourth tap shows the toast and changes nothing, and no
        // choose event is sent.
        if (picked.contains(path)) {
            picked.remove(path);
        } else if (picked.size() >= maxCount) {
            ToastUtils.showToast(this, 0, getString(R.string.media_chooser_max, maxCount));
            return;
        } else {
            picked.add(path);
        }
        MediaChooser.getInstance().notifyEvent("choose");
        updateDone();
        adapter.notifyDataSetChanged();
    }

    private void updateDone() {
        // Shows the count against the maximum, for example 2 of 9 when two are ticked.
        rightText.setText(getString(R.string.media_chooser_done, picked.size(), maxCount));
    }

    private void finishWithPicks() {
        // Stored in every mode, so a video pick also replaces the manager's picture selection.
        MediaSelectionManager.getInstance().setSelectedPaths(picked);
        Intent data = new Intent();
        // Only videos add extras, and only the first pick goes in; pictures are handed over
        // through the manager alone. An empty video pick still returns OK, but with no extras.
        if (isVideo() && !picked.isEmpty()) {
            data.putExtra("media_source", 1);
            data.putExtra("media_path", picked.get(0));
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private class MediaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since items gives no ids of its own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and every field is set again below, so a reused row keeps nothing
            // from its old path.
            if (convertView == null) {
                convertView = LayoutInflater.from(MediaChooserActivity.this).inflate(R.layout.media_chooser_item, parent, false);
            }
            String path = items.get(position);
            ((TextView) convertView.findViewById(R.id.media_name)).setText(new File(path).getName());
            CheckBox check = (CheckBox) convertView.findViewById(R.id.media_check);
            check.setVisibility(multi ? View.VISIBLE : View.GONE);
            check.setChecked(picked.contains(path));
            return convertView;
        }
    }
}
