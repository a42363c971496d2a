// Stand-in for Blaze3D's Window: the window's size in pixels.
package com.mojang.blaze3d.platform;

public final class Window {
    /** The smallest GUI size, in scaled pixels, a scale may leave. */
    private static final int MIN_GUI_WIDTH = 320;
    private static final int MIN_GUI_HEIGHT = 240;

    private int width;
    private int height;

    public Window(int width, int height) {
        setWindowed(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The GUI scale to use: the wanted one (0 = as large as fits) capped at the largest that keeps
     * the minimum GUI size; an odd scale is raised by one when unicode is forced.
     */
    public int calculateScale(int wanted, boolean forceUnicode) {
        int scale = 1;
        while (scale != wanted && width / (scale + 1) >= MIN_GUI_WIDTH && height / (scale + 1) >= MIN_GUI_HEIGHT) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }
}
