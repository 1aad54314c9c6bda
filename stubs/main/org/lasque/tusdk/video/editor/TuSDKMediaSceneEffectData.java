/*
 * Stand-in for the TuSdk video-effects SDK: a scene effect, by effect code.
 */
package org.lasque.tusdk.video.editor;

public class TuSDKMediaSceneEffectData extends TuSDKMediaEffectData {

    private final String effectCode;

    public TuSDKMediaSceneEffectData(String effectCode) {
        this.effectCode = effectCode;
    }

    @Override
    public boolean isVaild() {
        return effectCode != null && effectCode.length() > 0;
    }
}
