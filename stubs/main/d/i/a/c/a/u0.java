/*
 * Stand-in for the MagicCamera GPU filter engine (obfuscated d.i.a.c.a.u0 in the app): the
 * vignette filter, which darkens the edges; b(float) sets where the darkening starts.
 */
package d.i.a.c.a;

import d.i.a.c.b.c.d_2;

public class u0 extends d_2 {

    public void b(float vignetteStart) {
    }
}
