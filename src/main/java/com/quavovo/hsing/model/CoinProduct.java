package com.quavovo.hsing.model;

import java.io.Serializable;

/**
 * A coin pack on sale: store product id, number of coins, and the title and price the store
 * shows.
 */
public class CoinProduct implements Serializable {
    public String mProductId;
    public int mCount;
    public String mProductName;
    public String mProductPrice;
}
