package com.quavovo.hsing.model;

/**
 * A tab of a segmented title bar: its text and the view id it is known by.
 */
public class TitleLayoutModel {
    public String mTitleText;
    public int mTitleTabId;

    public TitleLayoutModel(String titleText, int titleTabId) {
        this.mTitleText = titleText;
        this.mTitleTabId = titleTabId;
    }
}
