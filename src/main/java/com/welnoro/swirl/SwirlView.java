package com.welnoro.swirl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welnoro.swirl.ResourceIds.DrawableIds;

/**
 * Fingerprint icon with three states: off (no image), on (the fingerprint) and error. A change of
 * state can be animated with the drawable made for that transition.
 */
public class SwirlView extends ImageView {
    public enum State {
        OFF, ON, ERROR
    }

    private State state = State.OFF;

    /**
     * The first state comes from the swirl_state attribute: off, on or error (0, 1, 2).
     */
    public SwirlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.swirl_Swirl);
        int initial = a.getInt(ResourceIds.StyleableIds.swirl_Swirl_swirl_state, 0);
        a.recycle();
        setState(State.values()[initial], false);
    }

    /**
     * Show a state. Setting the current state again does nothing.
     *
     * @param state   state to show
     * @param animate true to play the transition's animation, false to show the state's image
     */
    public void setState(State state, boolean animate) {
        if (state == this.state) {
            return;
        }
        int resId = animate ? getAnimationId(this.state, state) : getImageId(state);
        this.state = state;
        Drawable drawable = resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId);
        setImageDrawable(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    private static int getImageId(State state) {
        if (state == State.ON) {
            return DrawableIds.swirl_fingerprint;
        }
        return state == State.ERROR ? DrawableIds.swirl_error : 0;
    }

    /**
     * The animation from one state to another; the two states differ.
     */
    private static int getAnimationId(State from, State to) {
        if (from == State.OFF) {
            return to == State.ON ? DrawableIds.swirl_draw_on_animation : DrawableIds.swirl_error_on_animation;
        }
        if (from == State.ON) {
            return to == State.OFF ? DrawableIds.swirl_draw_off_animation : DrawableIds.swirl_fp_to_error_state_animation;
        }
        return to == State.OFF ? DrawableIds.swirl_error_off_animation : DrawableIds.swirl_error_state_to_fp_animation;
    }
}
