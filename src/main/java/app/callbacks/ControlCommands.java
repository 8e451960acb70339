/*
 * Declares callbacks that receive int status changes, a focus mode index, video dimensions,
 * key/value parameters, and byte or string payloads tagged by an int data id.
 */
package app.callbacks;

public interface ControlCommands {

    void onPhoneChanged(int value);

    void onScreenChanged(int value);

    void onStateChanged(int value);

    void onTurnByTurnChanged(int value);

    void onWorkStateChanged(int value);

    void onSpeechChanged(int value);

    void onMainAudioChanged(int value);

    void setFocus(int modeIndex);

    void sendData(int dataId, byte[] bytes);

    void onVideoSizeChanged(int width, int height);

    void setParameter(int key, Object value);

    /**
     * Varargs lets callers pass single bytes or an array; a call with no data passes a zero-length
     * array.
     */
    void sendBytes(int dataId, byte... data);

    void sendStrings(int dataId, String... data);
}
