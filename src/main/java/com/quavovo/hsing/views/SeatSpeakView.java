/*
 * Shows a pulsing effect: two copies of one drawable are drawn into concentric rectangles that a
 * worker thread grows and fades every 40 ms. Each copy snaps back to the base rectangle once it
 * touches an edge of the view. The geometry is computed on the first draw from the measured size
 * and the diameter given to setInfo, and the bitmap is loaded synchronously in onDraw whenever the
 * image id changes. start and stop toggle the idle flag; each start replaces the worker, and an
 * older thread exits once it sees it is no longer the worker.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ScreenUtils;

public class SeatSpeakView extends View implements Runnable
{
	private int imageWidth;
	private int imageHeight;
	private int width;
	private int height;
	
	private int imageId;

	private int lastWidth = 0;
	private int lastHeight = 0;

	private RectF[] rects;

	private Paint paint;
	private int[] alphas;

	private float baseLeft;
	private float baseRight;
	private float baseTop;
	private float baseBottom;

	private float rectStep;
	private int inset;
	
	private float alphaStep;

	private volatile boolean idle = true;

	private volatile Thread worker;

	private Bitmap bitmap;

	private int lastImageId = 0;

	public SeatSpeakView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		paint = new Paint();
		paint.setAntiAlias(true);

		rects = new RectF[2];
		alphas = new int[2];
	}
	
	private void resetRects()
	{
		for (int i = 0; i < 2; i++)
		{
			if (rects[i] != null)
			{
				rects[i].set(baseLeft + inset * i, baseTop + inset * i,
						baseRight - inset * i,	baseBottom - inset * i);
			}
			
			// The inner copy starts at 0xff + 0x7f = 382, so at 7 per tick its value stays above
			// 255 for about 18 ticks.
			alphas[i] = 0xff + 0x7f * i;
		}
	}
	
	public void start()
	{
		if (idle)
		{
			idle = false;
			worker = new Thread(this);
			worker.start();
		}
	}

	public void stop()
	{
		idle = true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (lastWidth == 0 || lastHeight == 0)
		{
			int realWidth = getMeasuredWidth();
			int realHeight = getMeasuredHeight();

			// Example: a view 100 px wide with a 60 px diameter gives baseLeft 20, rectStep 0.5 px
			// per tick and inset 10, so the inner copy starts 10 px inside.
			rectStep = (float) (realWidth - width) / 2 / 40;
			alphaStep = 255F / 40;

			baseLeft = (float) (realWidth - width) / 2;
			baseRight = baseLeft + width;
			baseTop = (float) (realHeight - height) / 2;
			baseBottom = baseTop + height;

			inset = (int) baseLeft / 2;
			for (int i = 0; i < 2; i++)
			{
				rects[i] = new RectF(baseLeft + inset * i, baseTop + inset * i,
						baseRight - inset * i,	baseBottom - inset * i);
				alphas[i] = 0xff + 0x7f * i;
			}

			lastWidth = realWidth;
			lastHeight = realHeight;
		}

		// Reloads on the first draw, after recycling, or after setImage changed the id; drawing is
		// skipped if the load fails.
		if (bitmap == null || bitmap.isRecycled() || imageId != lastImageId)
		{
			bitmap = ImageLoader.getInstance().loadImageSync("drawable://" + imageId, new ImageSize(imageWidth, imageHeight), HSingApplication.optionsStretched);
			lastImageId = imageId;
			if (bitmap == null || bitmap.isRecycled())
			{
				return;
			}
		}

		for (int i = 0; i < 2; i++)
		{
			paint.setAlpha(alphas[i] > 0 ? alphas[i] : 0);
			canvas.drawBitmap(bitmap, null, rects[i], paint);
		}
	}

	@Override
	public void run()
	{
		// The worker check lets a thread from an earlier start exit once a newer one has been
		// created.
		while (!idle && worker == Thread.currentThread())
		{
			if (lastWidth != 0 && lastHeight != 0)
			{
				for (int i = 0; i < 2; i++)
				{
					rects[i].left -= rectStep;
					rects[i].top -= rectStep;
					rects[i].right += rectStep;
					rects[i].bottom += rectStep;

					// Subtracting a float from an int truncates, so 255 falls by 7 per tick (248,
					// 241, ...) while positive; onDraw clamps negative values to 0.
					alphas[i] -= alphaStep;

					if (rects[i].left <= 0 || rects[i].top <= 0 || rects[i].right >= lastWidth || rects[i].bottom >= lastHeight)
					{
						rects[i].set(baseLeft, baseTop, baseRight, baseBottom);
						alphas[i] = 0xff;
					}
				}

				postInvalidate();
			}

			try
			{
				Thread.sleep(40);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		// Only the current worker resets the geometry, so an outgoing thread does not undo a newer
		// thread's state.
		if (worker == Thread.currentThread())
		{
			resetRects();
		}
	}

	public void setInfo(float diameterDp)
	{
		width = height = ScreenUtils.dipToPx(diameterDp);
	}

	public void setImage(int resId, int width_, int height_)
	{
		imageWidth = width_;
		imageHeight = height_;

		imageId = resId;
	}
}
