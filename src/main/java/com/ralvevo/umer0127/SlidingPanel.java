/*
 * A LinearLayout that slides itself up from, and down to, the bottom of a RelativeLayout parent.
 * slide() is the only place the shown flag changes. It sets the layout and visibility and can
 * build a translate animation. An animated hide also fades, and the panel only becomes GONE when
 * hideListener sees the animation end. The flag is saved and restored through SavedState, so the
 * panel keeps its state across recreation without replaying the animation.
 */
package com.ralvevo.umer0127;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout
{
    /**
     * Animation length in milliseconds, used for both directions. The constructor replaces it with
     * android:duration from the layout when that attribute is set, and otherwise keeps 300.
     */
    private int duration = 300;
    /**
     * The last requested state, which slide() compares against so that repeated calls are ignored.
     * It starts false whatever the panel's initial visibility is.
     */
    private boolean shown = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Retrieve the duration of the animation
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        this.duration = a.getInt(R.styleable.SlidingPanel_android_duration, 300);
        a.recycle();

        // Loaded once and reused as the fade part of every animated hide.
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    public final void slide(boolean shown, boolean anim)
    {
        // The flag is updated before any animation runs, so a call made during an animation is
        // compared against the new target state.
        if (shown == this.shown) {
            return;
        }
        Rect rct = new Rect();
        // True when some part of the panel is on screen. A hide of a panel that is not drawn skips
        // the animation and goes straight to GONE.
        boolean isDrawnAlready = this.getLocalVisibleRect(rct);
        Animation a = null;

        // Passing true makes the children share the set's interpolator, and the duration set below
        // applies to every child.
        AnimationSet set = new AnimationSet(true);

        this.shown = shown;

        if (this.shown) {
            // Show the panel
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            // Docks the panel at full width along the bottom of its parent, which assumes the
            // parent is a RelativeLayout.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            this.setLayoutParams(params);
            // A hide animation still running is dropped, so its end does not set GONE.
            this.clearAnimation();
            this.setVisibility(View.VISIBLE);

            // Start animation?
            if (anim) {
                // Starts one panel height below its resting place and slides up into it; for
                // example, a 120 px tall panel begins 120 px lower. Before the first layout
                // getHeight() is 0, so there is no movement.
                a = new TranslateAnimation(0f, 0f, this.getHeight(), 0f);
            }
        } else {
            // Hide the panel
            if (anim && isDrawnAlready) {
                // Slides down by the panel's own height. A view animation only moves the drawing,
                // so the listener must set GONE at the end or the panel would reappear in place.
                a = new TranslateAnimation(0f, 0f, 0f, this.getHeight());
                a.setAnimationListener(this.hideListener);
                set.addAnimation(this.fadeAnimation);
            } else {
                this.setVisibility(View.GONE);
            }
        }

        // a is null when no animation was chosen, so nothing starts and the visibility set above
        // stands.
        if (anim && a != null) {
            set.addAnimation(a);
            set.setDuration(this.duration);
            // A factor of 1 gives a plain ease-in: slow at first and fastest at the end.
            set.setInterpolator(new AccelerateInterpolator(1f));
            startAnimation(set);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // Encoded as 1 for shown and 0 for hidden; restoring treats only 1 as shown.
        state.state = this.shown ? 1 : 0;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Restores without animation. Restoring hidden does nothing while shown is still false,
        // because slide() returns early.
        this.slide(savedState.state == 1, false);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            // Runs after the slide-out and the fade finish, so the hide also takes effect in
            // layout.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {}

        public final void onAnimationStart(Animation animation) {}
    };

    static class SavedState extends View.BaseSavedState
    {
        /**
         * Required by the Parcelable contract so the framework can rebuild the state from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int state;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel parcel)
        {
            super(parcel);
            // Read after the super state, in the same order that writeToParcel writes them.
            this.state = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags)
        {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.state);
        }
    }

}
