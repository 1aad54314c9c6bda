/*
 * Stand-in for the MagicCamera GPU filter engine (obfuscated d.i.a.c.a.r in the app): the haze
 * filter; a(float) sets its distance and b(float) its slope.
 */
package d.i.a.c.a;

import d.i.a.c.b.c.d_2;

public class r extends d_2 {

    public void a(float distance) {
    }

    public void b(float slope) {
    }
}
