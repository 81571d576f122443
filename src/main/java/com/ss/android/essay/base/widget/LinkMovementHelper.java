/*
 * A single shared movement method that forwards a touch to LinkMovementMethod only when it lands
 * on a clickable span; otherwise it returns false so the parent view gets the touch.
 */
package com.ss.android.essay.base.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Lets the links (clickable spans) of a text be tapped while a touch elsewhere in the text is left to
 * the row around it, so a row of text with links still reacts to clicks.
 */
public class LinkMovementHelper extends LinkMovementMethod {
    private static LinkMovementHelper instance;

    /**
     * Created on first call and shared by every TextView it is set on.
     */
    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkMovementHelper();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Moves the touch point into layout coordinates, removing padding and adding scroll, as
        // the layout lookup needs.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            // With no layout yet, there is nothing to hit.
            return false;
        }
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        if (links.length == 0) {
            return false;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
