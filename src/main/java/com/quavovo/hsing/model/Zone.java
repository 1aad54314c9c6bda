package com.quavovo.hsing.model;

import java.io.Serializable;

/**
 * A region a user can live in: a nation (mIsParent, with mChildrenCount cities) or a city of the
 * nation named mParentName. mIsCheck marks the one picked in a list.
 */
public class Zone implements Serializable {
    public int id;
    public String name;
    public boolean mIsParent;
    public int mChildrenCount;
    public String mParentName;
    public boolean mIsCheck;
}
