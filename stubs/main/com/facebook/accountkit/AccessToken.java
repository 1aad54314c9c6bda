/*
 * Stand-in for the Facebook Account Kit SDK: the token of a phone login. The stand-in login screen
 * generates it on the device.
 */
package com.facebook.accountkit;

public final class AccessToken {

    private final String accountId;
    private final String token;

    public AccessToken(String accountId, String token) {
        this.accountId = accountId;
        this.token = token;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getToken() {
        return token;
    }
}
