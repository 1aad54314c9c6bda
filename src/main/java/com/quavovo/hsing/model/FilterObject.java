/*
 * Pairs a video filter type with its display name, normal and pressed icons, and a numeric id that
 * the constructor derives from the type.
 */
package com.quavovo.hsing.model;

import android.graphics.drawable.BitmapDrawable;

import com.quavovo.hsing.utils.ResourceManager;

import app.mv.filter.FilterFactory;

public class FilterObject {
    public String fName;
    public FilterFactory.FilterType fType;
    public BitmapDrawable fDrawable;
    public BitmapDrawable fDrawable_press;
    private int fId = -1;

    public FilterObject(int id, FilterFactory.FilterType type, BitmapDrawable drawable, BitmapDrawable drawable_press) {
        // The id argument is a string resource for the display name, not the filter id.
        fName = ResourceManager.getInstance().getString(id);
        fType = type;
        // fId is already -1 from its field initializer here, so any FilterType constant not listed
        // in the switch yields -1.
        fId = setFilterId(fType);
        fDrawable = drawable;
        fDrawable_press = drawable_press;
    }

    /**
     * Assigns the field and also returns it. The mapping runs from 1 for FILTER_NONE up to 9 for
     * FILTER_Haze.
     */
    private int setFilterId(FilterFactory.FilterType fType) {
        switch (fType) {
            case FILTER_NONE://原滤镜
                fId = 1;
                break;
            case FILTER_Beauty://美白
                fId = 2;
                break;
            case FILTER_Contrast:
                fId = 3;
                break;
            case FILTER_Sepia://怀旧
                fId = 4;
                break;
            case FILTER_GrayScale://灰度
                fId = 5;
                break;
            case FILTER_MonoChrome://单色
                fId = 6;
                break;
            case FILTER_RGB:
                fId = 7;
                break;
            case FILTER_Sketch:
                fId = 8;
                break;
            case FILTER_Haze://毛玻璃
                fId = 9;
                break;
        }
        return fId;
    }

    public int getFilterId() {
        return fId;
    }

}
