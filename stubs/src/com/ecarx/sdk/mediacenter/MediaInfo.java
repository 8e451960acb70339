/*
 * Stand-in for the ECarX head-unit SDK (media center): one entry of a media list.
 */
package com.ecarx.sdk.mediacenter;

public abstract class MediaInfo {
}
