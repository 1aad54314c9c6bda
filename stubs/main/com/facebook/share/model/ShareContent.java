/*
 * Stand-in for the Facebook Share SDK: base of everything a share dialog can show.
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
