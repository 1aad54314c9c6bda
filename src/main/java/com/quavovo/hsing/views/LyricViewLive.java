/*
 * LyricView variant that renders into a hardware layer and uses the drawer's small font instead of
 * the medium one.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class LyricViewLive extends LyricView 
{

	public LyricViewLive(Context context) {
		super(context);
	}

    public LyricViewLive(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context)
    {
        super.init(context);
        // init runs from the parent constructors, so the hardware layer is set as soon as the view
        // is built.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
	
    @Override
    protected boolean layoutLyrics()
    {
        if (drawer != null) {
            drawer.setClipRect(new Rect(0, 0, getWidth(), getHeight()));
            drawer.setViewWidth(getWidth());
            drawer.setViewHeight(getHeight());
            // Unlike the parent version, this sets the font on every layout pass, replacing the
            // medium size chosen in init.
            drawer.setFontSizeSmall();
            return true;
        }

        return false;

    }

}
