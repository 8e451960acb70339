package app.callbacks;

/**
 * Progress and error each carry a bare int; completion carries nothing.
 */
public interface DeviceListener {
    void onError(int i);

    void onProgress(int i);

    void onComplete();
}
