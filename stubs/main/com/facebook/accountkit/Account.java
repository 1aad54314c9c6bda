/*
 * Stand-in for the Facebook Account Kit SDK: the account of the last phone login.
 */
package com.facebook.accountkit;

public final class Account {

    private final String id;
    private final PhoneNumber phoneNumber;

    public Account(String id, PhoneNumber phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return id;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }
}
