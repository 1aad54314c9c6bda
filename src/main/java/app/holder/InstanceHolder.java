package app.holder;

/**
 * Process-wide slot for one shared instance. MvRecordActivity empties it when its screen is
 * destroyed.
 */
public class InstanceHolder
{
    private static Object instance = null;

    public static synchronized void set(Object value)
    {
        instance = value;
    }
}
