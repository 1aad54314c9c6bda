package com.quavovo.hsing.listener;

/**
 * Told when the singer changes the sound in the K room effect panel.
 */
public interface EffectListener {
    void onReset();

    void onPitchChanged(int pitch);

    /** voice volume, 0 to 1 */
    void onVocalVolumeChanged(float volume);

    /** accompaniment volume, 0 to 1 */
    void onMusicVolumeChanged(float volume);
}
