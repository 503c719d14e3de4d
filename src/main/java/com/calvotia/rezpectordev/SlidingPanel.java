/*
 * Provides a vertical or horizontal layout that can fade itself out and then drop out of the
 * layout. The constructor reads a duration attribute and loads the fade animation once. It
 * attaches a listener that sets the panel to GONE when the fade ends. hide() records the hidden
 * flag and starts that animation. The flag travels through a SavedState parcel, so a recreated
 * panel that was hidden comes back already GONE without replaying the fade.
 */
package com.calvotia.rezpectordev;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    /**
     * Fade length in milliseconds; the constructor overwrites it with the layout attribute or the
     * same 300 default.
     */
    private int duration = 300;

    /**
     * Set by hide() and restored from saved state; nothing in this class clears it.
     */
    private boolean hidden = false;

    private Animation fadeAnimation = null;

    /**
     * Only the end callback acts, turning an invisible but still laid-out panel into one that
     * takes no space.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        public final void onAnimationEnd(Animation animation)
        {
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation)
        {
        }

        public final void onAnimationStart(Animation animation)
        {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray styleAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the attribute is absent from the layout.
        duration = styleAttrs.getInt(R.styleable.SlidingPanel_duration, 300);
        styleAttrs.recycle();

        // The single animation instance is reused, so every hide() call replays the same fade with
        // the same listener.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /** Fades the panel out; it is gone once the fade ends. */
    public void hide()
    {
        // Set before the fade starts, so state saved mid-fade still restores the panel as gone.
        hidden = true;
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // Stored as 1 or 0 because the parcel carries the flag as an int.
        state.hidden = hidden ? 1 : 0;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Assumes the state came from onSaveInstanceState above; any other Parcelable type would
        // throw ClassCastException here.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        hidden = savedState.hidden == 1;
        // A restored hidden panel is made GONE directly, skipping the animation.
        if (hidden)
            setVisibility(View.GONE);
    }

    static class SavedState extends BaseSavedState
    {
        int hidden;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel parcel)
        {
            super(parcel);
            // Fields must be read in the same order writeToParcel writes them: superclass state
            // first, then hidden.
            hidden = parcel.readInt();
        }

        /* The following is required for creation of a saved state from parcel. */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
        {
            public final SavedState createFromParcel(Parcel parcel)
            {
                return new SavedState(parcel);
            }

            public final SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel parcel, int flags)
        {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(hidden);
        }
    }
}
