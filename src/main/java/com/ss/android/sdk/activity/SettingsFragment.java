/*
 * Builds a vertical list of two check boxes in code. Each box starts from BaseAppData's current
 * value and writes every change straight back, with no save step.
 */
package com.ss.android.sdk.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ss.android.newmedia.BaseAppData;
import com.ss.android.newmedia.R;

/**
 * The app's default settings page: push notifications and night mode.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final so the listeners below can reach it.
        final BaseAppData appData = BaseAppData.getInstance();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        CheckBox notify = new CheckBox(getActivity());
        notify.setText(R.string.ss_setting_notify);
        // The box is checked before its listener is attached, so setting the initial state writes
        // nothing back.
        notify.setChecked(appData.isNotifyEnabled());
        notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                appData.setNotifyEnabled(checked);
            }
        });
        layout.addView(notify);

        CheckBox night = new CheckBox(getActivity());
        night.setText(R.string.ss_setting_night_mode);
        night.setChecked(appData.isNightMode());
        night.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                appData.setNightMode(checked);
            }
        });
        layout.addView(night);
        return layout;
    }
}
