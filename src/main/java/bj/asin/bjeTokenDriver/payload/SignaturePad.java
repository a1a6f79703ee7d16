/*
 * Holder for an uploaded initials image and the rectangle where it is drawn on pages other than
 * the signature page. Plain setters let request fields bind to it, and the getters read them back.
 */
package bj.asin.bjeTokenDriver.payload;

import org.springframework.web.multipart.MultipartFile;

/**
 * Image of the signature pad (initials) and the rectangle where it is drawn on the pages other
 * than the signature page.
 */
public class SignaturePad {
    /**
     * No value is checked: a missing image stays null, and an unset float stays 0.
     */
    private MultipartFile image;
    private float x;
    private float y;
    private float width;
    private float height;

    public void setImage(final MultipartFile image) {
        this.image = image;
    }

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

    public MultipartFile getImage() {
        return this.image;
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
}
