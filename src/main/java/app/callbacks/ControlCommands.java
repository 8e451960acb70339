package app.callbacks;

public interface ControlCommands {

    void setMode(int mode);

    void setBrightness(int i);

    void setContrast(int i);

    void setSaturation(int i);

    void setVolume(int i);

    void setZoom(int i);

    void setFlash(int i);

    void setFocus(int i);

    void sendData(int dataId, byte[] bytes);

    void setIndexedValue(int i, int i2);

    void setParameter(int key, Object value);

    /**
     * Called with no data, the varargs array is empty, not null.
     */
    void sendBytes(int dataId, byte... data);

    void sendStrings(int dataId, String... data);
}
