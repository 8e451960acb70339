package app.callbacks;

public interface ViewController {

    void setViewSize(int viewWidth, int viewHeight, boolean maximize);

    public final class DefaultImpls {
        /**
         * Bit 4 of i set means maximize was not given, so it becomes false. Any non-null obj
         * throws before setViewSize runs.
         */
        public static void setViewSize$default(ViewController viewController, int viewWidth, int viewHeight, boolean maximize, int i, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setViewSize");
            } else if ((i & 4) != 0) {
                maximize = false;
            }
            viewController.setViewSize(viewWidth, viewHeight, maximize);
        }
    }

}
