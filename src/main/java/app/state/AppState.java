/*
 * Process-wide store of device and session state: brand, model and id strings, the attached USB
 * device with its vendor and product ids, connection, readiness and session flags, the current
 * mode, and picture, preview and screen sizes. All fields are static, so the single instance is
 * only an access path and every setter's value is seen by every reader. Logger reads the model,
 * brand and id into each log file header.
 */
package app.state;

import android.hardware.usb.UsbDevice;

import app.event.Size;

public final class AppState {
    /**
     * These strings stay null until their setters run; appended into a log header they read as
     * "null".
     */
    private static String deviceBrand;
    private static String deviceId;
    private static String deviceModel;
    private static boolean usbConnected;
    private static boolean ready;
    private static boolean sessionOpen;

    /**
     * Null until setUsbDevice runs.
     */
    private static UsbDevice usbDevice;

    private static int currentMode;
    private static int vendorId = 0x525;

    /**
     * The three sizes start at 0 by 0 and have no setters; getters return the shared Size object,
     * so callers change a size through its setX and setY.
     */
    private static Size pictureSize = new Size(0,0);
    private static Size previewSize = new Size(0,0);
    private static int productId = 0xA4A5;
    private static Size screenSize = new Size(0,0);

    /**
     * Built after the static field initializers above, so the constructor's -1 replaces
     * currentMode's default 0.
     */
    public static final AppState instance = new AppState();

    /**
     * currentMode reads -1 until setCurrentMode is called. vendorId and productId keep
     * their initial values until their setters run.
     */
    private AppState(){
        currentMode = -1;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public Size getPictureSize() {
        return pictureSize;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getProductId() {
        return productId;
    }

    public boolean isSessionOpen() {
        return sessionOpen;
    }

    public Size getScreenSize() {
        return screenSize;
    }

    public boolean isReady() {
        return ready;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public boolean isUsbConnected() {
        return usbConnected;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setDeviceModel(String deviceModel) {
        AppState.deviceModel = deviceModel;
    }

    public void setDeviceBrand(String deviceBrand) {
        AppState.deviceBrand = deviceBrand;
    }

    public void setDeviceId(String deviceId) {
        AppState.deviceId = deviceId;
    }

    public void setProductId(int productId) {
        AppState.productId = productId;
    }

    public void setSessionOpen(boolean sessionOpen) {
        AppState.sessionOpen = sessionOpen;
    }

    public void setReady(boolean ready) {
        AppState.ready = ready;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        AppState.usbDevice = usbDevice;
    }

    public void setCurrentMode(int currentMode) {
        AppState.currentMode = currentMode;
    }

    public void setUsbConnected(boolean usbConnected) {
        AppState.usbConnected = usbConnected;
    }

    public void setVendorId(int vendorId) {
        AppState.vendorId = vendorId;
    }

}
