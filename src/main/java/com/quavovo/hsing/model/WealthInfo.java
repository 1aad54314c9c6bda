package com.quavovo.hsing.model;

/**
 * The current user's wealth level, parsed with Gson from wealth.getWealthInfo: the level (richLv,
 * level_name), the wealth value, the values where this level starts and ends, and what the next
 * level still needs.
 */
public class WealthInfo {
    public int richLv;
    public String level_name;
    public int wealthValue;
    public int low_exp;
    public int high_exp;
    public int need_exp;
}
