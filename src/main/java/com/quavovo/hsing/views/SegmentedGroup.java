/*
 * Styles a radio group as a segmented control. Each child button gets a text colour list by
 * pressed and checked state, and a state-list background built from two shape drawables that share
 * a stroke and take corner radii from the child's position. refreshChildren applies this after
 * inflation and gives each child except the last a negative margin of one stroke width, so
 * neighbouring borders overlap. The channel check mirrors the horizontal layout. Colours, stroke
 * and radius default from resources and can be overridden by XML attributes, which are read before
 * the corner helper is created.
 */
package com.quavovo.hsing.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ApiConfig;

public class SegmentedGroup extends RadioGroup
{
	/**
	 * Field initializers run before the constructor bodies, so these defaults exist before
	 * readAttributes replaces them.
	 */
	private Resources resources = getResources();
	
	private int tintColor = resources.getColor(R.color.radio_button_medal_tint);
	
	private int checkedTextColor = resources.getColor(R.color.orange);
	private int uncheckedTextColor = resources.getColor(R.color.font_dark_gray);
	
	private int strokeWidth = (int) getResources().getDimension(R.dimen.radio_button_stroke_border);
	private Float cornerRadius = getResources().getDimension(R.dimen.radio_button_conner_radius);
	
	private CornerRadiusHelper cornerHelper;

    /**
     * Takes effect only for children styled afterwards, through refreshChildren.
     */
    public void setTintColor(int tintColor)
	{
		this.tintColor = tintColor;
	}

    @Override
    protected void onFinishInflate()
	{
    	super.onFinishInflate();
    	refreshChildren();
    }

    public SegmentedGroup(Context context)
	{
		super(context);
		
		cornerHelper = new CornerRadiusHelper(cornerRadius);
    }

