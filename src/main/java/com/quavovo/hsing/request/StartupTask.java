package com.quavovo.hsing.request;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.AppUtils;

/**
 * Runs when the first-run guide opens. It stores the app's version code, which StartActivity reads
 * as "not the first run": later launches go to sign-in instead of the guide.
 */
public class StartupTask implements Runnable {

	@Override
	public void run() {
		AppPrefs.getInstance().setVersion(AppUtils.getVersionCode(HSingApplication.getInstance()));
	}
}
