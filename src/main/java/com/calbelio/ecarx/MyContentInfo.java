/*
 * Describes this app to the media center as a content entry with a fixed id and title and no
 * background. getPendingIntent builds an intent that opens MainFragmentActivity, using the
 * application context held by BaseApplication.
 */
package com.calbelio.ecarx;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;

import com.ecarx.sdk.mediacenter.ContentInfo;
import com.calbelio.app.activity.MainFragmentActivity;
import com.calbelio.b.BaseApplication;

public class MyContentInfo extends ContentInfo {

    public MyContentInfo() {

    }

    @Override
    public
    @Keep
    PendingIntent getPendingIntent() {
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

        Intent mainIntent = new Intent(BaseApplication.appContextHolder.getContext(),
                MainFragmentActivity.class);
        // It uses request code 1 and FLAG_UPDATE_CURRENT for an intent to the same activity,
        // exactly as MyMusicPlaybackInfo does. The system therefore returns one shared
        // PendingIntent and updates its extras in place.
        return PendingIntent.getActivity(BaseApplication.appContextHolder.getContext(), 1, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public
    @Keep
    String getId() {
        return "music_id";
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
    Uri getBackground() {
        // Returning null offers no background image.
        return null;
    }
}
