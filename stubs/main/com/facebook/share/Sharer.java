/*
 * Stand-in for the Facebook Share SDK: the outcome type share dialogs report.
 */
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
