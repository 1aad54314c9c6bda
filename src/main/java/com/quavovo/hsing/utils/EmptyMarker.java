/*
 * Declares an interface with no members, usable only as a type.
 */
package com.quavovo.hsing.utils;

public interface EmptyMarker {
}
