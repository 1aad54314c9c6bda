/*
 * Stand-in for the MagicCamera GPU filter engine (obfuscated d.i.a.c.a.j0 in the app): the sepia
 * filter; a(float) sets its intensity.
 */
package d.i.a.c.a;

import d.i.a.c.b.c.d_2;

public class j0 extends d_2 {

    public void a(float intensity) {
    }
}
