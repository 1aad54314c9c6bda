/*
 * Stand-in for the MagicCamera GPU filter engine (obfuscated d.i.a.c.a.f0 in the app): the RGB
 * filter, which scales each colour channel; c, b and a set red, green and blue.
 */
package d.i.a.c.a;

import d.i.a.c.b.c.d_2;

public class f0 extends d_2 {

    public void c(float red) {
    }

    public void b(float green) {
    }

    public void a(float blue) {
    }
}
