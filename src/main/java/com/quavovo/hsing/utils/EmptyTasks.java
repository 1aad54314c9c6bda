/*
 * Holds a static no-op method that takes and returns nothing.
 */
package com.quavovo.hsing.utils;

public class EmptyTasks {

	public static void doNothing() {
	}
}
