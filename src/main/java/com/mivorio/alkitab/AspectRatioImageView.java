/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * which dimensions to match, the two ratios and an optional ancestor id from XML attributes.
 * onMeasure first works out the space available inside the padding, optionally capping it by a
 * fraction of a named ancestor's size. It then derives the missing dimension, or both, from the
 * drawable's proportions and passes EXACTLY specs to ImageView. Without a drawable, without a
 * usable intrinsic size or with no match flag set, it defers to normal ImageView measuring.
 */
package com.mivorio.alkitab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * The two match flags are read from bits of one matchDimension value: bit 1 for width and bit
	 * 2 for height, so 3 sets both and 0 sets neither.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final double widthRatio;
	private final double heightRatio;

	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		matchWidth = (arr.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 1) == 1;
		matchHeight = (arr.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 2) == 2;

		// A parent id of View.NO_ID means no ancestor cap. Both ratios default to 1.
		parentId = arr.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

		final double padding_x = getPaddingLeft() + getPaddingRight();
		final double padding_y = getPaddingTop() + getPaddingBottom();

		// The content box is the spec size minus padding; each measured dimension below adds the
		// padding back.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padding_x;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padding_y;

		// should we compare with the parent?
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// navigate up the views until we reach the parent ID
			View view = (View) this.getParent();
			while (view != null) {
				if (view.getId() == parentId) {
					// get the parent layout parameters
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if (layoutParams != null) {
						// modify the values to match the ratio
						final double parentWidth = (layoutParams.width > 0 ? layoutParams.width : view
								.getMeasuredWidth())
								* widthRatio - padding_x;
						final double parentHeight = (layoutParams.height > 0 ? layoutParams.height : view
								.getMeasuredHeight())
								* heightRatio - padding_y;

						// go with the smallest dimension so that a stretched
						// image fills the visible area
						if (parentWidth > 0 && maxWidth > parentWidth)
							maxWidth = parentWidth;
						if (parentHeight > 0 && maxHeight > parentHeight)
							maxHeight = parentHeight;
					}
					// The walk stops at the first ancestor with the id; if none has it, the loop
					// ends at the top with the limits unchanged.
					break;
				} else {
					view = (View) view.getParent();
				}
			}
		}

		final Drawable d = this.getDrawable();
		if (d != null) {
			// Set desired width/height
			if (matchWidth && matchHeight) {
				// get the intrinsic dimensions
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Scaling by the smaller fit keeps both sides inside the box: a 300x400 box
					// and a 200x100 drawable give fits of 1.5 and 4, so 1.5 yields 300x150 before
					// padding. Math.abs keeps the ratio non-negative when padding exceeds the spec
					// size.
					double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
					int measuredWidth = (int) (intrinsicWidth * ratio + 0.5) + (int) padding_x;
					int measuredHeight = (int) (intrinsicHeight * ratio + 0.5) + (int) padding_y;

					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
					return;
				} else {
					// Drawables without an intrinsic size report -1, so they fall back to default
					// ImageView measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// Height is the available width times the drawable's height/width, and adding
					// 0.5 before the int cast rounds to nearest: width 300 with a 200x100 drawable
					// gives 150.
					final int measuredHeight = (int) (0.5 + maxWidth * d.getIntrinsicHeight() / intrinsicWidth)
							+ (int) padding_y;

					// keep the original width spec
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
					return;
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					final int measuredWidth = (int) (0.5 + maxHeight * d.getIntrinsicWidth() / intrinsicHeight)
							+ (int) padding_x;

					// keep the original height spec
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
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
