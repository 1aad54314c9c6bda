/*
 * Empty interface whose instances are passed to the native AgoraImpl.setCallBack.
 */
package com.quavovo.hsing.agora;

public interface SoundCallback {
}
