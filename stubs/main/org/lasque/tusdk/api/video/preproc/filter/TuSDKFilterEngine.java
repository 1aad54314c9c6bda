/*
 * Stand-in for the TuSdk video-effects SDK: the live filter engine; the app uses only its
 * delegate type.
 */
package org.lasque.tusdk.api.video.preproc.filter;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

import org.lasque.tusdk.core.seles.tusdk.FilterWrap;
import org.lasque.tusdk.core.struct.TuSdkSize;

public class TuSDKFilterEngine {

    public interface TuSDKFilterEngineDelegate {
        void onFilterChanged(FilterWrap filterWrap);

        void onPictureDataCompleted(IntBuffer data, TuSdkSize size);

        void onPreviewScreenShot(Bitmap bitmap);
    }
}
