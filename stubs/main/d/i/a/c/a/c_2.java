/*
 * Stand-in for the MagicCamera GPU filter engine (obfuscated d.i.a.c.a.c_2 in the app): the beauty
 * (skin smoothing) filter.
 */
package d.i.a.c.a;

import d.i.a.c.b.c.d_2;

public class c_2 extends d_2 {
}
