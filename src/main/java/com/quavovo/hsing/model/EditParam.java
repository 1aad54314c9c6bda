/*
 * Bundles the settings for one text-editing screen (title, initial content, hint, line and byte
 * limits, space filtering) together with the save callback, as one Serializable object.
 */
package com.quavovo.hsing.model;

import com.quavovo.hsing.activity.EditActivity;

import java.io.Serializable;

public class EditParam implements Serializable {
    /**
     * 保存编辑时的事件类型
     */
    public int mEventId;
    /**
     * 标题
     */
    public String mTitle;

    /**
     * 内容
     */
    public String mContent;

    /**
     * 是否自动去除空格
     */
    public boolean mFilterSpace;

    /**
     * 提示文字
     */
    public String mHint;

    /**
     * 最小行数
     */
    public int mMinLines;
    /**
     * 最小字节数
     */
    public double mMinByteLength;
    /**
     * 最大字节数
     */
    public double mMaxByteLength;

    /**
     * 保存事件监听
     */
    public EditActivity.SaveCallback mOnSaveListener;

    /**
     * A fixed serialVersionUID keeps the serialized form's version stable instead of relying on a
     * computed one.
     */
    private static final long serialVersionUID = 6596244734295569947L;
}
