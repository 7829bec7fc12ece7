package com.kb.tikkio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Base64;

/**
 * Utility methods for handling drawable's and bitmap's
 */
public class BitmapUtils {

    /**
     * Create a crossfade drawable from two resource id's.
     * (Fade from one resource to the other).
     *
     * @param from start resource id
     * @param to   end resource id
     * @return drawable for crossfade animation
     */
    public static TransitionDrawable createCrossFade(int from, int to) {
        Drawable[] drawables = {ColorUtil.getDrawable(from), ColorUtil.getDrawable(to)};
        TransitionDrawable crossfader = new TransitionDrawable(drawables);
        // Without cross-fade the first layer stays drawn underneath while the second fades in.
        crossfader.setCrossFadeEnabled(true);
        return crossfader;
    }

    /**
     * Convert a drawable to bitmap.
     *
     * @param drawable drawable to convert
     * @param width    new width
     * @param height   new height
     * @return bitmap that was created from drawable
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        // ARGB_8888 takes 4 bytes per pixel: 200 x 100 gives 80,000 bytes. Width and height must
        // be positive.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the passed drawable, so other users of that same instance see the new
        // size.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Decode a base64 string
     *
     * @param input base 64 string to decode
     * @return bitmap that was created from input
     */
    public static Bitmap decodeBase64(String input) {
        // Malformed input throws IllegalArgumentException. Bytes that are not an image make
        // decodeByteArray return null.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }
}
