package com.quavovo.hsing.model;

/**
 * A tab of the clan song rankings: type 1 weekly, 2 monthly, 3 newest, with its title.
 */
public class ClanRankItem {
    public int type;
    public String name;
}
