/*
 * Loads thumbnails for a RecyclerView strip of frame cells. Binding a cell links a FrameHolder
 * (the data) and a FrameHolder2 (the view) both ways. If the frame has no bitmap and is idle,
 * binding marks it loading and posts it to the HandlerWorker. accept runs there, reads the picture
 * through the YuvReader and sends the frame and bitmap to the SyncReceiver, whose onReceiveTask
 * stores the bitmap on the UI thread and shows it only if the same view is still bound. Subclasses
 * build frames, set count and supply the item count and views.
 */
package com.ss.android.essay.media;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.ss.android.essay.media.io.YuvReader;

import java.util.LinkedList;

/**
 * Base of the frame strips: one FrameHolder per frame block, whose thumbnail is read by the
 * YuvReader on the worker thread (frame number = block index) and handed back on the UI thread.
 */
public abstract class FrameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements HandlerWorker.TaskAction, SyncReceiver.TaskCallback {
    /**
     * Load states: NONE lets a bind ask for the thumbnail, LOADING means a read is queued or
     * running, and READY means the bitmap is set.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_READY = 2;
    public static final int STATE_REFRESH = 3;

    /**
     * blocks is the source data, while frames is the per-position array that the subclass builds
     * and that can hold more cells than there are blocks.
     */
    protected FrameBlock[] blocks;
    protected FrameHolder[] frames;
    protected LinkedList<FrameHolder> recycled = new LinkedList<>();
    protected int count;
    protected int width;
    protected int height;
    protected int selected;
    protected int cacheSize;
    protected YuvReader reader;
    protected HandlerWorker worker;
    protected SyncReceiver receiver;

    /** The data of one strip cell. */
    public static class FrameHolder {
        private int position;
        private final int blockIndex;
        private final FrameBlock block;
        /**
         * Written in accept on the worker thread and read on the UI thread, hence volatile.
         */
        private volatile Bitmap bitmap;
        private volatile int state;
        private boolean active;
        FrameHolder2 holder;

        public FrameHolder(int position, FrameBlock block) {
            // Used when positions and block indexes coincide, that is, when no edge cell shifts
            // them.
            this(position, position, block);
        }

        public FrameHolder(int position, int blockIndex, FrameBlock block) {
            this.position = position;
            this.blockIndex = blockIndex;
            this.block = block;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getBlockIndex() {
            return blockIndex;
        }

        public FrameBlock getBlock() {
            return block;
        }

        /** The first video frame of the block. */
        public int getFrameId() {
            // Edge cells carry no block, so they report -1.
            return block == null ? -1 : block.getStartFrame();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setState(int state) {
            this.state = state;
        }

        public boolean isReady() {
            return state == STATE_READY;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /** The view holder the frame is bound to, or null; getFrameHolder is the same. */
        public FrameHolder2 getHolder() {
            return holder;
        }

        public FrameHolder2 getFrameHolder() {
            return holder;
        }
    }

    /** The view of one cell; view and frameView are the same item view. */
    public static class FrameHolder2 extends RecyclerView.ViewHolder {
        public View view;
        public View frameView;
        public ImageView image;
        public FrameHolder frame;

        public FrameHolder2(View itemView) {
            super(itemView);
            view = itemView;
            frameView = itemView;
        }
    }

    public FrameAdapter(int cacheSize, int width, FrameBlock[] blocks, YuvReader reader, HandlerWorker worker,
                        SyncReceiver receiver) {
        this.cacheSize = cacheSize;
        this.width = width;
        // Cells are square, so every thumbnail bitmap is width by width pixels.
        this.height = width;
        this.blocks = blocks;
        this.reader = reader;
        this.worker = worker;
        this.receiver = receiver;
    }

    public int getFrameCount() {
        return blocks == null ? 0 : blocks.length;
    }

    /** The holder of the cell at the adapter position. */
    public Object getHolder(int position) {
        // frames must already be built by the subclass; a position outside it gives null.
        return position >= 0 && position < frames.length ? frames[position] : null;
    }

    /** Detaches the frame from its view; its thumbnail stays for the next bind. */
    protected void releaseFrame(FrameHolder frame) {
        // The back link is cleared only if the view still points at this frame, since the view may
        // already show another one.
        if (frame.holder != null && frame.holder.frame == frame) {
            frame.holder.frame = null;
        }
        frame.holder = null;
    }

    /** Binds the frame to the view and asks for its thumbnail if it has none yet. */
    protected void bindFrameView(FrameHolder frame, FrameHolder2 holder) {
        frame.holder = holder;
        holder.frame = frame;
        // A null bitmap together with STATE_NONE keeps a frame from being posted a second time
        // while its read is in flight, and canRead lets subclasses hold requests back.
        if (frame.bitmap == null && frame.state == STATE_NONE && canRead(frame)) {
            frame.state = STATE_LOADING;
            worker.post(this, frame);
        }
    }

    /** Whether the reader holds the frame's thumbnail yet. */
    protected boolean canRead(FrameHolder frame) {
        return reader != null && reader.isOpen();
    }

    /** Worker thread: reads the frame's picture into its bitmap (a new one the first time). */
    @Override
    public void accept(Object data) {
        if (!(data instanceof FrameHolder)) {
            return;
        }
        FrameHolder frame = (FrameHolder) data;
        // A reload reuses the frame's existing bitmap; the first load allocates a width by height
        // ARGB bitmap.
        Bitmap bmp = frame.bitmap != null ? frame.bitmap : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A negative read result puts the state back to NONE so a later bind can ask again; the
        // new bitmap is dropped.
        if (reader.readFrame(frame.getBlockIndex(), bmp) < 0) {
            frame.state = STATE_NONE;
            return;
        }
        // The pair travels as an Object[] holding the frame first and the bitmap second, the order
        // onReceiveTask unpacks.
        receiver.send(this, new Object[] {frame, bmp});
    }

    @Override
    public void onReceiveTask(Object data) {
        if (data instanceof Object[]) {
            Object[] pair = (Object[]) data;
            onFrameDecoded((FrameHolder) pair[0], (Bitmap) pair[1]);
        }
    }

    /** UI thread: keeps the thumbnail and shows it if the frame is still bound; 1 when kept. */
    public int onFrameDecoded(FrameHolder frame, Bitmap bmp) {
        frame.bitmap = bmp;
        frame.state = STATE_READY;
        FrameHolder2 holder = frame.holder;
        // The view may have been rebound to another frame while the read ran, so the holder.frame
        // check keeps a stale picture off it.
        if (holder != null && holder.frame == frame && holder.image != null) {
            holder.image.setImageBitmap(bmp);
            holder.image.invalidate();
        }
        return 1;
    }
}
