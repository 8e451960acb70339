/*
 * Holds the single playback snapshot that ECarxManager pushes to the media center. Most getters
 * return fixed values: the CarPlay title and app name, no support for download, collect, loop
 * switching or voice control, and placeholder artwork. Only the playing flag and the source type
 * change. ECarxManager sets them through setPlaying and setSourceType before each push, and
 * getPlaybackStatus and getSourceType read them back. The launch intent opens
 * MainFragmentActivity.
 */
package com.calbelio.ecarx;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;

import com.ecarx.sdk.mediacenter.MusicPlaybackInfo;
import com.calbelio.app.activity.MainFragmentActivity;
import com.calbelio.b.BaseApplication;

final class MyMusicPlaybackInfo extends MusicPlaybackInfo {
    private static MyMusicPlaybackInfo instance;

    /**
     * A single lazily created instance, so state set by pause, requestAudioFocus or onDisconnect
     * carries over to the next push.
     */
    public static MyMusicPlaybackInfo getInstance() {
        if (instance == null) {
            synchronized (MyMusicPlaybackInfo.class) {
                if (instance == null) {
                    instance = new MyMusicPlaybackInfo();
                }
            }
        }
        return instance;
    }

    /**
     * Starts false, so the reported status stays 0 until a focus request is granted.
     */
    private boolean isPlaying = false;
    /**
     * Starts at 6, the value requestAudioFocus sets; onDisconnect sets it to -1.
     */
    private int currentSourceType = 6;


    private MyMusicPlaybackInfo() {
        super();
    }

    @Override
    public
    @Keep
    boolean isSupportDownload() {
        return false;
    }

    @Override
    public
    @Keep
    boolean isCollected() {
        return false;
    }

    @Override
    public
    @Keep
    boolean isSupportCollect() {
        return false;
    }

    @Override
    public
    @Keep
    boolean isSupportLoopModeSwitch() {
        return false;
    }

    @Override
    public
    @Keep
    boolean isSupportVrCtrlPlayStatus() {
        return false;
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
        return "carplay";
    }

    @Keep
    @Override
    public PendingIntent getLaunchIntent() {
        return getPendingIntent();
    }

    @Override
    public
    @Keep
    Uri getArtwork() {
        // Each artwork getter parses the bare text "carplay". It has no scheme, so the result is a
        // relative URI rather than a file or content location.
        return Uri.parse("carplay");
    }

    @Override
    public
    @Keep
    Uri getPreviousArtwork() {
        return Uri.parse("carplay");
    }

    @Override
    public
    @Keep
    Uri getNextArtwork() {
        return Uri.parse("carplay");
    }

    @Override
    public
    @Keep
    int getPlaybackStatus() {
        // Reports 1 while playing and 0 otherwise.
        return isPlaying ? 1 : 0;
    }

    @Override
    public
    @Keep
    int getPlayingMediaListType() {
        return 0;
    }

    @Override
    public
    @Keep
    String getPackageName() {
        // The same string ECarxManager passes to registerMusic as PACKAGE_NAME.
        return "com.aufn.carplay";
    }

    @Override
    public
    @Keep
    String getAppIcon() {
        return null;
    }

    @Override
    public
    @Keep
    String getAppName() {
        return "CarPlay";
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public void setSourceType(int sourceType) {
        currentSourceType = sourceType;
    }

    @Override
    @Keep
    public int getSourceType() {
        return currentSourceType;
    }

    @Keep
    private PendingIntent getPendingIntent() {

        try {
            // keeps the catch clause valid for the compiler
            if (false) {
                throw new ClassNotFoundException();
            }
            MainFragmentActivity.Companion companion = MainFragmentActivity.Companion;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        Intent launchIntent = new Intent(BaseApplication.appContextHolder.getContext(), MainFragmentActivity.class);
        // Request code 1 and FLAG_UPDATE_CURRENT match MyContentInfo, so both classes get the same
        // PendingIntent.
        return PendingIntent.getActivity(BaseApplication.appContextHolder.getContext(),
                1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
