/*
 * Stand-in for the TuSdk video-effects SDK: the TuSdkSurfaceDraw type the editor player interface names.
 */
package org.lasque.tusdk.core.api.extend;

public interface TuSdkSurfaceDraw {
}
