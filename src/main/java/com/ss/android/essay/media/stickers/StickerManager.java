package com.ss.android.essay.media.stickers;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The sticker pictures of the advanced edit: the files of the app's stickers directory. */
public class StickerManager {
    private static StickerManager sInstance;

    private final File dir;
    private volatile List<File> stickers = Collections.emptyList();

    private StickerManager(Context context) {
        File base = context.getExternalFilesDir(null);
        dir = new File(base != null ? base : context.getFilesDir(), "stickers");
    }

    public static synchronized void init(Context context) {
        sInstance = new StickerManager(context.getApplicationContext());
    }

    public static synchronized StickerManager getInstance() {
        return sInstance;
    }

    /** Reads the list of stickers, sorted by name. */
    public void prepare() {
        File[] files = dir.listFiles();
        List<File> list = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            list.addAll(Arrays.asList(files));
        }
        stickers = list;
    }
}
