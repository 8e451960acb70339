package app.callbacks;

public interface ViewController {

    void setViewSize(int viewWidth, int viewHeight, boolean maximize);

    public final class DefaultImpls {
        /**
         * Bit 4 of mask set means maximize was not given, so it becomes false. Any non-null handler
         * throws before setViewSize runs.
         */
        public static void setViewSize$default(ViewController viewController, int viewWidth, int viewHeight, boolean maximize, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setViewSize");
            } else if ((mask & 4) != 0) {
                maximize = false;
            }
            viewController.setViewSize(viewWidth, viewHeight, maximize);
        }
    }

}
