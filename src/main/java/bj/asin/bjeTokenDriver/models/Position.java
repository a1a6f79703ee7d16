/*
 * Plain serializable bean holding a signature rectangle (x, y, width and height as floats) and its
 * page number, with one setter and one getter per field.
 */
package bj.asin.bjeTokenDriver.models;

import java.io.Serializable;

/**
 * Rectangle of a visible signature and the page it goes on, counted from 1.
 */
public class Position implements Serializable {
    private float x;
    private float y;
    private float width;
    private float height;
    /**
     * Nothing here checks the range, so 0 or a negative page is stored as given.
     */
    private int page;

    public void setX(final float x) {
        this.x = x;
    }

    public void setY(final float y) {
        this.y = y;
    }

    public void setWidth(final float width) {
        this.width = width;
    }

    public void setHeight(final float height) {
        this.height = height;
    }

    public void setPage(final int page) {
        this.page = page;
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    public int getPage() {
        return this.page;
    }
}
