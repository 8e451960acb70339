/*
 * Stand-in for the ECarX head-unit SDK (media center): a recommended item the media center lists.
 */
package com.ecarx.sdk.mediacenter;

import android.net.Uri;

public abstract class RecommendInfo {
    public abstract int getRecommendType();

    public abstract String getId();

    public abstract String getTitle();

    public abstract String getArtist();

    public abstract Uri getArtwork();

    public abstract String getTextDescription();
}
