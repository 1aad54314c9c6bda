package com.quavovo.hsing.views;

import android.widget.ImageView;

/**
 * Width and height come from sizeProvider on every query.
 */
public class RoomImageSizeTarget extends d.h.a.b.n.b_2
{
    private d.h.a.b.j.e_2 sizeProvider;

    public RoomImageSizeTarget(ImageView imageView, d.h.a.b.j.e_2 sizeProvider)
    {
        super(imageView);
        this.sizeProvider = sizeProvider;
    }

    @Override
    public int getHeight()
    {
        return sizeProvider.a();
    }

    @Override
    public int getWidth()
    {
        return sizeProvider.b();
    }
}
