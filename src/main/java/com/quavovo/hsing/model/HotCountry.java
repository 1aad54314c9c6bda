package com.quavovo.hsing.model;

/**
 * A country of the hot K-room countries list: its code, its data, and whether it is marked hot or
 * is the user's own country.
 */
public class HotCountry {
    public int mCode;
    public Country mCountry;
    private boolean hot;
    private boolean myCountry;

    public boolean isHot() {
        return hot;
    }

    public void setHot(boolean hot) {
        this.hot = hot;
    }

    public boolean isMyCountry() {
        return myCountry;
    }

    public void setMyCountry(boolean myCountry) {
        this.myCountry = myCountry;
    }
}
