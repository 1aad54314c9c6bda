package com.quavovo.hsing.listener;

import com.quavovo.hsing.model.Clothes;

/**
 * Told when a piece of avatar clothes is picked or dropped.
 */
public interface AvatarClothesListener {
    /**
     * @param clothes  the piece
     * @param selected true when picked, false when dropped
     * @param byClick  true when the change comes from the clothes attribute list
     */
    void onClothesSelected(Clothes clothes, boolean selected, boolean byClick);
}
