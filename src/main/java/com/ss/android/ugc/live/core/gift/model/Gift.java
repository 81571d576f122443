/*
 * Read-only gift record with no setters or constructor arguments, so its fields get values only
 * from JsonUtils.fromJson when GiftManager parses the gift list.
 */
package com.ss.android.ugc.live.core.gift.model;

import com.ss.android.ugc.live.core.image.ImageModel;

/** A gift of the live rooms: its name, picture, price in diamonds, and whether the app animates it itself. */
public class Gift {
    private long id;
    private String describe;
    private ImageModel image;
    private int diamondCount;
    private boolean showLocalAnimation;

    public long getId() {
        return id;
    }

    public String getDescribe() {
        return describe;
    }

    public ImageModel getImage() {
        return image;
    }

    public int getDiamondCount() {
        return diamondCount;
    }

    public boolean isShowLocalAnimation() {
        return showLocalAnimation;
    }
}