    private void readAttributes(AttributeSet attrs)
	{
		TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs,
				R.styleable.SegmentedGroup, 0, 0);
		try
		{
			// Attributes are read by position in the SegmentedGroup styleable array, so these
			// indices must follow its declared order.
			strokeWidth = (int) attributes.getDimension(0, getResources().getDimension(R.dimen.radio_button_stroke_border));
			cornerRadius = attributes.getDimension(2, getResources().getDimension(R.dimen.radio_button_conner_radius));
			tintColor = attributes.getColor(3, getResources().getColor(R.color.radio_button_medal_tint));

			checkedTextColor = attributes.getColor(1, getResources().getColor(R.color.orange));
			uncheckedTextColor = attributes.getColor(4, getResources().getColor(R.color.font_dark_gray));
		} finally 
		{
			attributes.recycle();
		}
	}

	public SegmentedGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		readAttributes(attrs);
		
		// Built after readAttributes so that it uses the radius from XML.
		cornerHelper = new CornerRadiusHelper(cornerRadius);
	}
	
	public void refreshChildren()
	{
		int childCount = super.getChildCount();

        for (int i = 0; i < childCount; i++)
        {
			View child = getChildAt(i);

			styleChild(child);

            // The last child keeps its margins; only the boundaries between children overlap.
            if (i == childCount - 1)
            {
				break;
			}

			LayoutParams params = (LayoutParams) child.getLayoutParams();
			// The new params keep only width, height and weight.
			LayoutParams params2 = new LayoutParams(params.width, params.height, params.weight);
			
			// Overlap neighbouring strokes so adjacent buttons share a single border
			if (getOrientation() == VERTICAL)
			{
				params2.setMargins(0, 0, 0, -strokeWidth);
			}
			else
			{
				// Under the channel check the row is mirrored, so the overlap goes on the left
				// side.
				if (ApiConfig.isGosingChannel())
				{
					params2.setMargins(-strokeWidth, 0, 0, 0);
				}
				else
				{
					params2.setMargins(0, 0, -strokeWidth, 0);
				}
			}

			child.setLayoutParams(params2);
		}
	}
	
	@SuppressLint("NewApi")
	private void styleChild(View child)
	{
		final int uncheckedBackground = cornerHelper.getUncheckedRes();
		final int checkedBackground = cornerHelper.getCheckedRes();

        // The first matching state wins, so a pressed button shows gray whether it is checked or
        // not.
        ColorStateList textColorStates =
		new ColorStateList(
			new int[][] {
				new int[] { android.R.attr.state_pressed },
				new int[] { -android.R.attr.state_pressed, -android.R.attr.state_checked },
				new int[] { -android.R.attr.state_pressed, android.R.attr.state_checked }
			},
			new int[] { Color.GRAY, uncheckedTextColor, checkedTextColor }
		);
		// Every child must be a Button, and both drawables must be GradientDrawable shapes, or
		// these casts fail.
		Button button = (Button) child;
		button.setTextColor(textColorStates);

		// mutate gives each child its own drawable state, so setting the stroke and radii here
		// does not alter other users of the same resource.
		Drawable checkedShape = resources.getDrawable(checkedBackground).mutate();
        Drawable uncheckedShape = resources.getDrawable(uncheckedBackground).mutate();
        
        ((GradientDrawable) checkedShape).setStroke(strokeWidth, tintColor);
		
        ((GradientDrawable) uncheckedShape).setStroke(strokeWidth, tintColor);

        ((GradientDrawable) checkedShape).setCornerRadii(cornerHelper.getCornerRadii(child));
        ((GradientDrawable) uncheckedShape).setCornerRadii(cornerHelper.getCornerRadii(child));

        StateListDrawable stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[] { -android.R.attr.state_checked }, uncheckedShape);
		stateDrawable.addState(new int[] { android.R.attr.state_checked }, checkedShape);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			child.setBackground(stateDrawable);
		}
		else
		{
			child.setBackgroundDrawable(stateDrawable);
		}
	}
	
	/**
	 * Chooses the corner-radius array for a child from its index and the child count, caching the
	 * last pair it computed.
	 */
	private class CornerRadiusHelper
	{
		private float radius;
		
		private int checkedRes = R.drawable.radio_checked;
		private int uncheckedRes = R.drawable.radio_unchecked;
		
		private int childCount = -1;
		private int childIndex = -1;

		private float[] cornerRadii;
		private final float[] leftRadii;
		private final float[] rightRadii;
		private final float[] noRadii;
		private final float[] fullRadii;
		private final float[] topRadii;
		private final float[] bottomRadii;
		
		public CornerRadiusHelper(float radius)
		{
			this.radius = radius;

			// Arrays follow setCornerRadii order, an x and y value for top-left, top-right,
			// bottom-right and bottom-left; leftRadii rounds only the two left corners.
			this.leftRadii = new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
			this.rightRadii = new float[]{0, 0, radius, radius, radius, radius, 0, 0};

			this.noRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};

			this.fullRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

			this.topRadii = new float[]{radius, radius, radius, radius, 0 , 0, 0, 0};
			this.bottomRadii = new float[]{0, 0, 0, 0, radius, radius, radius, radius};
		}

		private void updateCornerRadii(int childCount_, int childIndex_)
		{
			// Skips recomputing when asked again for the same count and index, as happens for the
			// checked and unchecked shapes of one child.
			if (this.childCount == childCount_ && this.childIndex == childIndex_)
				return;

			this.childCount = childCount_;
			this.childIndex = childIndex_;

			// A single child gets all corners rounded; otherwise the first child gets the leading
			// side, the last the trailing side, and middle children none; for example, three
			// horizontal children without the channel check get left, none, right.
			if (this.childCount == 1)
			{
				this.cornerRadii = fullRadii;
			}
			else if (this.childIndex == 0)
			{
				// Under the channel check the first horizontal child gets right corners, matching
				// the mirrored margins in refreshChildren.
				this.cornerRadii = getOrientation() == HORIZONTAL ? (
						ApiConfig.isGosingChannel() ? rightRadii : leftRadii) : topRadii;
			}
			else if (this.childIndex == this.childCount - 1)
			{
				this.cornerRadii = getOrientation() == HORIZONTAL ? (
						ApiConfig.isGosingChannel() ? leftRadii : rightRadii) : bottomRadii;
			}
			else
			{
				this.cornerRadii = noRadii;
			}
		}
		
		private int indexOfView(View view)
		{
			return indexOfChild(view);
		}
		
		private int childCount()
		{
			return getChildCount();
		}
		
		public int getUncheckedRes()
		{
			return uncheckedRes;
		}
		
		public int getCheckedRes()
		{
			return checkedRes;
		}
		
		public float[] getCornerRadii(View view)
		{
			updateCornerRadii(childCount(), indexOfView(view));
			return cornerRadii;
		}
	}
}
