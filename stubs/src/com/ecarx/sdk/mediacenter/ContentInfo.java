/*
 * Stand-in for the ECarX head-unit SDK (media center): a content card the media center shows,
 * opening the app through its PendingIntent.
 */
package com.ecarx.sdk.mediacenter;

import android.app.PendingIntent;
import android.net.Uri;

public abstract class ContentInfo {
    public abstract PendingIntent getPendingIntent();

    public abstract String getId();

    public abstract String getTitle();

    public abstract Uri getBackground();
}
