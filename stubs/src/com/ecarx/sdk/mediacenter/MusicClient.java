/*
 * Stand-in for the ECarX head-unit SDK (media center): the transport controls the media center
 * calls on the music app registered with it. Each returns whether the app handled it.
 */
package com.ecarx.sdk.mediacenter;

public abstract class MusicClient {
    public abstract boolean onNext();

    public abstract boolean onPrevious();

    public abstract boolean onPause();

    public abstract boolean onPlay();
}
