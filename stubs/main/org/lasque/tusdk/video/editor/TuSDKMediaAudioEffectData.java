/*
 * Stand-in for the TuSdk video-effects SDK: background music, from a media file.
 */
package org.lasque.tusdk.video.editor;

import org.lasque.tusdk.core.struct.TuSdkMediaDataSource;

public class TuSDKMediaAudioEffectData extends TuSDKMediaEffectData {

    private final TuSdkMediaDataSource dataSource;

    public TuSDKMediaAudioEffectData(TuSdkMediaDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public boolean isVaild() {
        return dataSource != null && dataSource.isValid();
    }
}
