/*
 * Stand-in for the MagicCamera GPU filter engine (obfuscated d.i.a.c.a.i in the app): the contrast
 * filter; a(float) sets the contrast (1 leaves the image as it is).
 */
package d.i.a.c.a;

import d.i.a.c.b.c.d_2;

public class i extends d_2 {

    public i(float contrast) {
    }

    public void a(float contrast) {
    }
}
