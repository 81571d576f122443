/*
 * Click handler that flips the selected state of the activity's secretSwitchView and keeps a
 * one-time flag in the publish_guide preferences.
 */
package com.ss.android.essay.base.publish.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

/** The anonymous switch: toggles it; the first time it is turned on, the guide to it is shown. */
class SecretSwitchListener implements View.OnClickListener {
    private final UgcPublishEssayActivity activity;

    SecretSwitchListener(UgcPublishEssayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        boolean on = !activity.secretSwitchView.isSelected();
        activity.secretSwitchView.setSelected(on);
        SharedPreferences prefs = activity.getSharedPreferences("publish_guide", Context.MODE_PRIVATE);
        // The flag is written before the guide is shown, so the guide appears at most once while
        // those preferences last; turning the switch off never shows it.
        if (on && !prefs.getBoolean("secret_guide_shown", false)) {
            prefs.edit().putBoolean("secret_guide_shown", true).apply();
            activity.showSecretGuide();
        }
    }
}
