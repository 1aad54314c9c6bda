/*
 * Stand-in for the TuSdk video-effects SDK: a particle effect, by effect code.
 */
package org.lasque.tusdk.video.editor;

public class TuSDKMediaParticleEffectData extends TuSDKMediaEffectData {

    private final String effectCode;

    public TuSDKMediaParticleEffectData(String effectCode) {
        this.effectCode = effectCode;
    }

    @Override
    public boolean isVaild() {
        return effectCode != null && effectCode.length() > 0;
    }
}
