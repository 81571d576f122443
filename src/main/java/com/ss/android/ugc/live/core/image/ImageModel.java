package com.ss.android.ugc.live.core.image;

import java.util.List;

/** An image the live API sends: the same picture at one or more URLs, best first. */
public class ImageModel {
    private String uri;
    private List<String> urls;

    public ImageModel() {
    }

    public ImageModel(String uri, List<String> urls) {
        this.uri = uri;
        this.urls = urls;
    }

    public String getUri() {
        return uri;
    }

    public List<String> getUrls() {
        return urls;
    }
}
