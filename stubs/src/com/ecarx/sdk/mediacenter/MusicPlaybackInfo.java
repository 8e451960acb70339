/*
 * Stand-in for the ECarX head-unit SDK (media center): the playback state an app reports to the
 * media center.
 */
package com.ecarx.sdk.mediacenter;

import android.app.PendingIntent;
import android.net.Uri;

public abstract class MusicPlaybackInfo {
    public abstract boolean isSupportDownload();

    public abstract boolean isCollected();

    public abstract boolean isSupportCollect();

    public abstract boolean isSupportLoopModeSwitch();

    public abstract boolean isSupportVrCtrlPlayStatus();

    public abstract String getTitle();

    public abstract String getArtist();

    public abstract PendingIntent getLaunchIntent();

    public abstract Uri getArtwork();

    public abstract Uri getPreviousArtwork();

    public abstract Uri getNextArtwork();

    public abstract int getPlaybackStatus();

    public abstract int getPlayingMediaListType();

    public abstract String getPackageName();

    public abstract String getAppIcon();

    public abstract String getAppName();

    public abstract int getSourceType();
}
