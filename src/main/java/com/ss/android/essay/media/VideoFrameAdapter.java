/*
 * Shows video frames as thumbnails in a RecyclerView, each with a 1-based index label plus a
 * delete button and border that appear only on the selected frame. The constructor packs the
 * non-empty blocks into the front of the frames array and works out a scale from the thumbnail
 * width. A frame's bitmap is redrawn by passing its block index, bitmap and scale to the muxer, on
 * decode, on refresh or in bulk through renderAll. The inherited selected index is shared by
 * bindFrame, updateSelection and removeFrame, and clicks reach the listener through onClick.
 */
package com.ss.android.essay.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.android.essay.media.io.YuvReader;
import com.ss.android.essay.media.utils.VideoMuxer;

import java.util.Iterator;
import java.util.LinkedList;

public class VideoFrameAdapter extends FrameAdapter implements OnClickListener {
    private LayoutInflater inflater;
    private OnFrameClickListener listener;
    private VideoMuxer muxer;
    /**
     * Ratio of thumbnail pixel width to video width; a width of 120 with Config.videoWidth 720
     * gives about 0.1667.
     */
    private float scale;

    public interface OnFrameClickListener {
        void onDeleteClick(View view, FrameHolder frameHolder);

        void onItemClick(View view, int frameId);
    }

    public class VideoFrameHolder extends FrameHolder2 {
        protected ImageView deleteButton;
        protected View border;
        protected TextView indexText;

        public VideoFrameHolder(View itemView) {
            super(itemView);
        }
    }

    public VideoFrameAdapter(Context context, FrameBlock[] infos, YuvReader loader, HandlerWorker worker, SyncReceiver receiver, VideoMuxer muxer) {
        super(8, context.getResources().getDimensionPixelSize(R.dimen.video_preview_frame_width), infos, loader, worker, receiver);
        this.inflater = LayoutInflater.from(context);
        this.reader = loader;
        this.muxer = muxer;
        initFrames();
        // The scale is computed only while it is still zero, after the parent constructor has set
        // width.
        if (this.scale == 0.0f) {
            this.scale = ((float) this.width) / Config.videoWidth;
        }
    }

    /**
     * Packs the non-empty blocks toward the front and numbers them by packed index, so blocks [A,
     * empty, B] give frames[0]=A, frames[1]=B, a null frames[2] and count 2.
     */
    public void initFrames() {
        int i;
        this.recycled = new LinkedList<>();
        this.count = this.blocks.length;
        this.frames = new FrameHolder[this.count];
        int total = 0;
        for (i = 0; i < this.count; i++) {
            if (!this.blocks[i].isEmpty()) {
                this.frames[total] = new FrameHolder(total, this.blocks[i]);
                this.frames[total].setActive(true);
                total++;
            }
        }
        this.count = total;
    }

    /**
     * Does nothing unless the frame is bound to a view; otherwise it goes through updateSelection,
     * which needs a listener to be set.
     */
    public void selectFrame(int position) {
        VideoFrameHolder holder = (VideoFrameHolder) this.frames[position].getHolder();
        if (holder != null && holder.view != null) {
            updateSelection(holder, holder.view);
        }
    }

