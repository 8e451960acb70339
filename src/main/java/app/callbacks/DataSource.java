package app.callbacks;

import dongle.DongleMessage;

public interface DataSource {

    /**
     * The state is a bare int code.
     */
    int getState();

    void setListener(DongleMessage dongleMessage);
}
