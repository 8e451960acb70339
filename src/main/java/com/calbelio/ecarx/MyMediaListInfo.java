/*
 * An empty media list for the media center, reporting source type 6 and list type 0, the values
 * ECarxManager pushes alongside it.
 */
package com.calbelio.ecarx;

import androidx.annotation.Keep;

import com.ecarx.sdk.mediacenter.MediaInfo;
import com.ecarx.sdk.mediacenter.MediaListInfo;

import java.util.ArrayList;
import java.util.List;

public class MyMediaListInfo extends MediaListInfo {

    public MyMediaListInfo() {

    }

    @Override
    public
    @Keep
    List<MediaInfo> getMediaList() {
        // Returns a new empty list on each call.
        return new ArrayList<>(0);
    }

    @Override
    public
    @Keep
    int getSourceType() {
        return 6;
    }

    @Override
    public
    @Keep
    int getMediaListType() {
        return 0;
    }

}
