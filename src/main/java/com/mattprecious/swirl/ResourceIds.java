/*
 * Exposes the library's drawable and styleable resource identifiers as static int fields, grouped
 * into two nested holder classes. Each value is set once in its holder's static initializer, which
 * runs on first use of that holder.
 */
package com.mattprecious.swirl;

/**
 * Resource identifiers for the library's drawables and styleable attributes.
 */
public final class ResourceIds {
    /**
     * Drawable identifiers. Because they are assigned in the static block rather than at
     * declaration, they are not compile-time constants, so callers read them at run time and
     * cannot use them as switch case labels.
     */
    public static final class DrawableIds {
        public static final int swirl_draw_off_animation;
        public static final int swirl_draw_off;
        public static final int swirl_draw_on_animation;
        public static final int swirl_draw_on;
        public static final int swirl_error;
        public static final int swirl_error_off_animation;
        public static final int swirl_error_off;
        public static final int swirl_error_on_animation;
        public static final int swirl_error_on;
        public static final int swirl_error_state_to_fp_animation;
        public static final int swirl_error_state_to_fp;
        public static final int swirl_fingerprint;
        public static final int swirl_fp_to_error_state_animation;
        public static final int swirl_fp_to_error_state;

        static {
            swirl_draw_off_animation = 2130837703;
            swirl_draw_off = 2130837702;
            swirl_draw_on_animation = 2130837705;
            swirl_draw_on = 2130837704;
            swirl_error = 2130837706;
            swirl_error_off_animation = 2130837708;
            swirl_error_off = 2130837707;
            swirl_error_on_animation = 2130837710;
            swirl_error_on = 2130837709;
            swirl_error_state_to_fp_animation = 2130837712;
            swirl_error_state_to_fp = 2130837711;
            swirl_fingerprint = 2130837713;
            swirl_fp_to_error_state_animation = 2130837715;
            swirl_fp_to_error_state = 2130837714;
        }
    }

    public static final class StyleableIds {
        /**
         * Attribute identifiers for the swirl styleable set.
         */
        public static final int[] swirl_Swirl;
        /**
         * Position of the state attribute within swirl_Swirl. It is 0 because the array's only
         * entry is that attribute, so it must be updated whenever the array's order changes.
         */
        public static final int swirl_Swirl_swirl_state;

        static {
            swirl_Swirl_swirl_state = 0;
            swirl_Swirl = new int[]{2130772245};
        }
    }
}
