/*
 * Draws the image drawable either as a circle (any type other than 1 or 2) or as a rounded
 * rectangle inside a border (types 1 and 2); the circle can carry a noble frame stretched over it.
 * XML supplies the corner radius (styleable index 0) and the type (index 1), and both survive
 * state save and restore. onMeasure squares type 0 and stores radius, and onSizeChanged builds
 * innerRect and outerRect for types 1 and 2. drawImage reads these fields, so they must be set
 * before a draw. setFrame loads the frame bitmap synchronously on the calling thread.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;

public class RoundImageView1 extends ImageView {
	private Paint bitmapPaint;
	private int borderWidth;
	private int borderColor;
	/**
	 * Half the square side, set in onMeasure only for type 0.
	 */
	private int radius;
	private Paint borderPaint;

	/**
	 * innerRect is the view inset by borderWidth on each side and holds the image. outerRect is
	 * the whole view and is filled with the border colour.
	 */
	private RectF innerRect;
	private RectF outerRect;

	/**
	 * Corner radius in pixels.
	 */
	private float borderRadius;
	private int type;

	private boolean scaled = false;//是否item缩放
	private boolean layoutApplied = false;//layout是否已设置
	private float scaleFactor = 0;//item缩放因子（默认未缩放）

	/**
	 * A frame shrinks the drawn circle to 0.825 of radius so the frame bitmap surrounds it.
	 */
	private boolean hasFrame;
	private Rect srcRect;
	/**
	 * The frame bitmap drawn over the circle, not the image itself.
	 */
	private Bitmap bitmap;

	private int size;

	public RoundImageView1(Context context) {
		super(context);
		init();
	}

	public RoundImageView1(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.RoundImageView);
		// The corner radius defaults to 10 dp converted to pixels.
		borderRadius = ta.getDimensionPixelSize(0,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, getResources().getDisplayMetrics()));

		type = ta.getInt(1, 0);// 默认为Circle
		ta.recycle();
	}

	private void init() {
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
	}

	/**
	 * With the default fill style this paints the whole outer rounded rectangle. The image drawn
	 * afterwards covers its middle, leaving a border borderWidth wide.
	 */
	private void drawRoundBorder(Canvas canvas) {
		borderPaint.setAntiAlias(true);
		borderPaint.setFilterBitmap(true);
		borderPaint.setColor(borderColor);
		borderPaint.setStrokeWidth(borderWidth);
		canvas.drawRoundRect(outerRect, borderRadius, borderRadius, borderPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));
		// Types 1 and 2 paint the border before the image. Every other type draws the image and
		// then stretches the frame over the whole view.
		if(type == 1 || type==2){
			drawRoundBorder(canvas);
			drawImage(canvas);
		}else{
			drawImage(canvas);
			if(bitmap != null){
				srcRect.left = 0;
				srcRect.right = getWidth();
				srcRect.top = 0;
				srcRect.bottom = getHeight();
				canvas.drawBitmap(bitmap, null, srcRect,bitmapPaint);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.e("TAG","onMeasure");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Type 0 squares the view to its shorter side: 120 by 80 becomes 80 by 80 with radius 40.
		if (type == 0) {
			size = Math.min(getMeasuredWidth(), getMeasuredHeight());
			radius = size / 2;
			setMeasuredDimension(size, size);
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only a Bundle is unpacked; any other state goes straight to the superclass.
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			super.onRestoreInstanceState(bundle.getParcelable("state_instance"));
			type = bundle.getInt("state_type");
			borderRadius = bundle.getFloat("state_border_radius");
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("state_instance", super.onSaveInstanceState());
		bundle.putInt("state_type", type);
		bundle.putFloat("state_border_radius", borderRadius);
		return bundle;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A 100 px view with a 3 px border gives an inner rectangle from 3 to 97 on both axes.
		if(type == 1 || type ==2) {
			innerRect = new RectF(borderWidth + 0, borderWidth + 0,
					getWidth() - borderWidth, getHeight() - borderWidth);
			outerRect = new RectF(0 , 0, getWidth(), getHeight());
		}
	}

	public void setBorderRadius(float borderRadius) {
		// The parameter is taken in dp. A redraw happens only when the pixel value changes.
		borderRadius = ScreenUtils.dipToPx(borderRadius);
		if (this.borderRadius != borderRadius) {
			this.borderRadius = borderRadius;
			invalidate();
		}
	}

	/**
	 * No redraw happens here, and innerRect is built from borderWidth in onSizeChanged, so a new
	 * width takes effect on the next size or type change.
	 */
	public void setBorder(float width, int color) {
		if(width==0){
			return;
		}
		borderWidth = (int) (width * getContext().getResources().getDisplayMetrics().density + 0.5f);
		borderColor = color;
	}

	/**
	 * Toggles like RoundImageView.setScale: 1.212 up and its inverse down, rounded, applied once
	 * per change of the flag. A width of 0 is retried on a later call.
	 */
	public void setScale(boolean scale) {
		if (this.scaled != scale) {
			this.scaled = scale;
			layoutApplied = false;
		}
		if (scaled) {
			scaleFactor = 1.212f;
		} else {
			scaleFactor = 1 / 1.212f;
		}
		if (!layoutApplied) {
			layoutApplied = true;
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			if (layoutParams == null) {
				setLayoutParams(new ViewGroup.LayoutParams((int) (getMeasuredWidth() * scaleFactor), (int) (getMeasuredWidth() * scaleFactor)));
			} else {
				if (layoutParams.width == 0) {
					layoutApplied = false;
				} else {
					layoutParams.width = Math.round(layoutParams.width * scaleFactor);
					layoutParams.height = Math.round(layoutParams.height * scaleFactor);
					requestLayout();
				}
			}
		}
	}

	public void setType(int type) {
		if (this.type != type) {
			this.type = type;
			// Any type other than 0, 1 or 2 is stored as 0. requestLayout lets onMeasure reapply the
			// square rule.
			if (this.type != 1 && this.type != 0 && this.type != 2) {
				this.type = 0;
			}
			// Rebuilds the rectangles at the current size right away instead of waiting for a size
			// change.
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
			requestLayout();
		}
	}

	private void drawImage(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (null == drawable) {
			return;
		}
		Bitmap b = toBitmap(drawable);
		// toBitmap returns null when allocation ran out of memory.
		if (null == b || b.isRecycled()) {
			return;
		}
		RectF src = new RectF();
		if (type == 1 || type == 2) {
			// The image is stretched into innerRect as a whole, without cropping.
			src.set(innerRect);
			canvas.saveLayer(innerRect, null, Canvas.MATRIX_SAVE_FLAG
					| Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
					| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
					| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			// Draws the opaque rounded mask that SRC_IN later keeps the image inside.
			canvas.drawRoundRect(innerRect, borderRadius, borderRadius,
					bitmapPaint);
			// Type 2 fills two corner squares so those corners stay square: the left pair when
			// ApiConfig.isGosingChannel() is true, the right pair otherwise.
			if(type == 2) {
				// Type 2 fills two corner squares of side borderRadius so those corners stay
				// square: the left pair when ApiConfig.isGosingChannel() is true, the right pair
				// otherwise.
				if (ApiConfig.isGosingChannel()) {
					canvas.drawRect(innerRect.left,innerRect.top,innerRect.left+borderRadius,innerRect.top+borderRadius,bitmapPaint);
					canvas.drawRect(innerRect.left,innerRect.bottom-borderRadius,innerRect.left+borderRadius,innerRect.bottom,bitmapPaint);
				} else {
					canvas.drawRect(innerRect.right-borderRadius,innerRect.top,innerRect.right,innerRect.top+borderRadius,bitmapPaint);
					canvas.drawRect(innerRect.right-borderRadius,innerRect.bottom-borderRadius,innerRect.right,innerRect.bottom,bitmapPaint);
				}
			}
		}
		// CIRCLE
		else {
			// The circle sits at (radius, radius), which is the centre of the square set by
			// onMeasure. With radius 40 and a frame, the circle radius is 33, so the image spans 7
			// to 73.
			src.set(radius - (hasFrame?radius*0.825f:radius), radius - (hasFrame?radius*0.825f:radius), radius + (hasFrame?radius*0.825f:radius), radius + (hasFrame?radius*0.825f:radius));
			canvas.saveLayer(src,null, Canvas.ALL_SAVE_FLAG);
			canvas.drawCircle(radius, radius, (hasFrame?radius*0.825f:radius), bitmapPaint);
		}

		bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(b, null, src, bitmapPaint);
		// bitmapPaint is shared with the masks and the frame, so the mode is cleared before the
		// next use.
		bitmapPaint.setXfermode(null);
		canvas.restore();
	}

	private Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		// Without an intrinsic size, the measured view size is used.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		if (width <= 0 || height <= 0) {
			width = getMeasuredWidth();
			height = getMeasuredHeight();
		}
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public void setFrame(boolean hasFrame, int noblerankCode){
		this.hasFrame = hasFrame;
		// Clearing drops the frame bitmap. hasFrame also controls the 0.825 shrink in drawImage.
		if(!hasFrame){
			bitmap = null;
			postInvalidate();
			return;
		}
		srcRect = new Rect();
		int resid = 0;
		switch (noblerankCode){
			case UserInfo.NOBLE_TYPE_EMPEROR:{
				resid = R.drawable.frame_huangdi;
				break;
			}

			case UserInfo.NOBLE_TYPE_DUKE:{
				resid = R.drawable.frame_gongjue;
				break;
			}

			case UserInfo.NOBLE_TYPE_MARQUIS:{
				resid = R.drawable.frame_houjue;
				break;
			}

			case UserInfo.NOBLE_TYPE_COUNT:{
				resid = R.drawable.frame_bojue;
				break;
			}

			case UserInfo.NOBLE_TYPE_VISCOUNT:{
				resid = R.drawable.frame_zijue;
				break;
			}

			case UserInfo.NOBLE_TYPE_BARON:{
				resid = R.drawable.frame_nanjue;
				break;
			}
		}

		// loadImageSync blocks the calling thread until the 76 by 76 dp frame is decoded.
		bitmap = ImageLoader.getInstance().loadImageSync(
				"drawable://"+resid  ,  new ImageSize(ScreenUtils.dipToPx(76),ScreenUtils.dipToPx(76)), HSingApplication.optionsStretched);

		postInvalidate();
	}
}
