/*
 * Declares control of a connected device: starting it, sending byte data tagged by mode or string,
 * reading firmware version, name, connection and readiness, and setting parameters, properties and
 * config by int key. Callers register a ValueListener for value changes, an EventListener for
 * lifecycle events and a DataSource.
 */
package app.callbacks;

import com.calbelio.b.constants.Constants;

public interface DeviceController {

    void start();

    void sendCommand(Constants.MODE mode, byte[] data);

    String getFirmwareVersion();

    void setParameters(int fps, int mode, int quality);

    void setProperty(int key, Object value);

    void sendData(String tag, byte[] data);

    boolean isConnected();

    void setParameter(int key, Object value);

    void setValueListener(ValueListener listener);

    void setDataSource(DataSource source);

    String getDeviceName();

    boolean isDeviceReady();

    void setConfig(int type, Object value);

    void setDeviceListener(EventListener listener);

    /**
     * The int passed with the bytes is left to the implementation to interpret.
     */
    void write(byte[] bytes, int num);

    /**
     * Callbacks with no arguments, one each for open, close, connect and disconnect events.
     */
    interface EventListener {

        void onOpened();

        void onClosed();

        void onConnected();

        void onDisconnected();
    }

    /**
     * One callback per status value or event, each passed the new int value.
     */
    interface ValueListener {

        void onVolumeChanged(int value);

        void onScreenChanged(int value);

        void onStateChanged(int value);

        void onTurnByTurnChanged(int value);

        void onPhoneChanged(int value);

        void onSpeechChanged(int value);

        void onMainAudioChanged(int value);

        void onZoomChanged(int value);

        /**
         * 1 once carplay_start went out, 0 when the session was stopped.
         */
        void onWorkStateChanged(int state);
    }
}
