/*
 * Builds the cut screen's cell array, giving block index -1 to the two edge cells and index i to
 * the block at position i+1. Thumbnail reads are held back until onFramesDecoded reports how far
 * the decoder has got. Each report rebinds the on-screen cells that still have no bitmap, so they
 * are queued once the decoder covers their block.
 */
package com.ss.android.essay.media;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ss.android.essay.media.io.YuvReader;

/**
 * The cut screen's strip: a half-width lead cell, one FRAME_WIDTH cell per block, a half-width
 * tail cell. Thumbnails come from the preview file, which is decoded block by block, so a cell is
 * read only once the decoder has reached its block.
 */
public class FramesAdapter extends FrameAdapter {
    private final Context context;
    private volatile int decodedFrames;

    public FramesAdapter(Context context, FrameBlock[] blocks, YuvReader reader, HandlerWorker worker,
                         SyncReceiver receiver) {
        super(0, Config.FRAME_WIDTH, blocks, reader, worker, receiver);
        this.context = context;
        int n = blocks == null ? 0 : blocks.length;
        frames = new FrameHolder[n + 2];
        frames[0] = new FrameHolder(0, -1, null);
        for (int i = 0; i < n; i++) {
            // Positions are shifted by one for the lead cell; for example, 3 blocks give positions
            // 0 to 4, with blocks 0 to 2 at positions 1 to 3.
            frames[i + 1] = new FrameHolder(i + 1, i, blocks[i]);
        }
        frames[n + 1] = new FrameHolder(n + 1, -1, null);
        count = n + 2;
    }

    /** The decoder has written the thumbnails of the first n blocks. */
    public void onFramesDecoded(int n) {
        decodedFrames = n;
        for (FrameHolder frame : frames) {
            if (frame.getHolder() != null && frame.getBitmap() == null) {
                // Rebinding to the same view reruns the request check, and frames that are already
                // LOADING are not queued again.
                bindFrameView(frame, frame.getHolder());
            }
        }
    }

    @Override
    protected boolean canRead(FrameHolder frame) {
        // Edge cells (index -1) never read; the block at index i waits until decodedFrames is
        // greater than i.
        return frame.getBlockIndex() >= 0 && frame.getBlockIndex() < decodedFrames && super.canRead(frame);
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks the two half-width edge cells.
        return position == 0 || position == count - 1 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int w = viewType == 1 ? Config.FRAME_WIDTH >> 1 : Config.FRAME_WIDTH;
        image.setLayoutParams(new RecyclerView.LayoutParams(w, Config.FRAME_WIDTH));
        FrameHolder2 holder = new FrameHolder2(image);
        holder.image = image;
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FrameHolder2 holder = (FrameHolder2) viewHolder;
        // Unlinks the frame this recycled view showed before, so that frame's late thumbnail
        // cannot land here.
        if (holder.frame != null) {
            releaseFrame(holder.frame);
        }
        FrameHolder frame = frames[position];
        // Sets the cached bitmap, or null, which clears the recycled view's old picture.
        holder.image.setImageBitmap(frame.getBitmap());
        bindFrameView(frame, holder);
    }
}
