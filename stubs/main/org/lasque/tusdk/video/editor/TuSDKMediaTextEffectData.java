/*
 * Stand-in for the TuSdk video-effects SDK: a text (subtitle) effect.
 */
package org.lasque.tusdk.video.editor;

public class TuSDKMediaTextEffectData extends TuSDKMediaEffectData {

    private final String text;

    public TuSDKMediaTextEffectData(String text) {
        this.text = text;
    }

    @Override
    public boolean isVaild() {
        return text != null && text.length() > 0;
    }
}
