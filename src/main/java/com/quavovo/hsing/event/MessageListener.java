/*
 * Listener receiving either an IMMessage object or a bare integer code.
 */
package com.quavovo.hsing.event;

import com.quavovo.hsing.model.IMMessage;

public interface MessageListener {
	public void onIMMessage(IMMessage message);
	public void onIMCode(int code);
}
