/*
 * Stand-in for the TuSdk video-effects SDK: a sticker effect, by sticker id.
 */
package org.lasque.tusdk.video.editor;

public class TuSDKMediaStickerEffectData extends TuSDKMediaEffectData {

    private final String stickerId;

    public TuSDKMediaStickerEffectData(String stickerId) {
        this.stickerId = stickerId;
    }

    @Override
    public boolean isVaild() {
        return stickerId != null && stickerId.length() > 0;
    }
}
