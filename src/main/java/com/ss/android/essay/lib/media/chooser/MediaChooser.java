package com.ss.android.essay.lib.media.chooser;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

/** Opens the system image picker; the picked images come back to onActivityResult under requestCode. */
public class MediaChooser {

    public static void start(Fragment fragment, int requestCode, int maxCount) {
        fragment.startActivityForResult(buildIntent(maxCount), requestCode);
    }

    public static void start(Activity activity, int requestCode, int maxCount) {
        activity.startActivityForResult(buildIntent(maxCount), requestCode);
    }

    private static Intent buildIntent(int maxCount) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1);
        return intent;
    }
}
