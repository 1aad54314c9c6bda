/*
 * Stand-in for the TuSdk video-effects SDK: the TuSdkEditorEffector type the editor player interface names.
 */
package org.lasque.tusdk.core.seles.sources;

public interface TuSdkEditorEffector {
}
