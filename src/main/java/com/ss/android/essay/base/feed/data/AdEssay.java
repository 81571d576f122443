package com.ss.android.essay.base.feed.data;

/** An ad shown as an essay in a feed, until adEndTime (seconds). */
public class AdEssay extends Essay {
    public long adId;
    public String adOpenUrl;
    public String adDisplayInfo;
    public String adWebUrl;
    public String adDownloadUrl;
    public int adDisplayType;
    public int adDisplayImageWidth;
    public int adDisplayImageHeight;
    public String adPackageName;
    public String adSource;
    public String adDisplayImage;
    public String adType;
    public String adTrackUrl;
    public boolean adHideIfExists;
    public String adAuthorName;
    public String adAuthorAvatarUrl;
    public String adLabel;
    public String adGifImageUrl;
    public String adLogExtra;
    public long adEndTime;
    public String adButtonText;
    public String adPhoneNumber;
    public int adShowStyle;
    public String adDislikeReason;

    public AdEssay(long itemId) {
        super(itemId);
    }

    public void setAdDislikeReason(String adDislikeReason) {
        this.adDislikeReason = adDislikeReason;
    }

    /** Ads are shown where the server puts them and are never merged with a cached copy. */
    @Override
    public boolean skipsCache() {
        return true;
    }
}
