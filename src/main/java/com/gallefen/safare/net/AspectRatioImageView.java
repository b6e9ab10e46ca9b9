/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, within the space the parent
 * offers and, if set, within a fraction of a chosen ancestor's size. The constructor reads the
 * fit-mode bit flags, the ancestor id and the two ratios from XML attributes once. onMeasure
 * removes padding from the offered sizes, caps them by walking up to that ancestor, and then hands
 * exact measure specs to ImageView.onMeasure. When there is no drawable, the drawable has no
 * usable intrinsic size, or no fit flag is set, the offered specs pass through unchanged.
 */
package com.gallefen.safare.net;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Bit flags tested against the fitMode attribute; a value of 3 sets both, so the image must
	 * fit inside both the width and the height.
	 */
	private static final int FIT_WIDTH  = 1;
	private static final int FIT_HEIGHT = 2;

	private final int     parentViewId;
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final double  widthRatio;
	private final double  heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// fitMode is read once for each flag; the default 0 sets neither flag, which makes
		// onMeasure defer entirely to ImageView.
		fitWidth     = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & FIT_WIDTH)  == FIT_WIDTH);
		fitHeight    = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & FIT_HEIGHT) == FIT_HEIGHT);
		// View.NO_ID means no ancestor cap is applied.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		// Both ratios default to 1.0; while both stay 1.0, onMeasure skips the ancestor cap even
		// when an ancestor id is set.
		widthRatio   = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio  = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// Release the TypedArray so that it can be reused.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int    widthMode    = MeasureSpec.getMode(widthMeasureSpec);
		int    heightMode   = MeasureSpec.getMode(heightMeasureSpec);
		int    widthSize    = MeasureSpec.getSize(widthMeasureSpec);
		int    heightSize   = MeasureSpec.getSize(heightMeasureSpec);
		int    width        = 0;
		int    height       = 0;
		double reducedWidth = 0;
		double reducedHeight= 0;

		int horizontalPadding = 0, verticalPadding = 0;
		horizontalPadding = getPaddingLeft() + getPaddingRight();
		verticalPadding   = getPaddingTop() + getPaddingBottom();
		// These are content sizes: padding is taken off here and added back when the final specs
		// are built, e.g. a 300 px spec with 10 px padding on each side gives a width of 280.
		width             = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		height            = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		reducedWidth      = width;
		reducedHeight     = height;

		// The ancestor cap runs only when an ancestor id is set and at least one ratio differs
		// from 1.0.
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View      parent       = (View)getParent();
			double    maxWidth     = 0.0;
			double    maxHeight    = 0.0;

			// Walks up the hierarchy and stops at the first view whose id matches, or when
			// getParent returns null.
			while (parent != null) {
				if (parent.getId() == parentViewId) {
					ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					if (parentParams != null) {
						// A positive layout width is a fixed pixel size and is used directly;
						// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
						// measured width is used instead. Example: widthRatio 0.5, ancestor width
						// 800 and horizontal padding 20 give maxWidth 380.
						if (parentParams.width > 0)
							maxWidth     = widthRatio * parentParams.width - horizontalPadding;
						else
							maxWidth     = widthRatio * parent.getMeasuredWidth() - horizontalPadding;

						if (parentParams.height > 0)
							maxHeight    = heightRatio * parentParams.height - verticalPadding;
						else
							maxHeight    = heightRatio * parent.getMeasuredHeight() - verticalPadding;
						// A cap only shrinks the content size and never enlarges it; a
						// non-positive cap, e.g. from an ancestor not yet measured, is ignored.
						if (maxWidth > 0 && reducedWidth > maxWidth)
							reducedWidth  = maxWidth;
						if (maxHeight > 0 && reducedHeight > maxHeight)
							reducedHeight = maxHeight;
					}
					break;
				}
				parent = (View)parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fitWidth && fitHeight) {
				double intrinsicWidth  = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale factor keeps the whole image inside both bounds. Example:
					// content 400x300 with a 200x200 drawable gives scale min(2.0, 1.5) = 1.5, so
					// the content is 300x300, rounded to the nearest pixel, and padding is added
					// back before both specs are forced to EXACTLY.
					double scale  = Math.min(Math.abs(reducedWidth / intrinsicWidth),
												Math.abs(reducedHeight / intrinsicHeight));
					width         = (int)(intrinsicWidth * scale + 0.5) + horizontalPadding;
					height        = (int)(intrinsicHeight * scale + 0.5) + verticalPadding;
				
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (fitWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					int    intrinsicHeight = drawable.getIntrinsicHeight();
					// Height follows the capped width by the drawable's ratio, rounded to the
					// nearest pixel: content width 300 with a 400x200 drawable gives height 150
					// plus vertical padding. The width keeps the parent's mode, while the height
					// is forced to EXACTLY.
					height = (int)(reducedWidth * intrinsicHeight / intrinsicWidth + 0.5) + verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)reducedWidth + horizontalPadding, MeasureSpec.getMode(widthMeasureSpec)),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (fitHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = drawable.getIntrinsicWidth();
					// Mirrors the width case: the width follows the capped content height by the
					// drawable's ratio and is forced to EXACTLY, while the height keeps the
					// parent's mode.
					width = (int)(reducedHeight * intrinsicWidth / intrinsicHeight + 0.5) + horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)reducedHeight + verticalPadding, MeasureSpec.getMode(heightMeasureSpec)));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
