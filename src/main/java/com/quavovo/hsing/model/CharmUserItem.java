package com.quavovo.hsing.model;

/**
 * A user of a charm kind of ranking with the value it is ranked by. Subclasses name the value.
 */
public abstract class CharmUserItem extends UserItem {
    public int mValue;

    /**
     * The label shown with mValue.
     */
    public abstract String getItemValueText();
}
