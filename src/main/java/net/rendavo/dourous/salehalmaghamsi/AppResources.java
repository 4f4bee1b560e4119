/*
 * Gives the custom views the ScrimInsetsFrameLayout styleable array under a fixed public name.
 */
package net.rendavo.dourous.salehalmaghamsi;

/** Resource arrays that the custom views read. */
public final class AppResources {
    public static final class Styleables {
        /** Index 0 is the scrim drawable. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
