package app.mv.filter;

import d.i.a.c.a.a0;
import d.i.a.c.a.c_2;
import d.i.a.c.a.f0;
import d.i.a.c.a.i;
import d.i.a.c.a.j0;
import d.i.a.c.a.l0;
import d.i.a.c.a.q;
import d.i.a.c.a.r;
import d.i.a.c.a.u0;
import d.i.a.c.b.c.d_2;

/**
 * Builds the filter for each FilterType with fixed strengths.
 */
public class FilterFactory {
    public enum FilterType {
        FILTER_NONE(0),
        FILTER_Beauty(1),
        FILTER_Contrast(2),
        FILTER_Sepia(3),
        FILTER_GrayScale(4),
        FILTER_MonoChrome(5),
        FILTER_RGB(6),
        FILTER_Sketch(7),
        FILTER_Vignette(8),
        FILTER_Haze(9);

        FilterType(int nativeIntValue) {
        }
    }

    /**
     * Returns null for FILTER_Beauty when d.i.a.a_2.a() returns null, so callers must handle null.
     * Every other value gets a new filter. A null type throws NullPointerException at the switch.
     */
    public static d_2 create(FilterType analysisType)
    {
        d_2 filter = null;

        switch (analysisType) {
            case FILTER_NONE: {
                filter = new d_2();
                break;
            }
            case FILTER_Beauty : {//美颜
                if (d.i.a.a_2.a() != null) {
                    filter = new c_2();
                } else {
                    filter = null;
                }
            }
            break;
            case FILTER_Contrast: {//对比度
                i contrastFilter = new i(2.0f);
                // 60% of 0..2 is 1.2.
                contrastFilter.a(scaleToRange(60, 0.0f, 2.0f));
                filter = contrastFilter;
            }
            break;
            case FILTER_Sepia: {//怀旧滤镜
                j0 sepiaFilter = new j0();
                // 60% of 0..2 is 1.2.
                sepiaFilter.a(scaleToRange(60, 0.0f, 2.0f));
                filter = sepiaFilter;
            }
            break;
            case FILTER_GrayScale: {//灰度滤镜
                filter = new q();
            }
            break;
            case FILTER_MonoChrome: {//单色的
                a0 monoChromeFilter = new a0((float) (1.00000), new float[] {0.6f, 0.45f, 0.3f, 1.0f});
                // 70% of 0..1 is 0.7.
                monoChromeFilter.a(scaleToRange(70, 0.0f, 1.0f));
                filter = monoChromeFilter;
            }
            break;
            case FILTER_RGB: {//梦幻的
                f0 rgbFilter = new f0();
                // 40% of 0..1 is 0.4.
                rgbFilter.c(scaleToRange(40, 0.0f, 1.0f));
                rgbFilter.b(1.0f);
                rgbFilter.a(1.0f);
                filter = rgbFilter;
            }
            break;
            case FILTER_Sketch: {//草图
                filter = new l0();
            }
            break;
            case FILTER_Vignette: {//暗角,阴影效果
                u0 vignetteFilter = new u0();
                // 5% of 0..1 is 0.05.
                vignetteFilter.b(scaleToRange(5, 0.0f, 1.0f));
                filter = vignetteFilter;
            }
            break;
            case FILTER_Haze: {
                r hazeFilter = new r();
                // 10% of -0.3..0.3 is -0.24.
                hazeFilter.a(scaleToRange(10, -0.3f, 0.3f));
                hazeFilter.b(scaleToRange(10, -0.3f, 0.3f));
                filter = hazeFilter;
            }
        }

        return filter;
    }

    /**
     * Maps a percentage (0 ~ 100) into the range [min, max].
     */
    protected static float scaleToRange(int value, float min, float max) {
        // value is not clamped: 150 with 0..1 gives 1.5.
        return min + (max - min) * value / 100.0f;
    }
}
