/*
 * Stand-in for the ECarX head-unit SDK (media center API). There is no head-unit service here:
 * init reports the API ready on the main looper, one music app at a time is registered and gets a
 * token, requestPlay grants playback to the registered token, and the states the app pushes are
 * kept. next()/previous() are the head unit's own transport keys, passed to the registered client.
 */
package com.ecarx.sdk.mediacenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ecarx.sdk.openapi.ECarXApiClient;

public class MediaCenterAPI {
    private static MediaCenterAPI instance;

    private MusicClient client;
    private Object token;
    private Object playingToken;
    private MediaListInfo mediaList;
    private int sourceType = -1;
    /** The playback state as pushed: the media center gets a copy, not the app's object. */
    private String playbackState;

    private MediaCenterAPI() {
    }

    public static synchronized MediaCenterAPI get(Context context) {
        if (instance == null) {
            instance = new MediaCenterAPI();
        }
        return instance;
    }

    public void init(Context context, final ECarXApiClient.Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAPIReady(true);
            }
        });
    }

    public Object registerMusic(String packageName, MusicClient musicClient) {
        client = musicClient;
        token = new Object();
        return token;
    }

    public boolean requestPlay(Object requestToken) {
        if (requestToken == null || requestToken != token) return false;
        playingToken = requestToken;
        return true;
    }

    public void updateMediaList(Object requestToken, MediaListInfo info) {
        if (requestToken == token) mediaList = info;
    }

    public void updateCurrentSourceType(Object requestToken, int type) {
        if (requestToken == token) sourceType = type;
    }

    public void updateMusicPlaybackState(Object requestToken, MusicPlaybackInfo info) {
        if (requestToken == token) {
            playbackState = "status " + info.getPlaybackStatus() + ", source " + info.getSourceType();
        }
    }

    /** What the media center shows: the source type announced, then the playback state pushed. */
    public String shown() {
        return "source " + sourceType + ": " + playbackState;
    }

    /** The head unit's next key: goes to the registered client; false when none is registered. */
    public boolean next() {
        return client != null && client.onNext();
    }

    /** The head unit's previous key. */
    public boolean previous() {
        return client != null && client.onPrevious();
    }
}
