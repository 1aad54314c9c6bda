package com.quavovo.hsing.views;

import android.widget.ImageView;

/**
 * Width and height come from sizeProvider on every query.
 */
public class RoomImageSizeTarget extends com.nostra13.universalimageloader.core.imageaware.ImageViewAware
{
    private com.nostra13.universalimageloader.core.assist.ImageSize sizeProvider;

    public RoomImageSizeTarget(ImageView imageView, com.nostra13.universalimageloader.core.assist.ImageSize sizeProvider)
    {
        super(imageView);
        this.sizeProvider = sizeProvider;
    }

    @Override
    public int getHeight()
    {
        return sizeProvider.getWidth();
    }

    @Override
    public int getWidth()
    {
        return sizeProvider.getHeight();
    }
}
