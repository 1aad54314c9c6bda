package com.quavovo.hsing.utils;

/**
 * Maps a singer level to the index of its level icon ("song_friends_o" + index).
 */
public class PageMath {

    /**
     * Levels are shown one icon per level; levels below 1 have no icon (index 0).
     */
    public static int pageCount(int level) {
        return level < 1 ? 0 : level;
    }

    public static int levelToIconIndex(int level) {
        return pageCount(level);
    }
}
