/*
 * Stand-in for the TuSdk video-effects SDK: the timeline type the editor player interface names.
 */
package org.lasque.tusdk.core.media.codec.extend;

public class TuSdkMediaTimeline {
}
