/*
 * Stand-in for the Facebook Account Kit SDK: how the user logs in.
 */
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
