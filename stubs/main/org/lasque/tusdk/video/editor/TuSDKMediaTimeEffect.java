/*
 * Stand-in for the TuSdk video-effects SDK: the time effect type (slow motion, reverse, ...) the
 * editor player interface names.
 */
package org.lasque.tusdk.video.editor;

public abstract class TuSDKMediaTimeEffect {
}
