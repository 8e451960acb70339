/*
 * Stand-in for the ECarX head-unit SDK (media center): the media list an app hands to the media
 * center.
 */
package com.ecarx.sdk.mediacenter;

import java.util.List;

public abstract class MediaListInfo {
    public abstract List<MediaInfo> getMediaList();

    public abstract int getSourceType();

    public abstract int getMediaListType();
}
