/*
 * Registers this app with the in-car media center SDK as a music source and publishes its play
 * state there. init first checks that the SDK classes exist, then connects asynchronously; when
 * onAPIReady reports a connection, it registers a MyMusicClient under a fixed package name and
 * keeps the returned token. pause and requestAudioFocus push the shared MyMusicPlaybackInfo
 * singleton through that token, so they do nothing until registration has succeeded. The work flag
 * gates onDisconnect, pause and requestAudioFocus.
 */
package com.calbelio.ecarx;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.Keep;

import com.ecarx.sdk.mediacenter.MediaCenterAPI;
import com.ecarx.sdk.openapi.ECarXApiClient;
import com.calbelio.b.constants.Constants;

import app.util.Logger;

public class ECarxManager {

    private static final String PACKAGE_NAME = "com.aufn.carplay";

    private Context context;

    private ECarxManager() {
    }

    private static ECarxManager instance;

    /**
     * Creates the instance on the first call, taking the lock only while instance is still null.
     */
    public static ECarxManager getInstance() {
        if (instance == null) {
            synchronized (ECarxManager.class) {
                if (instance == null) {
                    instance = new ECarxManager();
                }
            }
        }
        return instance;
    }

    private MediaCenterAPI mediaCenterAPI = null;
    private AudioManager mAudioManager = null;
    /**
     * The registration handle from registerMusic. It stays null until onAPIReady reports a
     * connection, and every push to the media center needs it.
     */
    private Object token = null;

    private MyMusicClient mMusicClient;
    private MyMusicPlaybackInfo mMusicPlaybackInfo = null;

    /**
     * True once the SDK classes are found, then replaced by the connection result from onAPIReady.
     */
    private boolean work = false;

    public void init(Context ctx) {
        try {
            // Probing the SDK classes by name lets init return quietly on head units that lack the
            // SDK, before any SDK type is used.
            Class.forName("com.ecarx.sdk.mediacenter.MediaCenterAPI");
            Class.forName("com.ecarx.sdk.mediacenter.MusicPlaybackInfo");
            Class.forName("com.ecarx.sdk.mediacenter.RecommendInfo");
            Class.forName("com.ecarx.sdk.mediacenter.MusicClient");
            Class.forName("com.ecarx.sdk.openapi.ECarXApiClient");
            work = true;
        } catch (Throwable throwable) {
            work = false;
            Logger.debug("Not support ecarx");
            return;
        }
        // work is already true at this point, so a null context leaves it true without an API or
        // token. The token checks in pause and requestAudioFocus still stop any push.
        if (ctx == null) {
            Logger.error("ECX ctx is Null");
            return;
        }
        this.context = ctx;
        this.mediaCenterAPI = MediaCenterAPI.get(ctx);
        mMusicPlaybackInfo = MyMusicPlaybackInfo.getInstance();
        mMusicClient = new MyMusicClient();
        if (mediaCenterAPI != null) {
            mediaCenterAPI.init(ctx, new ECarXApiClient.Callback() {
                @Override
                @Keep
                public void onAPIReady(boolean isServiceConnected) {
                    // A failed connection sets work to false, which disables every later gated
                    // call.
                    ECarxManager.this.work = isServiceConnected;
                    if (!isServiceConnected) {
                        Logger.error("ECX MediaCenterApi register failed");
                    } else {
                        token = mediaCenterAPI.registerMusic(PACKAGE_NAME, mMusicClient);
                    }
                }
            });
        }
        mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    public void onDisconnect() {
        if (!work) {
            return;
        }
        if (mMusicPlaybackInfo == null) return;
        // -1 marks that no source is active. This only changes the local info; nothing reaches the
        // media center until the next pause or granted focus request pushes it.
        mMusicPlaybackInfo.setSourceType(-1);
    }

    public void pause() {
        if (!work) {
            return;
        }
        if (mMusicPlaybackInfo == null) return;
        mMusicPlaybackInfo.setPlaying(false);
        // The media center sees the pause only once the state is pushed, as requestAudioFocus
        // pushes the play; before onAPIReady has registered there is no token to push with.
        if (mediaCenterAPI == null || token == null) {
            return;
        }
        mediaCenterAPI.updateMusicPlaybackState(token, mMusicPlaybackInfo);
    }

    public void requestAudioFocus(Constants.CARPLAY_VOLUME volume) {
        if (!work) {
            return;
        }
        if (mediaCenterAPI == null || token == null) {
            return;
        }
        // SDK exceptions are logged and swallowed, and no state changes unless requestPlay grants
        // play.
        try {
            // State is pushed only when play is granted. The playing flag and the source type are
            // set before the push so the info sent reports status 1 and source type 6, as
            // MyMediaListInfo and updateCurrentSourceType do (onDisconnect sets -1).
            if (mediaCenterAPI.requestPlay(token)) {
                mMusicPlaybackInfo.setPlaying(true);
                mMusicPlaybackInfo.setSourceType(6);
                mediaCenterAPI.updateMediaList(token, new MyMediaListInfo());
                mediaCenterAPI.updateCurrentSourceType(token, 6);
                mediaCenterAPI.updateMusicPlaybackState(token, mMusicPlaybackInfo);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

}
