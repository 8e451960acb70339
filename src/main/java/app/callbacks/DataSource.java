package app.callbacks;

import dongle.DongleMessage;

public interface DataSource {

    /**
     * Sends the heartbeat; the result is a bare int code.
     */
    int sendHeartbeat();

    void send(DongleMessage dongleMessage);
}
