/*
 * Wraps an ImageView for Universal Image Loader but reports the width and height of a given
 * ImageSize instead of the view's own, so the loader sizes images by that ImageSize.
 */
package com.quavovo.hsing.views;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class RoomImageSizeTarget extends ImageViewAware
{
    private ImageSize sizeProvider;

    public RoomImageSizeTarget(ImageView imageView, ImageSize sizeProvider)
    {
        super(imageView);
        this.sizeProvider = sizeProvider;
    }

    @Override
    public int getHeight()
    {
        return sizeProvider.getHeight();
    }

    @Override
    public int getWidth()
    {
        return sizeProvider.getWidth();
    }
}
