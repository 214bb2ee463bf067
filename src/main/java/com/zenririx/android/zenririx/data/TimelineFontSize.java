/*
 * Defines five timeline text-size presets, each holding title, author and mpm text sizes in SP, an
 * HTML size value, a height that is scaled by display density, and image top offsets. A caller
 * stores a preset's position, turns it back into a constant with getFontSizeForPosition, and then
 * reads each measure through the getters.
 */
package com.zenririx.android.zenririx.data;

import android.content.res.Resources;

public enum TimelineFontSize {
    /**
     * Constructor arguments run in the order position, small title, big title, author, HTML size,
     * shooty height, mpm size, small offset, big offset; for NORMAL that gives small title 17, big
     * title 21, author 14, HTML size 20, shooty height 68 and mpm 19.
     */
    SMALLEST(0, 13, 14, 12, 16, 60, 15, 2.5, 2.5),
    SMALLER(1, 15, 17, 13, 18, 65, 17, 3, 3),
    NORMAL(2, 17, 21, 14, 20, 68, 19, 4, 4),
    LARGER(3, 21, 25, 16, 22, 80, 23, 5, 5),
    LARGEST(4, 25, 28, 18, 24, 92, 28, 6, 6);

    private int smallTitleTextSize; // in SP
    private int bigTitleTextSize; // in SP
    private int authorTextSize; // in SP
    /**
     * Positions 0 to 4 follow declaration order, and getFontSizeForPosition matches on this value.
     */
    public int position;
    public double htmlSizeValue; // original size in HTML in PX, to calculate proper image scaling
    public int shootyTextHeight;
    private int mpmTextSize; // in SP
    private double smallTitleImageTopOffset; // in PX
    private double bigTitleImageTopOffset; // in PX

    /**
     * Parameters do not follow the order of the field declarations, so a new constant must be
     * written in the parameter order shown here.
     */
    TimelineFontSize(int position, int smallTitleTextSize, int bigTitleTextSize, int authorTextSize, double htmlSizeValue, int shootyTextHeight, int mpmTextSize, double smallTitleImageTopOffset, double bigTitleImageTopOffset) {
        this.smallTitleTextSize = smallTitleTextSize;
        this.bigTitleTextSize = bigTitleTextSize;
        this.authorTextSize = authorTextSize;
        this.position = position;
        this.htmlSizeValue = htmlSizeValue;
        this.shootyTextHeight = shootyTextHeight;
        this.mpmTextSize = mpmTextSize;
        this.smallTitleImageTopOffset = smallTitleImageTopOffset;
        this.bigTitleImageTopOffset = bigTitleImageTopOffset;
    }

    /**
     * Scans every constant for a matching position, so a new preset needs a unique position or
     * only the first match is ever returned.
     */
    public static TimelineFontSize getFontSizeForPosition(int position) {
        for (TimelineFontSize fontSize : TimelineFontSize.values()) {
            if (fontSize.position == position) {
                return fontSize;
            }
        }

        // Any unmatched position falls back to NORMAL, for example -1 or 7, so a corrupt stored
        // value still yields a usable preset.
        return TimelineFontSize.NORMAL;
    }

    public int getFontSizeBigTitle() {
        return bigTitleTextSize;
    }

    public int getFontSizeSmallTitle() {
        return smallTitleTextSize;
    }

    public int getFontSizeAuthor() {
        return authorTextSize;
    }

    /**
     * Truncates toward zero after scaling by the system display density, not the app's resources:
     * NORMAL's 68 at density 2.625 gives 178.5, returned as 178.
     */
    public int getShootyTextHeight() {
        // this is saved in DP, converted to pixels with the display density
        return (int)(shootyTextHeight * Resources.getSystem().getDisplayMetrics().density);
    }

    public int getMpmTextSize() {
        return mpmTextSize;
    }

    public double getHtmlSizeValue() {
        return htmlSizeValue;
    }

    // in pixels
    public double getSmallTitleImageTopOffset() {
        return smallTitleImageTopOffset;
    }

    public double getBigTitleImageTopOffset() {
        return bigTitleImageTopOffset;
    }
}
