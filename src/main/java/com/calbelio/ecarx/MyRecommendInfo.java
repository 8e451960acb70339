/*
 * A fixed recommendation entry for the media center with no state. It has type 0, id "0", title
 * "CarPlay", artist "media", no artwork and an empty description. ECarxManager.init checks that
 * its SDK base class RecommendInfo exists.
 */
package com.calbelio.ecarx;

import android.net.Uri;

import androidx.annotation.Keep;

import com.ecarx.sdk.mediacenter.RecommendInfo;

final class MyRecommendInfo extends RecommendInfo {


    @Override
    public
    @Keep
    int getRecommendType() {
        return 0;
    }

    @Override
    public
    @Keep
    String getId() {
        return "0";
    }

    @Override
    public
    @Keep
    String getTitle() {
        return "CarPlay";
    }

    @Override
    public
    @Keep
    String getArtist() {
        return "media";
    }

    @Override
    public
    @Keep
    Uri getArtwork() {
        return null;
    }

    @Override
    public
    @Keep
    String getTextDescription() {
        return "";
    }
}
