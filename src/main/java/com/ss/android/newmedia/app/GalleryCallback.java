/*
 * Receives the images a web page asks to view and the position in that list to open first.
 */
package com.ss.android.newmedia.app;

import com.ss.android.newmedia.data.ImageInfo;

import java.util.List;

/** Shows images full screen, starting at one of them (JS bridge calls gallery and view_image_list). */
public interface GalleryCallback {
    void showGallery(List<ImageInfo> images, int index);
}
