/*
 * Builds styled comment text. format colours every "@name" run in the comment and any appended
 * reply, and formatContent reuses that result, laying a clickable span over each coloured range.
 * The colour spans mark where the links go, so both methods must agree on which span class carries
 * the names.
 */
package com.ss.android.essay.base.detail;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.ss.android.sdk.model.Comment;

/** The text a comment is shown with. */
public class CommentTextFormatter {

    /**
     * The comment's text as format shows it, each "@name" also a link that tells the listener.
     */
    public static CharSequence formatContent(Context context, Comment comment, final View.OnClickListener listener,
            int nameColor) {
        // The cast holds because format always returns a SpannableStringBuilder; the reply is null
        // here, so only the comment's own text is scanned.
        SpannableStringBuilder text = (SpannableStringBuilder) format(context, comment, null, nameColor);
        for (ForegroundColorSpan name : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Every name link calls the same listener with the tapped view; which name was
                    // tapped is not passed on.
                    listener.onClick(widget);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    // the name keeps its colour, without an underline
                }
            }, text.getSpanStart(name), text.getSpanEnd(name), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * The comment's text, followed by the comment it replies to (if any) as "//@name:text"; every
     * "@name" (up to a colon or a space) is shown in nameColor.
     */
    public static CharSequence format(Context context, Comment comment, Comment replyTo, int nameColor) {
        // A null text becomes empty, so a comment with no text and no reply yields an empty
        // builder with no spans.
        SpannableStringBuilder text = new SpannableStringBuilder(comment.text == null ? "" : comment.text);
        if (replyTo != null) {
            text.append(replyTo.getRepostContent(null));
        }
        String plain = text.toString();
        // Scans a plain copy so indexes match the spans; e.g. "hi @bob: ok" stops at the colon at
        // index 7 and colours indexes 3 to 7, which is "@bob".
        for (int at = plain.indexOf('@'); at >= 0; at = plain.indexOf('@', at + 1)) {
            int end = at + 1;
            while (end < plain.length() && ": \n".indexOf(plain.charAt(end)) < 0) {
                end++;
            }
            // A lone "@" followed at once by a colon, space, newline or the end of the text gets
            // no span.
            if (end > at + 1) {
                text.setSpan(new ForegroundColorSpan(nameColor), at, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }
}
