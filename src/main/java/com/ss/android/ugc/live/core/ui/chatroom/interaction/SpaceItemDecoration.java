/*
 * Adds a fixed gap after every item of a RecyclerView, the last item included.
 */
package com.ss.android.ugc.live.core.ui.chatroom.interaction;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** A gap after each item: to its right in a horizontal list (0), below it in a vertical one (1). */
class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int space;

    SpaceItemDecoration(int orientation, int space) {
        this.orientation = orientation;
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation other than 0 counts as vertical. With space 8, a horizontal list gets
        // right 8 and a vertical one bottom 8; RecyclerView passes a zeroed rect, so the other
        // sides stay 0.
        if (orientation == 0) {
            outRect.right = space;
        } else {
            outRect.bottom = space;
        }
    }
}
