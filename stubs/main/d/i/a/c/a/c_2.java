/*
 * Stand-in for the MagicCamera GPU filter engine (obfuscated d.i.a.c.a.c_2 in the app): the beauty
 * (skin smoothing) filter, a GPUImage filter.
 */
package d.i.a.c.a;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class c_2 extends GPUImageFilter {
}
