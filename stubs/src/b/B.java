/*
 * Stand-in for the BYD head-unit SDK (b.B): the panorama (surround camera) state listener the app
 * drops before it exits. Listeners are kept in a list; unregistering empties it.
 */
package b;

import java.util.ArrayList;
import java.util.List;

public class B {
    private static B instance;

    private final List<Object> panoramaListeners = new ArrayList<>();

    public static synchronized B getInstance() {
        if (instance == null) {
            instance = new B();
        }
        return instance;
    }

    public void unRegisterPanoramaStateListener() {
        panoramaListeners.clear();
    }
}
