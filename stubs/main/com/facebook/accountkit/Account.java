/*
 * Stand-in for the Facebook Account Kit SDK: the account of the last phone login.
 */
package com.facebook.accountkit;

public final class Account {

    private final PhoneNumber phoneNumber;

    public Account(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }
}
