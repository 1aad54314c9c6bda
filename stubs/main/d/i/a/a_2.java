/*
 * Stand-in for the MagicCamera GPU filter engine's parameters (obfuscated d.i.a.a_2 in the app):
 * a() answers the context the engine was started with (MagicManager.init), or null before that;
 * the beauty filter needs it.
 */
package d.i.a;

import android.content.Context;

import d.magicfilter.engine.MagicManager;

public final class a_2 {

    private a_2() {
    }

    public static Context a() {
        MagicManager manager = MagicManager.getInstance();
        return manager == null ? null : manager.getContext();
    }
}
