/*
 * Stand-in for the MagicCamera GPU filter engine (renamed d.magicfilter.engine in the app): the
 * engine singleton, which exists once init has been given a context. d.i.a.a_2 answers the same
 * context.
 */
package d.magicfilter.engine;

import android.content.Context;

public final class MagicManager {

    private static MagicManager instance;

    private final Context context;

    private MagicManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        if (instance == null && context != null) {
            Context app = context.getApplicationContext();
            instance = new MagicManager(app != null ? app : context);
        }
    }

    /** Null until init. */
    public static synchronized MagicManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
