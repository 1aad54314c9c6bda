package com.quavovo.hsing.model;

/**
 * A store purchase on its way to the server check (the fields of the MY_TRANSACTION table): the
 * store's order id, product id, signed data and signature, the trade id and account the app put
 * in the purchase, whether the server completed it (-1 while not), and when it was handled.
 */
public class TransactionInfo {
    private String orderId;
    private String productId;
    private String singnatureData;
    private String signature;
    private int tradeId;
    private String account;
    private int completeStatus;
    private String purchaseTime;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSingnatureData() {
        return singnatureData;
    }

    public void setSingnatureData(String singnatureData) {
        this.singnatureData = singnatureData;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getTradeId() {
        return tradeId;
    }

    public void setTradeId(int tradeId) {
        this.tradeId = tradeId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setCompleteStatus(int completeStatus) {
        this.completeStatus = completeStatus;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }
}
