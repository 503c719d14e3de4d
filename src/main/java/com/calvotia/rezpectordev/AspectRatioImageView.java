package com.calvotia.rezpectordev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that can be fit horizontally, vertically, or both by defining the proper attribute values in the layout.
 * <p/>
 * If both fitWidth and fitHeight are set to true, the image scales to the approximate size of the available screen area, while maintaining the same
 * aspect ratio as original image.
 * <p/>
 * If fitWidth is true and fitHeight is false, the width is kept and the height follows the image's aspect ratio.
 * <p/>
 * If fitHeight is true and fitWidth is false, the height is kept and the width follows the image's aspect ratio.
 * <p/>
 * If a parent view id and width or height ratios are given, the available area is limited to that fraction of the parent's size.
 * <p/>
 * Extends ImageView.
 */
public class AspectRatioImageView extends ImageView
{
    private final boolean fitHeight;
    private final boolean fitWidth;
    private final int parentId;
    private final double heightRatio;
    private final double widthRatio;

    /**
     * AspectRatioImageView Constructor.
     *
     * @param context Context.
     * @param attrs   Attributes describing the AspectRatioImageView.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * AspectRatioImageView Constructor, with a style definition.
     *
     * @param context   Context.
     * @param attrs     Attributes describing the AspectRatioImageView.
     * @param styleAttr The default style to apply to this AspectRatioImageView. If 0, no style will be applied (beyond what is applied from the theme).
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, styleAttr, 0);

        // fit: bit 1 = fit width, bit 2 = fit height
        int fit = a.getInt(R.styleable.AspectRatioImageView_fit, 0);

        // fit is a bit set: 1 is width, 2 is height, 3 is both. The default 0 leaves measuring
        // entirely to ImageView.
        fitWidth = ((fit & 1) == 1);
        fitHeight = ((fit & 2) == 2);

        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

        // A ratio of 1.0 means no limit from the parent. The parent search below runs only when a
        // parent id is set and at least one ratio differs from 1.0.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double viewWidth = widthSize - paddingWidth;
        double viewHeight = heightSize - paddingHeight;

        // find parent and default width and height
        if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            View parent = (View) getParent();
            boolean done = false;

            // Walks up the ancestors and stops at the first one with parentId. If none matches,
            // the available size stays as the spec gave it.
            while (!done && (parent != null)) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();

                    if (params != null) {
                        double parentWidth;
                        double parentHeight;

                        // An explicit pixel size in the layout params is preferred. MATCH_PARENT
                        // and WRAP_CONTENT are negative, so they fall back to the parent's last
                        // measured size. Example: width 600, ratio 0.5, padding 20 gives 280.
                        if (params.width > 0) {
                            parentWidth = (params.width * widthRatio) - paddingWidth;
                        }
                        else {
                            parentWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
                        }

                        if (params.height > 0) {
                            parentHeight = (params.height * heightRatio) - paddingHeight;
                        }
                        else {
                            parentHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
                        }

                        // The parent limit can only shrink the available size, never grow it. A
                        // non-positive limit is ignored.
                        if ((parentHeight > 0) && (viewHeight > parentHeight)) {
                            viewHeight = parentHeight;
                        }

                        if ((parentWidth > 0) && (viewWidth > parentWidth)) {
                            viewWidth = parentWidth;
                        }
                    }

                    done = true;
                }
                else {
                    parent = (View) parent.getParent();
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Intrinsic sizes are -1 for drawables without one. Those keep the original specs.
                if ((drawableWidth > 0) && (drawableHeight > 0)) {
                    // A single scale factor, the smaller of the two, keeps the aspect ratio and
                    // fits both sides. Example: area 400x300, drawable 200x100 gives ratios 2 and
                    // 3, so 2 is used and the result is 400x200 plus padding.
                    double ratio = Math.min(Math.abs(viewWidth / drawableWidth), Math.abs(viewHeight / drawableHeight));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    int newWidth = paddingWidth + (int) (0.5f + (ratio * drawableWidth));
                    int newHeight = paddingHeight + (int) (0.5f + (ratio * drawableHeight));
                    // EXACTLY makes ImageView take the computed size whatever the original modes
                    // were.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight,
                            MeasureSpec.EXACTLY));
                }
                else {
                    // no intrinsic size: measure using original values
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    // The width spec is kept and the height follows the aspect ratio. Example:
                    // width 300, drawable 600x400 gives height 200 plus padding.
                    int newHeight = paddingHeight + (int) (0.5f + (viewWidth * drawable.getIntrinsicHeight() / drawableWidth));
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                }
                else {
                    // no intrinsic width: measure using original values
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // Mirror of the fitWidth case: the height spec is kept and the width follows
                    // the aspect ratio.
                    int newWidth = paddingWidth + (int) (0.5f + (drawable.getIntrinsicWidth() * viewHeight / drawableHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    // no intrinsic height: measure using original values
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // no fit: measure using original values
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // no drawable: measure using original values
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
