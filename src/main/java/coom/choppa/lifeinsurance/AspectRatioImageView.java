/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio along the dimensions chosen
 * by the fixedDimension attribute. The constructor reads the styled attributes once into final
 * fields. onMeasure works out the content size from the incoming specs minus padding and may
 * shrink it to a fraction of a chosen ancestor. It then passes exact specs to the superclass
 * measurement. With no drawable, no fixed dimension or a non-positive intrinsic size, the incoming
 * specs go to the superclass unchanged.
 */
package coom.choppa.lifeinsurance;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * When only fixWidth is set, the width spec passes through and the height is derived from the
     * width; fixHeight alone does the reverse; both together fit the drawable inside the available
     * box.
     */
    private final boolean fixWidth;
    private final boolean fixHeight;
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // fixedDimension is a bit mask: bit 1 fixes the width and bit 2 fixes the height, so a
        // value of 3 fixes both.
        this.fixWidth = (a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 1) == 1;
        this.fixHeight = (a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 2) == 2;
        // -1 means no ancestor is named, and the clamp in onMeasure is skipped.
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        // Both ratios default to 1.0; when both stay at 1.0 the ancestor clamp is skipped even if
        // an ancestor id is given.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int intrinsicWidth;
        int intrinsicHeight;

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // These hold the total horizontal and vertical padding, not view sizes; they are
        // subtracted to get the content area and added back to every derived size.
        final int width = getPaddingLeft() + getPaddingRight();
        final int height = getPaddingTop() + getPaddingBottom();

        double widthSize = widthSpecSize - width;
        double heightSize = heightSpecSize - height;

        // Clamp the available size to a fraction of the ancestor whose id is ratioViewId.
        if (ratioViewId != -1 && ! (widthRatio == 1.0 && heightRatio == 1.0)) {
            // The walk stops at the first ancestor with a matching id, or below the window's root,
            // which is not a View. A positive layout size is used before the measured size.
            for (View view = (View)getParent(); view != null; view = view.getParent() instanceof View ? (View)view.getParent() : null) {
                if (view.getId() == ratioViewId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // Example: an ancestor laid out 1000 px wide with widthRatio 0.5 and 20 px
                        // of horizontal padding gives maxWidth 480. It only replaces widthSize
                        // when positive and smaller.
                        double maxWidth = (lp.width > 0 ? lp.width : view.getMeasuredWidth()) * widthRatio - width;
                        double maxHeight = (lp.height > 0 ? lp.height : view.getMeasuredHeight()) * heightRatio - height;

                        if (maxWidth > 0 && widthSize > maxWidth) {
                            widthSize = maxWidth;
                        }
                        if (maxHeight > 0 && heightSize > maxHeight) {
                            heightSize = maxHeight;
                        }
                    }
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fixWidth && fixHeight) {
                intrinsicWidth = drawable.getIntrinsicWidth();
                intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale keeps the image inside both limits. Example: available
                    // 400x300 and intrinsic 200x100 give scales 2 and 3, so 2 is used, giving
                    // 400x200 plus padding. Math.abs keeps the scale non-negative when padding
                    // exceeds the spec size.
                    final double ratio = Math.min(Math.abs(widthSize / intrinsicWidth), Math.abs(heightSize / intrinsicHeight));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int)(intrinsicWidth * ratio + 0.5) + width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int)(intrinsicHeight * ratio + 0.5) + height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fixWidth) {
                intrinsicWidth = drawable.getIntrinsicWidth();
                intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth > 0) {
                    // The height is widthSize scaled by the drawable's height/width, rounded by
                    // adding 0.5. Example: widthSize 300 and intrinsic 200x100 give 150 plus
                    // vertical padding. The original width spec is passed unchanged.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int)(widthSize * intrinsicHeight / intrinsicWidth + 0.5) + height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fixHeight) {
                intrinsicWidth = drawable.getIntrinsicWidth();
                intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    // Mirror of the fixWidth case: the width comes from heightSize times intrinsic
                    // width/height, and the height spec passes through.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int)(heightSize * intrinsicWidth / intrinsicHeight + 0.5) + width, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
