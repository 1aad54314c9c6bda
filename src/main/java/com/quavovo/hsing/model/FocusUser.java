package com.quavovo.hsing.model;

/**
 * A row of a follow or fans list.
 */
public class FocusUser extends UserItem {
    /** the current user follows this user */
    public boolean isFocus;
    /** both follow each other */
    public boolean isEachFocus;
}
