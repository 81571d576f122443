/*
 * Holder for a list of image URLs; FrescoHelper shows only the first and treats a null or empty
 * list as no image.
 */
package com.ss.android.ugc.live.core.image;

import java.util.List;

/** An image the live API sends: the same picture at one or more URLs, best first. */
public class ImageModel {
    private List<String> urls;

    public ImageModel() {
    }

    public ImageModel(List<String> urls) {
        this.urls = urls;
    }

    public List<String> getUrls() {
        return urls;
    }
}
