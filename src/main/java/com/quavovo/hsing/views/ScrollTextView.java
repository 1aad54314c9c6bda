/*
 * Draws its own text and, when that text is wider than a screen-derived maximum, slides it left on
 * a background thread until its end reaches the right edge. The thread starts at inflate, shares
 * scroll state with setScrollText under a lock, and asks for redraws. onDraw shortens the tick to
 * 20 ms once a new scroll begins, and stopScrolling ends the loop.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

public class ScrollTextView extends AppCompatTextView implements Runnable
{
	private boolean stopped;
	private boolean scrolling;
	private boolean scrollDone;
	private boolean pauseBeforeScroll;
	
	private long delayMs = 1000L;
	
	private int scrollX;
	private int scrollStep = ScreenUtils.dipToPx(1);
	
	private int maxWidth;
	
	private CharSequence text;
	private Rect textBounds = new Rect();
	
	private Object lock = new Object();

	public ScrollTextView(Context context)
	{
		super(context);
	}

	public void stopScrolling()
	{
		stopped = true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// scrollDone is true just after setScrollText, so the first draw of a new scroll switches
		// the thread to 20 ms ticks; reaching the end sets the tick back to 1 s.
		if (scrolling && scrollDone)
		{
			scrollDone = false;
			delayMs = 20;
		}
		
		Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
		// Centres the baseline: with height 40, descent 5 and a top-to-bottom span of 30, y = 20 -
		// 5 + 15 = 30.
		float y = getMeasuredHeight() / 2 - fontMetrics.descent + ((fontMetrics.bottom - fontMetrics.top) / 2);
		
		canvas.drawText(text.toString(), scrollX, y, getPaint());
	}

	public ScrollTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		maxWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dipToPx(118.67F);
		setMaxWidth(maxWidth);
		getPaint().setColor(getResources().getColor(R.color.pure_white));
		stopped = false;
		scrolling = false;
		
		new Thread(this).start();
	}

	@Override
	public void run()
	{
		while (!stopped)
		{
			try
			{
				synchronized (lock)
				{
					if (scrolling)
					{
						if (pauseBeforeScroll)
						{
							// This wait releases the lock, so setScrollText does not block; the state is rechecked after it.
							pauseBeforeScroll = false;
							lock.wait(600);
							continue;
						}

						scrollX -= scrollStep;
						// Stops once the text's right end is 2 px inside the view; for example,
						// 300 px of text in a 200 px view clamps scrollX to 200 - 300 - 2 = -102.
						if (textBounds.width() + scrollX <= getMeasuredWidth() - 2)
						{
							scrollX = getMeasuredWidth() - textBounds.width() - 2;
							scrolling = false;
							scrollDone = true;
							delayMs = 1000L;
						}
						
						postInvalidate();
					}
				}
				
				Thread.sleep(delayMs);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void setScrollText(CharSequence text)
	{
		synchronized (lock)
		{
			this.text = text;
			getPaint().getTextBounds(this.text.toString(), 0, this.text.length(), textBounds);
			
			scrollX = 0;
			scrollDone = true;
			pauseBeforeScroll = true;
			
			// Only text wider than maxWidth scrolls; shorter text stays at x 0.
			scrolling = textBounds.width() > maxWidth;
		}

		super.setText(text);
	}
}
