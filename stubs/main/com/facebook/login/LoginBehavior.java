/*
 * Stand-in for the Facebook Login SDK: how a login may be carried out. The stand-in always uses its
 * own login screen.
 */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
