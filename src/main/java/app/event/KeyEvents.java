/*
 * Mutable holder for one key event: an int key code, an int status and a string action, with
 * getters, setters and a toString for logging.
 */
package app.event;

public final class KeyEvents {
    private int keyCode;
    private int keyStatus;
    /**
     * Null until setAction runs; toString then prints action=null.
     */
    private String action;

    public int getKeyStatus() {
        return keyStatus;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public void setKeyStatus(int keyStatus) {
        this.keyStatus = keyStatus;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public String getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "KeyEvents{" +
                "keyCode=" + keyCode +
                ", keyStatus=" + keyStatus +
                ", action=" + action +
                '}';
    }
}
