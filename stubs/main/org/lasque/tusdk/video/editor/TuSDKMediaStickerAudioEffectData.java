/*
 * Stand-in for the TuSdk video-effects SDK: a sticker together with its music.
 */
package org.lasque.tusdk.video.editor;

public class TuSDKMediaStickerAudioEffectData extends TuSDKMediaEffectData {

    private final TuSDKMediaAudioEffectData audioEffectData;
    private final TuSDKMediaStickerEffectData stickerEffectData;

    public TuSDKMediaStickerAudioEffectData(TuSDKMediaAudioEffectData audioEffectData,
                                            TuSDKMediaStickerEffectData stickerEffectData) {
        this.audioEffectData = audioEffectData;
        this.stickerEffectData = stickerEffectData;
    }

    public TuSDKMediaAudioEffectData getMediaAudioEffectData() {
        return audioEffectData;
    }

    public TuSDKMediaStickerEffectData getMediaStickerEffectData() {
        return stickerEffectData;
    }

    @Override
    public boolean isVaild() {
        return audioEffectData != null && audioEffectData.isVaild()
                && stickerEffectData != null && stickerEffectData.isVaild();
    }
}
