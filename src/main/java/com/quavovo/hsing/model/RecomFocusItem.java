package com.quavovo.hsing.model;

/**
 * A row of the recommended-users screen: a header (mType 0, 1 or 3, with mTitle) or a user
 * (mType 2 for a Facebook friend, 4 for a recommended singer).
 */
public class RecomFocusItem extends UserItem {
    public int mType;
    public String mTitle;
    /** whether the user is ticked to be followed */
    public boolean isFocus;
}
