/*
 * Stand-in for the MagicCamera GPU filter engine's base image filter (obfuscated d.i.a.c.b.c.d_2
 * in the app; GPUImage-style, draws the image unchanged). Filters hold their parameters by name;
 * nothing is drawn by the stand-in.
 */
package d.i.a.c.b.c;

import java.util.HashMap;
import java.util.Map;

public class d_2 {

    private final Map<String, Object> parameters = new HashMap<>();

    protected void setParameter(String name, Object value) {
        synchronized (parameters) {
            parameters.put(name, value);
        }
    }

    /** The value of a parameter, or null when it was never set. */
    public Object getParameter(String name) {
        synchronized (parameters) {
            return parameters.get(name);
        }
    }
}
