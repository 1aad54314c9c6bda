package com.quavovo.hsing.model;

/**
 * A ranking teaser of the K room home: the ranking name, its kind ("charm", "popular", "gift" or
 * "") and tab, and the pictures and VIP marks of its first three.
 */
public class KTVCharmItem {
    public String charmName;
    public String type;
    public int sub_type;
    public String firstImgUrl;
    public boolean firstIsVip;
    public int firstVipLevel;
    public String secondImgUrl;
    public boolean secondIsVip;
    public int secondVipLevel;
    public String thirdImgUrl;
    public boolean thirdIsVip;
    public int thirdVipLevel;
}
