/*
 * Stand-in for the Facebook Login SDK: who may see what the app posts.
 */
package com.facebook.login;

public enum DefaultAudience {
    FRIENDS
}
