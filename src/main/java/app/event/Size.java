/*
 * Mutable pair of ints; the constructor stores width in x and height in y, so getX and getY return
 * width and height.
 */
package app.event;

public final class Size {
    private int x;
    private int y;

    public Size(int width, int height) {
        x = width;
        y = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "Size{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }
}
