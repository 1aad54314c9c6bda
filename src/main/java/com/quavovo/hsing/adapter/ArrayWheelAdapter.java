/*
 * Shows a fixed array of strings as page titles, in reverse order on one channel. The array must
 * be non-null, since its length is read at construction.
 */
package com.quavovo.hsing.adapter;

import com.quavovo.hsing.utils.ApiConfig;

public class ArrayWheelAdapter implements TabAdapter {

    private String[] values;
    /**
     * The items length
     */
    private int count;

    // Constructors

    public ArrayWheelAdapter(String[] items, int length) {
        values = items;
        count = values.length;
    }


    @Override
    public CharSequence getPageTitle(int index) {
        // items are returned in reverse order on this channel
        if (ApiConfig.isGosingChannel()) {
            // With 5 items, index 0 returns values[4] and index 4 returns values[0].
            return values[getCount() - 1 - index];
        } else {
            return values[index];
        }
    }

    @Override
    public int getCount() {
        return count;
    }

}
