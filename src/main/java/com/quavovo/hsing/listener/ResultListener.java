package com.quavovo.hsing.listener;

/**
 * Marks a listener the app service (HSingService.registerListener) keeps while work is played;
 * the media service is one. It declares no callbacks of its own.
 */
public interface ResultListener {
}
