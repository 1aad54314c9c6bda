package com.quavovo.hsing.listener;

import com.quavovo.hsing.model.Clothes;

import java.util.HashSet;

/**
 * Told when the clothes an avatar wears change.
 */
public interface ClothesListener {
    /**
     * @param clothes every piece worn now
     */
    void onClothesChanged(HashSet<Clothes> clothes);
}
