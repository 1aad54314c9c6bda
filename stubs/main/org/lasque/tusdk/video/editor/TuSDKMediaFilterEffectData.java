/*
 * Stand-in for the TuSdk video-effects SDK: a filter effect, by filter code.
 */
package org.lasque.tusdk.video.editor;

public class TuSDKMediaFilterEffectData extends TuSDKMediaEffectData {

    private final String effectCode;

    public TuSDKMediaFilterEffectData(String effectCode) {
        this.effectCode = effectCode;
    }

    @Override
    public boolean isVaild() {
        return effectCode != null && effectCode.length() > 0;
    }
}
