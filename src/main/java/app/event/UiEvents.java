/*
 * Mutable holder pairing an int event code with a string value; toString wraps the value in single
 * quotes, giving value='null' if it was never set.
 */
package app.event;

public final class UiEvents {
    private int event;
    private String value;

    public int getEvent() {
        return event;
    }

    public String getValue() {
        return value;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "UiEvents{" +
                "event=" + event +
                ", value='" + value + '\'' +
                '}';
    }
}
