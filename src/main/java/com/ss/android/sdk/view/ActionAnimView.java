/*
 * A TextView that plays a one-shot effect. playAnimation makes it visible, moves it up by its own
 * height while fading it to transparent over 600 ms, and sets it invisible when the animation
 * ends.
 */
package com.ss.android.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * The "+1" shown over a digg button: playAnimation shows it rising and fading out, then hides it.
 */
public class ActionAnimView extends TextView {

    public ActionAnimView(Context context) {
        super(context);
    }

    public ActionAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void playAnimation() {
        // true makes both child animations share the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        // Reads getHeight at call time, so before layout the height is 0 and the text only fades
        // without rising.
        set.addAnimation(new TranslateAnimation(0, 0, 0, -getHeight()));
        set.addAnimation(new AlphaAnimation(1f, 0f));
        set.setDuration(600);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter the view snaps back to opaque at its start position after the
                // animation, so hiding it here stops it reappearing. INVISIBLE keeps its space in
                // the layout.
                setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Made visible before starting, so a view left invisible by an earlier run shows again.
        setVisibility(View.VISIBLE);
        startAnimation(set);
    }
}
