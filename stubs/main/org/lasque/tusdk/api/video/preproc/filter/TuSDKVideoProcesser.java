/*
 * Stand-in for the TuSdk video-effects SDK: runs camera frames through the current filter. The
 * licence check refuses filters, so switchFilter only logs the refusal and frames pass through
 * unchanged.
 */
package org.lasque.tusdk.api.video.preproc.filter;

import org.lasque.tusdk.core.secret.SdkValid;
import org.lasque.tusdk.core.utils.TLog;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs;

public class TuSDKVideoProcesser {

    public void onSurfaceCreated() {
    }

    public void onSurfaceChanged(int width, int height) {
    }

    public void setCameraFacing(CameraConfigs.CameraFacing facing) {
    }

    public void switchFilter(String code) {
        if (!SdkValid.shared.videoEditorFilterEnabled()) {
            TLog.e("You are not allowed to use filter " + code + ", the licence was refused");
        }
    }

    /** Returns the texture to draw: the input texture, since no filter is applied. */
    public int processFrame(int textureId, int width, int height) {
        return textureId;
    }
}
