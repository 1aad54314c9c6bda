package com.quavovo.hsing.utils;

/**
 * Paces the K room row of the recommend page: each resume asks for the room list again, unless
 * the request of an earlier resume is still unanswered. reset() is called when the answer comes,
 * whether it succeeded or not, and when the page is built anew.
 */
public class AppExecutor {

	private static boolean kroomRequestPending;
	private static boolean refreshKroom;

	public static void reset() {
		kroomRequestPending = false;
	}

	/**
	 * Decides for this resume; shouldRefreshKroom gives the answer.
	 */
	public static void markResume() {
		refreshKroom = !kroomRequestPending;
		kroomRequestPending = true;
	}

	public static boolean shouldRefreshKroom() {
		return refreshKroom;
	}
}
