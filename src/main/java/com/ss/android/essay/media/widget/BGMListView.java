/*
 * Builds a horizontal row of clickable text items and turns clicks on them into selection state
 * and listener calls. The constructor adds the original-sound item, then the no-music item, then
 * one item per plain file in the music directory, and tags them with -2, -1 or the file's index in
 * music. Every click, setState or updateState changes the shared State and then calls refresh,
 * which repaints every item from it. getState hands out a copy, which setState later feeds back
 * through updateState.
 */
package com.ss.android.essay.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.android.essay.media.R;
import com.ss.android.newmedia.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The edit screen's music row: the original-sound switch, "no music", then one item per music
 * file in the app's music directory (getMusicDir), sorted by name. A click on a music item selects
 * it from the start; "no music" removes the selection.
 */
public class BGMListView extends LinearLayout implements View.OnClickListener {
    public interface BgmActionListener {
        void onBgmRemoved();

        /**
         * On a pick this gets the file path, start 0 and the music index; when the selection is
         * cleared it gets null, 0 and -1 just before onBgmRemoved.
         */
        void onBgmSelected(String bgmPath, int startTime, int defDubIndex);

        void onOriginalSoundToggled(boolean originalOpen);
    }

    /** What the row shows, kept by the edit screen while it is away. */
    private static class State {
        boolean originalOpen;
        /**
         * Index into music of the chosen item. The value -1 means none and matches the no-music
         * item's tag, so refresh highlights that item.
         */
        int selected;
        int startTime;
        int duration;
    }

    /**
     * Kept in the same order as the music items, because an item's tag is its position here.
     */
    private final List<File> music = new ArrayList<>();
    /**
     * Child 0; refresh rewrites its label from state.originalOpen and leaves it out of the
     * selection loop.
     */
    private final TextView originalItem;
    private State state = new State();
    private BgmActionListener listener;
    private ImageLoader avatarLoader;

    public BGMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        originalItem = addItem(R.string.original_sound_on, -2);
        addItem(R.string.bgm_off, -1);
        File[] files = getMusicDir(context).listFiles();
        if (files != null) {
            // Sorting the File array orders the files by path, so items and indexes follow
            // file-name order.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile()) {
                    music.add(f);
                    // Text 0 skips the resource, so the name set here is the label. The regex
                    // drops the last dot and what follows it: song.mp3 shows as song, and a name
                    // with no dot stays whole.
                    addItem(0, music.size() - 1).setText(f.getName().replaceFirst("\\.[^.]*$", ""));
                }
            }
        }
        // The row starts with original sound on and no music.
        state.originalOpen = true;
        state.selected = -1;
        refresh();
    }

    public static File getMusicDir(Context context) {
        // getExternalFilesDir gives null when external storage is unavailable; the internal files
        // directory is used then.
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "music");
    }

    /**
     * The tag set here is what onClick and refresh read back, so every child must get an Integer
     * tag.
     */
    private TextView addItem(int text, int index) {
        TextView item = new TextView(getContext());
        if (text != 0) {
            item.setText(text);
        }
        item.setTag(index);
        // 8 dp in pixels: at density 2.0 the padding is 16 px.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setOnClickListener(this);
        addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return item;
    }

    private void refresh() {
        originalItem.setText(state.originalOpen ? R.string.original_sound_on : R.string.original_sound_off);
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child 1, tagged -1, shows as selected when nothing is picked; a music item shows as
            // selected when its index matches.
            child.setSelected((Integer) child.getTag() == state.selected);
            ((TextView) child).setTextColor(child.isSelected() ? Color.YELLOW : Color.WHITE);
        }
    }

    public void setActionClickListener(BgmActionListener listener) {
        this.listener = listener;
    }

    public void setAvatarLoader(ImageLoader loader) {
        this.avatarLoader = loader;
    }

    public void setOriginalOpen(boolean open) {
        state.originalOpen = open;
        refresh();
    }

    /**
     * Returns a copy, so later clicks don't change a state that was saved.
     */
    public Object getState() {
        State copy = new State();
        copy.originalOpen = state.originalOpen;
        copy.selected = state.selected;
        copy.startTime = state.startTime;
        copy.duration = state.duration;
        return copy;
    }

    public void setState(Object saved) {
        // Anything other than a State from getState is ignored; extra is passed as null.
        if (saved instanceof State) {
            State s = (State) saved;
            updateState(s.duration, s.originalOpen, s.selected, s.startTime, null);
        }
    }

    /** Shows the row for a video of duration ms; selected is the music item's index or -1. */
    public void updateState(int duration, boolean originalOpen, int selected, int startTime, Object extra) {
        state.duration = duration;
        state.originalOpen = originalOpen;
        state.selected = selected;
        state.startTime = startTime;
        refresh();
    }

    /** Whether music picked from the phone's own files is in use; this row offers none. */
    public boolean isBgmSelected() {
        return false;
    }

    /** The selected music file, or null. */
    public String getBgmPath() {
        // The bounds check makes a restored index that no longer fits give null. For example,
        // selected 5 with 3 files gives null.
        return state.selected >= 0 && state.selected < music.size() ? music.get(state.selected).getPath() : null;
    }

    @Override
    public void onClick(View v) {
        // The tag decides the action: -2 toggles original sound, -1 clears the music, anything
        // else picks that file.
        int index = (Integer) v.getTag();
        if (index == -2) {
            setOriginalOpen(!state.originalOpen);
            if (listener != null) {
                listener.onOriginalSoundToggled(state.originalOpen);
            }
        } else if (index == -1) {
            // Clearing when nothing is selected fires no callback.
            if (state.selected != -1) {
                state.selected = -1;
                refresh();
                if (listener != null) {
                    listener.onBgmSelected(null, 0, -1);
                    listener.onBgmRemoved();
                }
            }
        } else if (index != state.selected) {
            state.selected = index;
            // A new pick always starts at 0 ms.
            state.startTime = 0;
            refresh();
            if (listener != null) {
                listener.onBgmSelected(music.get(index).getPath(), 0, index);
            }
        }
    }
}
