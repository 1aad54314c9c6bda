package com.quavovo.hsing;

import com.cwj.hsing.R;

import org.robolectric.RuntimeEnvironment;

import standin.Backend;

/** Starts the stand-ins of the app's servers (stubs/test) where the app's settings point. */
public final class StandIns {
	private StandIns() {}

	/** Starts the backend with a fresh seed state; the protocol stand-in shares it. */
	public static void start() {
		Backend.start(RuntimeEnvironment.getApplication().getString(R.string.real_domain));
		Backend.reset();
	}
}
