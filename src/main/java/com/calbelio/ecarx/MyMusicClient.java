/*
 * Turns transport commands from the media center into app events. Each callback posts a KeyEvents
 * with action "EcarxKey" to the default EventBus, using key code 7 for next, 8 for previous, 4 for
 * pause and 5 for play.
 */
package com.calbelio.ecarx;

import androidx.annotation.Keep;

import com.ecarx.sdk.mediacenter.MusicClient;

import org.greenrobot.eventbus.EventBus;

import app.event.KeyEvents;
import app.util.Logger;

public class MyMusicClient extends MusicClient {


    /**
     * The same event object is reused for every post with only its key code changed. A subscriber
     * that keeps a reference will therefore see the code of later commands.
     */
    private final KeyEvents ecarEvent = new KeyEvents();

    public MyMusicClient() {
        super();
        ecarEvent.setAction("EcarxKey");
    }

    private void sendECarXEvent(int ecarKey) {
        ecarEvent.setKeyCode(ecarKey);
        Logger.debug("send ecarx event " + ecarKey);
        EventBus.getDefault().post(ecarEvent);
    }

    @Override
    public
    @Keep
    boolean onNext() {
        sendECarXEvent(7);
        return true;
    }

    @Override
    public
    @Keep
    boolean onPrevious() {
        sendECarXEvent(8);
        return true;
    }

    @Override
    public
    @Keep
    boolean onPause() {
        sendECarXEvent(4);
        return true;
    }

    @Override
    public
    @Keep
    boolean onPlay() {
        sendECarXEvent(5);
        return true;
    }
}
