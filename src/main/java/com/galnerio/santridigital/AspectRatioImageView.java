package com.galnerio.santridigital;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} with support for setting width/height ratio, so that the image can be
 * displayed in aspect ratio that is other than the image native dimensions.
 */

public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit 1 of the aspectRatioMode attribute; bit 2 sets heightRatioEnabled, so a value
	 * of 3 enables both.
	 */
	private final boolean widthRatioEnabled;
	private final boolean heightRatioEnabled;
	private final int constraintViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Instantiate the image view.
	 * 
	 * @param context
	 * @param aAttrs
	 */
	
	public AspectRatioImageView(final Context context, final AttributeSet aAttrs) {
		
		// A default style of 0 means only the XML attributes and theme supply the values.
		this(context, aAttrs, 0);
		
	}

	/**
	 * Instantiate the image view.
	 * 
	 * @param context
	 * @param aAttrs
	 * @param aDefStyle
	 */
	
	public AspectRatioImageView(final Context context, final AttributeSet aAttrs, final int aDefStyle){
		
		super(context, aAttrs, aDefStyle);

		// Get the attributes specified in attrs.xml using the name we included
		final TypedArray aTypedArray = context.obtainStyledAttributes(aAttrs, R.styleable.AspectRatioImageView, aDefStyle, 0);

		// Determine whether width and/or height ratios will be used for displaying the image
		widthRatioEnabled = ((aTypedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1);
		// The mode attribute is read twice; both reads must use the same default of 0 so the
		// two flags agree.
		heightRatioEnabled = ((aTypedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2);
		
		// Get the id of the view to which the dimensions of the image will be constrained
		constraintViewId = aTypedArray.getResourceId(R.styleable.AspectRatioImageView_limitToView, View.NO_ID);
		
		// Get the width/height ratio scale factors
		widthRatio = aTypedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		// Both ratios default to 1, and a ratio of 1 on both axes turns off the constraint-view
		// lookup in onMeasure.
		heightRatio = aTypedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		// The TypedArray has to be recycled once all values have been copied into final fields; no
		// read may follow this line.
		aTypedArray.recycle();
		
	}

	/**
	 * When overriding onMeasure, it's very important to call setMeasuredDimension().
	 */
	
	@Override
	protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {

		final int aWidthMode = MeasureSpec.getMode(aWidthMeasureSpec);
		final int aHeightMode = MeasureSpec.getMode(aHeightMeasureSpec);
		final int aWidthSize = MeasureSpec.getSize(aWidthMeasureSpec);
		final int aHeightSize = MeasureSpec.getSize(aHeightMeasureSpec);
		
		final int aHorizontalPadding = getPaddingLeft() + getPaddingRight();
		final int aVerticalPadding = getPaddingTop() + getPaddingBottom();
		
		// The limits start as the spec sizes minus padding and can only shrink below, never grow.
		double aWidthLimit = MeasureSpec.getSize(aWidthMeasureSpec) - aHorizontalPadding;
		double aHeightLimit = MeasureSpec.getSize(aHeightMeasureSpec) - aVerticalPadding;

		// If we're constraining to a view, and the ratios are set... that means the dimensions limits we use will come
		// from the width/height of that view instead
		if ((constraintViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))){
			
			// Walk up the view hierarchy until we find the view we are constraining to
			View aView = (View) getParent();
			
			// The walk stops at the first ancestor whose id matches, or when getParent() stops
			// returning a View.
			while(aView != null){
				
				if(aView.getId() == constraintViewId){
					
					final ViewGroup.LayoutParams aLayoutParams = aView.getLayoutParams();
					
					if(aLayoutParams != null){
						
						// A fixed positive layout width wins over the measured width, because
						// wrap/match params are negative. For example, a width of 400 with ratio
						// 0.5 and padding 20 gives a limit of 180.
						final double aConstraintViewWidth = (aLayoutParams.width > 0 ? aLayoutParams.width : aView.getMeasuredWidth()) * widthRatio - aHorizontalPadding;
						final double aConstraintViewHeight = (aLayoutParams.height > 0 ? aLayoutParams.height * heightRatio : aView.getMeasuredHeight() * heightRatio) - aVerticalPadding;
	
						// A non-positive result is ignored, so a constraint view that has not been
						// measured yet leaves the spec limit unchanged.
						if((aConstraintViewWidth > 0) && (aWidthLimit > aConstraintViewWidth)){
							aWidthLimit = aConstraintViewWidth;
						}
						
						if((aConstraintViewHeight > 0) && (aHeightLimit > aConstraintViewHeight)){
							aHeightLimit = aConstraintViewHeight;
						}

					}
					
					// Only the nearest matching ancestor is used, even when its layout params are
					// null.
					break;
					
				}else{
					
					aView = (aView.getParent() instanceof View) ? (View) aView.getParent() : null;
					
				}
				
			}
			
		}
		
		final Drawable aDrawable = getDrawable();
		
		if(aDrawable != null){
						
			// If maintaining the ratios
			if(widthRatioEnabled && heightRatioEnabled){

				// Set the result dimensions to the minimum
				final double aDrawableWidth = aDrawable.getIntrinsicWidth();
				final double aDrawableHeight = aDrawable.getIntrinsicHeight();
								
				// Drawables without an intrinsic size report -1, so those fall back to the default
				// measurement.
				if((aDrawableWidth > 0) && (aDrawableHeight > 0)){

					// Fit inside both limits: a 200x100 drawable with limits of 300x300 gives
					// scale 1.5, so 300x150.
					final double aScaleFactor = Math.min( Math.abs(aWidthLimit / aDrawableWidth), Math.abs(aHeightLimit / aDrawableHeight) );

					// Adding .5 before the int cast rounds to the nearest pixel.
					final int aFinalWidth = (int)(aDrawableWidth * aScaleFactor + .5);
					final int aFinalHeight = (int)(aDrawableHeight * aScaleFactor +.5);

					// Padding is added back, since the limits excluded it.
					super.onMeasure(MeasureSpec.makeMeasureSpec(aFinalWidth + aHorizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(aFinalHeight + aVerticalPadding, MeasureSpec.EXACTLY));
					
				}else{
					
					super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
					
				}

			}else{

				// If only the width is to be maintained, then set the final width to fill it's space, and switch the height

				if(widthRatioEnabled){

					final double aDrawableWidth = aDrawable.getIntrinsicWidth();

					if(aDrawableWidth > 0){

						// The height that keeps the drawable's aspect at the limited width: 100
						// high, 200 wide, limit 300 gives 150.
						final double aFinalHeight = (aDrawable.getIntrinsicHeight() * aWidthLimit) / aDrawableWidth + .5;

						// The incoming width spec is passed through unchanged; only the height is
						// forced to EXACTLY.
						super.onMeasure(aWidthMeasureSpec, MeasureSpec.makeMeasureSpec((int)aFinalHeight + aVerticalPadding, MeasureSpec.EXACTLY));

					}else{

						super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);

					}

					// If only the height is to be maintained, then set the final height to fill it's space, and switch the width

				}else{

					if(heightRatioEnabled){

						final double aDrawableHeight = aDrawable.getIntrinsicHeight();

						if(aDrawableHeight > 0){

							// The width that keeps the aspect at the limited height.
							final double aFinalWidth = (aHeightLimit * aDrawable.getIntrinsicWidth()) / aDrawableHeight + .5;

							// The incoming height spec is passed through unchanged; only the width
							// is forced to EXACTLY.
							super.onMeasure(MeasureSpec.makeMeasureSpec((int)aFinalWidth + aHorizontalPadding, MeasureSpec.EXACTLY), aHeightMeasureSpec);

						}else{

							super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);

						}

						// Else the ratios are ignored

					}else{

						super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);

					}

				}

			}

		}else{

			super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);

		}

    }
}
