package com.zalvovan.uiview.internal.view;

/** A layout drawn with a border: its colour, corner radius, width and sides. */
public interface BorderLayout {
    int getBorderColor();

    void setBorderColor(int color);

    float getBorderRadius();

    void setBorderRadius(float radius);

    float getBorderWidth();

    void setBorderWidth(float width);

    boolean isBorderVisible(int side);

    void setBorderVisible(int side, boolean visible);
}
