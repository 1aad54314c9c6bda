package com.quavovo.hsing.adapter;

/**
 * Titles for a tab strip such as SpaceTabLayout2: one tab per position.
 */
public interface TabAdapter {
    int getCount();

    CharSequence getPageTitle(int position);
}
