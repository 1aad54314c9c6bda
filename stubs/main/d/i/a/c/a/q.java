/*
 * Stand-in for the MagicCamera GPU filter engine (obfuscated d.i.a.c.a.q in the app): the
 * grayscale filter.
 */
package d.i.a.c.a;

import d.i.a.c.b.c.d_2;

public class q extends d_2 {
}
