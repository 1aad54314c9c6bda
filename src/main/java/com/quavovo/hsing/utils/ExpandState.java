/*
 * Two states an expandable element can be in: expanded or collapsed.
 */
package com.quavovo.hsing.utils;

public enum ExpandState {
  EXPANDED,
  COLLAPSED
}
