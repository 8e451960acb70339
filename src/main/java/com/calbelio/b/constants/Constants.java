package com.calbelio.b.constants;

/**
 * Shared enums. DECODERS is stored by ordinal in the "decodeMode" setting, so CODEC (0) is the
 * default and the order must not change; MODE is picked by index from the dongle's focus value.
 */
public final class Constants {
    private Constants() {
    }

    public enum MODE {
        CARPLAY
    }

    public enum DECODERS {
        CODEC, OPEN_H264, FFMPEG
    }

    /**
     * The audio stream a head-unit focus request is made for.
     */
    public enum CARPLAY_VOLUME {
        MEDIA
    }
}
