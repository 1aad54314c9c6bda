/*
 * Builds a configured GPUImage filter for a FilterType, setting each adjustable filter's strength
 * from a fixed percentage that scaleToRange maps onto that parameter's range. Every case returns a
 * new filter except FILTER_Beauty, which can return null.
 */
package app.mv.filter;

import d.i.a.c.a.c_2;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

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

    public static GPUImageFilter create(FilterType analysisType)
    {
        GPUImageFilter filter = null;

        // A null analysisType makes this enum switch throw NullPointerException.
        switch (analysisType) {
            case FILTER_NONE: {
                filter = new GPUImageFilter();
                break;
            }
            case FILTER_Beauty : {//美颜
                // A c_2 is created only when d.i.a.a_2.a() returns non-null; otherwise create()
                // returns null for this type, so callers must handle a null filter.
                if (d.i.a.a_2.a() != null) {
                    filter = new c_2();
                } else {
                    filter = null;
                }
            }
            break;
            case FILTER_Contrast: {//对比度
                // The constructor's 2.0f is replaced at once by setContrast: 60% of [0, 2] is 1.2.
                GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter(2.0f);
                contrastFilter.setContrast(scaleToRange(60, 0.0f, 2.0f));
                filter = contrastFilter;
            }
            break;
            case FILTER_Sepia: {//怀旧滤镜
                GPUImageSepiaToneFilter sepiaFilter = new GPUImageSepiaToneFilter();
                // 60% of [0, 2] gives an intensity of 1.2.
                sepiaFilter.setIntensity(scaleToRange(60, 0.0f, 2.0f));
                filter = sepiaFilter;
            }
            break;
            case FILTER_GrayScale: {//灰度滤镜
                filter = new GPUImageGrayscaleFilter();
            }
            break;
            case FILTER_MonoChrome: {//单色的
                // The constructor's intensity of 1.0 is overridden below with 0.7, which is 70% of
                // [0, 1].
                GPUImageMonochromeFilter monoChromeFilter = new GPUImageMonochromeFilter((float) (1.00000), new float[] {0.6f, 0.45f, 0.3f, 1.0f});
                monoChromeFilter.setIntensity(scaleToRange(70, 0.0f, 1.0f));
                filter = monoChromeFilter;
            }
            break;
            case FILTER_RGB: {//梦幻的
                GPUImageRGBFilter rgbFilter = new GPUImageRGBFilter();
                // Red is scaled to 0.4, which is 40% of [0, 1], while green and blue stay at full
                // 1.0.
                rgbFilter.setRed(scaleToRange(40, 0.0f, 1.0f));
                rgbFilter.setGreen(1.0f);
                rgbFilter.setBlue(1.0f);
                filter = rgbFilter;
            }
            break;
            case FILTER_Sketch: {//草图
                filter = new GPUImageSketchFilter();
            }
            break;
            case FILTER_Vignette: {//暗角,阴影效果
                GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter();
                // 5% of [0, 1] puts the vignette start at 0.05.
                vignetteFilter.setVignetteStart(scaleToRange(5, 0.0f, 1.0f));
                filter = vignetteFilter;
            }
            break;
            case FILTER_Haze: {
                GPUImageHazeFilter hazeFilter = new GPUImageHazeFilter();
                // Distance and slope both get -0.3 + 0.6 × 10 / 100 = -0.24.
                hazeFilter.setDistance(scaleToRange(10, -0.3f, 0.3f));
                hazeFilter.setSlope(scaleToRange(10, -0.3f, 0.3f));
                filter = hazeFilter;
            }
        }

        return filter;
    }

    /**
     * Maps a percentage (0 ~ 100) into the range [min, max].
     */
    protected static float scaleToRange(int value, float min, float max) {
        // The product is taken in float before dividing by 100, so 60 with [0, 2] gives 1.2;
        // values outside 0 to 100 are not clamped and land outside [min, max].
        return min + (max - min) * value / 100.0f;
    }
}
