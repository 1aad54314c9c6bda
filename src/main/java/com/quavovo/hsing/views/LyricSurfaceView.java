/*
 * Transparent SurfaceView that owns a LyricView2 drawer, keeps it sized and clipped to the view,
 * and exposes it through getDrawer. It starts INVISIBLE and registers itself for surface
 * callbacks, which do nothing.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

public class LyricSurfaceView extends SurfaceView  implements SurfaceHolder.Callback{
	private LyricView2 drawer = null;
	private SurfaceHolder holder = null;
	
	public LyricSurfaceView(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}
	
	public LyricView2 getDrawer(){
		return drawer;
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (drawer != null) {
            // A font size of 0 means the drawer has not been sized yet. Only in that case are the
            // measured dimensions passed on and the medium font chosen.
            if (drawer.getFontSize() == 0) {
                drawer.setViewWidth(MeasureSpec.getSize(widthMeasureSpec));
                drawer.setViewHeight(MeasureSpec.getSize(heightMeasureSpec));
                drawer.setFontSizeMedium();
            }
        }
    }

	public void init(Context context){
		this.setVisibility(View.INVISIBLE);
		drawer = new LyricView2(context);
		holder = getHolder();
		holder.addCallback(this);
		// A transparent pixel format lets whatever lies behind the surface show through where
		// nothing is drawn.
		holder.setFormat(PixelFormat.TRANSPARENT);
		// Resets the drawer's clip rectangle to the full view size after every layout pass; this
		// listener is never removed.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(drawer != null){
					drawer.setClipRect(new Rect(0, 0, getWidth(), getHeight()));	
				}
			}
		});
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
	
}