    public void bindFrame(FrameHolder2 holder, int frameId) {
        View view = holder.view;
        VideoFrameHolder vh = (VideoFrameHolder) holder;
        if (view != null) {
            // The image is cleared first so a reused view never shows the bitmap of its previous
            // frame, and that frame is released before the new one is attached.
            vh.image.setImageBitmap(null);
            if (vh.frame != null) {
                releaseFrame(vh.frame);
            }
            FrameHolder f = this.frames[frameId];
            vh.frame = f;
            vh.indexText.setText(String.valueOf(f.getPosition() + 1));
            if (f.getBitmap() != null) {
                vh.image.setImageBitmap(f.getBitmap());
            } else {
                vh.image.setImageResource(R.drawable.media_frame_default);
            }
            bindFrameView(f, vh);
            // Views are reused, so both visibility states must be set on every bind.
            if (this.selected != frameId) {
                vh.deleteButton.setVisibility(View.GONE);
                vh.border.setVisibility(View.GONE);
                return;
            }
            vh.deleteButton.setVisibility(View.VISIBLE);
            vh.border.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(OnFrameClickListener listener) {
        this.listener = listener;
    }

    public void refreshCurrent(boolean read) {
        FrameHolder f = this.frames[this.selected];
        if (f != null) {
            refreshFrame(read, f);
        }
    }

    /**
     * Acts only when the frame owns a bitmap; read reloads the block into that bitmap before the
     * muxer draws into it in place, so the view must be invalidated to show the change.
     */
    public void refreshFrame(boolean read, FrameHolder frame) {
        Bitmap bmp = frame.getBitmap();
        if (frame.getBitmap() != null) {
            if (read) {
                this.reader.readFrame(frame.getBlockIndex(), bmp);
            }
            this.muxer.getMuxeFrame(frame.getBlockIndex(), bmp, this.scale, 0.0f, 0.0f);
            FrameHolder2 holder = frame.getHolder();
            if (holder != null && holder.image != null) {
                holder.image.invalidate();
            }
        }
    }

    /**
     * Each id is matched to the first frame with that id and a bitmap; only matches advance the
     * delay, so three matches are posted at 100, 200 and 300 ms.
     */
    public void queueFrames(boolean read, LinkedList<Integer> queue) {
        int delay = 0;
        Iterator it = queue.iterator();
        while (it.hasNext()) {
            Integer frameId = (Integer) it.next();
            for (int i = 0; i < this.frames.length; i++) {
                if (this.frames[i] != null && this.frames[i].getFrameId() == frameId.intValue() && this.frames[i].getBitmap() != null) {
                    this.frames[i].setState(STATE_REFRESH);
                    // Each further frame is scheduled 100 ms later than the previous one
                    delay += 100;
                    this.worker.postDelayed(this, this.frames[i], delay);
                    break;
                }
            }
        }
    }

    /**
     * Caps the parent's count at the packed count; a parent value of 10 with count 8 returns 8.
     */
    @Override
    public int getFrameCount() {
        int result = super.getFrameCount();
        if (result > this.count) {
            return this.count;
        }
        return result;
    }

    /**
     * The selected frame is skipped in the main array, but every recycled holder with a bitmap is
     * redrawn.
     */
    public void renderAll(boolean read) {
        for (FrameHolder frame : this.frames) {
            if (frame != null) {
                Bitmap bmp = frame.getBitmap();
                if (!(bmp == null || frame.getPosition() == this.selected)) {
                    this.muxer.getMuxeFrame(frame.getBlockIndex(), bmp, this.scale, 0.0f, 0.0f);
                }
            }
        }
        for (FrameHolder frame : this.recycled) {
            if (frame != null) {
                Bitmap bmp = frame.getBitmap();
                if (bmp != null) {
                    this.muxer.getMuxeFrame(frame.getBlockIndex(), bmp, this.scale, 0.0f, 0.0f);
                }
            }
        }
    }

    /**
     * Shifts later frames down one slot and renumbers them; with count 4, removing position 1
     * moves the old 2 and 3 into slots 1 and 2 with those positions.
     */
    public boolean removeFrame(FrameHolder frame) {
        int deletedIndex = frame.getPosition();
        int i = frame.getPosition();
        while (i < this.count - 1) {
            this.frames[i] = this.frames[i + 1];
            this.frames[i].setPosition(deletedIndex);
            i++;
            deletedIndex++;
        }
        // The removed frame keeps its old position, because only the frames after it were
        // renumbered.
        int position = frame.getPosition();
        boolean selectionChanged = false;
        if (position == this.selected) {
            // When the selected frame was last, selection moves back one; otherwise the same index
            // now points to the next frame.
            if (position == this.count - 1) {
                this.selected--;
            }
            selectionChanged = true;
        }
        this.count--;
        notifyDataSetChanged();
        return selectionChanged;
    }

    @Override
    public int getItemCount() {
        return getFrameCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The adapter position is used directly as the index into frames.
        bindFrame((FrameHolder2) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The holder is stored as the item view's tag so onClick can find it, and this adapter handles
     * clicks on both the item and its delete button.
     */
    public VideoFrameHolder createHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.media_senior_frame_item, parent, false);
        VideoFrameHolder holder = new VideoFrameHolder(view);
        holder.image = (ImageView) view.findViewById(R.id.video_preview_frame_image);
        holder.indexText = (TextView) view.findViewById(R.id.video_preview_frame_text);
        holder.deleteButton = (ImageView) view.findViewById(R.id.media_frame_delete_btn);
        holder.border = view.findViewById(R.id.media_frame_border);
        holder.view = view;
        view.setOnClickListener(this);
        holder.deleteButton.setOnClickListener(this);
        view.setTag(holder);
        return holder;
    }

    @Override
    public void onClick(View v) {
        if (this.listener != null) {
            if (v.getId() == R.id.media_frame_delete_btn) {
                if (v.getParent() instanceof View) {
                    View parent = (View) v.getParent();
                    if (parent.getTag() instanceof FrameHolder2) {
                        this.listener.onDeleteClick(parent, ((FrameHolder2) parent.getTag()).frame);
                    }
                }
            } else if (v.getTag() instanceof VideoFrameHolder) {
                updateSelection((VideoFrameHolder) v.getTag(), v);
            }
        }
    }

    /**
     * The listener is notified first; then the old selection's decorations are hidden if it is
     * bound to a view, and selected moves to the new position.
     */
    private void updateSelection(VideoFrameHolder holder, View view) {
        FrameHolder f = holder.frame;
        this.listener.onItemClick(view, f.getFrameId());
        VideoFrameHolder previousHolder = (VideoFrameHolder) this.frames[this.selected].getHolder();
        if (previousHolder != null) {
            previousHolder.deleteButton.setVisibility(View.GONE);
            previousHolder.border.setVisibility(View.GONE);
        }
        this.selected = f.getPosition();
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.border.setVisibility(View.VISIBLE);
    }

    @Override
    public int onFrameDecoded(FrameHolder frame, Bitmap bmp) {
        int result = super.onFrameDecoded(frame, bmp);
        if (result > 0 && this.muxer != null && frame.isReady()) {
            this.muxer.getMuxeFrame(frame.getBlockIndex(), bmp, this.scale, 0.0f, 0.0f);
        }
        return result;
    }
}
