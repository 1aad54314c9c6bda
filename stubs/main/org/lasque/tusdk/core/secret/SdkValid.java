/*
 * Stand-in for the TuSdk video-effects SDK: its licence check. The licence server is not
 * reachable from this build and no key is ever validated, so every feature is refused.
 */
package org.lasque.tusdk.core.secret;

public final class SdkValid {

    public static final SdkValid shared = new SdkValid();

    private SdkValid() {
    }

    public boolean videoEditorFilterEnabled() {
        return false;
    }

    public boolean videoEditorEffectsfilterEnabled() {
        return false;
    }

    public boolean videoEditorMusicEnabled() {
        return false;
    }

    public boolean videoEditorParticleEffectsFilterEnabled() {
        return false;
    }

    public boolean videoEditorStickerEnabled() {
        return false;
    }
}
