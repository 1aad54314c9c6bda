/*
 * Stand-in for the MagicCamera GPU filter engine (obfuscated d.i.a.c.a.l0 in the app): the sketch
 * filter.
 */
package d.i.a.c.a;

import d.i.a.c.b.c.d_2;

public class l0 extends d_2 {
}
