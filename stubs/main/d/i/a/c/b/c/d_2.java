/*
 * Stand-in for the MagicCamera GPU filter engine's base image filter (obfuscated d.i.a.c.b.c.d_2
 * in the app; GPUImage-style, draws the image unchanged). Nothing is drawn by the stand-in, so
 * filters keep no parameters.
 */
package d.i.a.c.b.c;

public class d_2 {
}
