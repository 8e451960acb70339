/*
 * Reports an integer error code, integer progress and completion to a listener.
 */
package app.callbacks;

public interface DeviceListener {
    void onError(int code);

    void onProgress(int progress);

    void onComplete();
}
