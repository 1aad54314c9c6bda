package com.quavovo.hsing.model;

/**
 * A text row of the K room lists: a header (type 0; desc, and a create button for roomType when
 * isShowCreate) or a blank-list note (type 1; desc).
 */
public class TipString {
    public int type;
    public String desc;
    public boolean isShowCreate;
    public int roomType;
}
