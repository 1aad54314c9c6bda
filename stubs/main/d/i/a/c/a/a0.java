/*
 * Stand-in for the MagicCamera GPU filter engine (obfuscated d.i.a.c.a.a0 in the app): the
 * monochrome filter, which tints the image with one colour; a(float) sets its intensity.
 */
package d.i.a.c.a;

import d.i.a.c.b.c.d_2;

public class a0 extends d_2 {

    public a0(float intensity, float[] color) {
    }

    public void a(float intensity) {
    }
}
