/*
 * Shows an image tinted by a color state list read from a tint attribute. The color is applied as
 * a color filter in SRC_IN mode and reapplied on drawable state changes, so pressed or focused
 * states can change the color. The one-argument constructor reads no attributes and leaves the
 * image untinted.
 */
package com.calvotia.rezpectordev;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tint;
    /**
     * SRC_IN keeps the image's alpha but replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context)
    {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    private void applyTint()
    {
        // Picks the color for the current drawable state, using 0 when no state in the list
        // matches.
        if (tint != null)
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);

    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        try
        {
            if (context != null)
            {

                TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context,
                        attrs, R.styleable.TintableImageView, defStyle, 0);

                // A referenced resource is resolved through AppCompatResources; an inline color
                // value falls back to getColorStateList.
                int tintId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintId != 0)
                    tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
                else
                    tint = attributes.getColorStateList(R.styleable.TintableImageView_tint);
                attributes.recycle();

                // Applies the tint once now, since drawableStateChanged may not run before first
                // draw.
                this.applyTint();
            }
        }
        catch (Resources.NotFoundException nfe)
        {
            // A missing tint resource leaves the image untinted.
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Non-stateful tints never change color, so only stateful ones are reapplied.
        if (tint != null && tint.isStateful())
            this.applyTint();
    }
}
