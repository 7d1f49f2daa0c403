/*
 * Exposes the generated styleable array through a nested class, so that layouts can read it as
 * LayoutAttributes.Styleable.
 */
package com.garlenix.yassenmichary;

/**
 * The styleable arrays that the custom layouts read.
 */
public final class LayoutAttributes {
    public static final class Styleable {
        /** One attribute, index 0: the scrim drawable drawn over the insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
