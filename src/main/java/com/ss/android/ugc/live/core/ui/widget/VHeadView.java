/*
 * Draws a filled circle in the lower right corner of the image whenever vAble is set. Both
 * constructors take the circle's color from R.color.hs_s4, and setVAble asks for a redraw.
 */
package com.ss.android.ugc.live.core.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ss.android.ugc.live.core.ui.R;

/** An avatar that marks a verified user with a badge at its lower right. */
public class VHeadView extends SimpleDraweeView {
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean vAble;

    public VHeadView(Context context) {
        super(context);
        badgePaint.setColor(context.getResources().getColor(R.color.hs_s4));
    }

    public VHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgePaint.setColor(context.getResources().getColor(R.color.hs_s4));
    }

    public void setVAble(boolean vAble) {
        this.vAble = vAble;
        // invalidate() makes the change show on the next frame instead of waiting for some other
        // redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (vAble) {
            // The radius is a sixth of the shorter side. A 120×90 view gives radius 15 and a
            // centre at (105, 75), so the circle touches the right and bottom edges.
            float radius = Math.min(getWidth(), getHeight()) / 6f;
            canvas.drawCircle(getWidth() - radius, getHeight() - radius, radius, badgePaint);
        }
    }
}
