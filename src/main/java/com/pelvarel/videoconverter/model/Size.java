/*
 * Mutable holder for a width and a height, both 0 until set, with plain getters and setters.
 */
package com.pelvarel.videoconverter.model;

/**尺寸形状类*/
public class Size {

    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
