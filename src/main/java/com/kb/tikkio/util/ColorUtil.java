package com.kb.tikkio.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.kb.tikkio.app.ContextHolder;

/**
 * Methods for dealing with colors.
 */
public class ColorUtil {

    /**
     * Fetch the drawable for a resource id.
     *
     * @param id resource id
     * @return drawable instance
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int id) {
        // Context.getDrawable exists from API 21 and applies the context theme; older releases use
        // the deprecated Resources call.
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = ContextHolder.getInstance().getContext().getDrawable(id);
        } else {
            drawable = ContextHolder.getInstance().getContext().getResources().getDrawable(id);
        }
        return drawable;
    }

    /**
     * Set the text color of a view.
     *
     * @param view view upon which to set the text color
     * @param id   resource id
     */
    @SuppressWarnings("deprecation")
    public static void setTextColor(View view, int id) {
        // Views that are not TextViews are left unchanged, without error.
        if (view instanceof TextView) {
            // Context.getColor exists from API 23; earlier releases use the deprecated
            // Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((TextView) view).setTextColor(ContextHolder.getInstance().getContext().getColor(id));
            } else {
                ((TextView) view).setTextColor(ContextHolder.getInstance().getContext().getResources().getColor(id));
            }
        }
    }

    /**
     * Set the background of a view.
     *
     * @param view     view upon which to set the background of a view
     * @param drawable drawable that will act as background
     */
    public static void setBackground(View view, Drawable drawable) {
        // View.setBackground exists from API 16. A null drawable removes the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Get color
     *
     * @param id resource id
     * @return color
     */
    @SuppressWarnings("deprecation")
    public static int getColor(int id) {
        // An unknown id throws Resources.NotFoundException on either branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextHolder.getInstance().getContext().getColor(id);
        } else {
            return ContextHolder.getInstance().getContext().getResources().getColor(id);
        }
    }
}
