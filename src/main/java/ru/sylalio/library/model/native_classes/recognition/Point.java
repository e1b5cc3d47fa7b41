/*
 * Mutable pixel vertex. Both coordinates are ints that read 0 until set.
 */
package ru.sylalio.library.model.native_classes.recognition;

/**
 * A vertex of a recognised text block, in image pixels.
 */
public class Point {

    private int x;
    private int y;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
