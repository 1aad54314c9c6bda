/*
 * Builds color values and colored text for display. One method blends each ARGB channel between
 * two colors by a progress ratio. The other two wrap text in a SpannableStringBuilder with a
 * ForegroundColorSpan over a given range, and one of them also deletes a three-character marker.
 * The methods share no state and can be called in any order.
 */
package com.quavovo.hsing.utils;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

public class ColorSpanUtils {

    //按 progress / endProgress 的比例从 startColor 过渡到 endColor（progress 限定在 0 到 endProgress 之间）
    public static int blendemiColor(float progress, float endProgress, int startColor, int endColor) {
        if (progress > endProgress)
            progress = endProgress;
        if (progress < 0)
            progress = 0;
        int sa = Color.alpha(startColor);
        int sr = Color.red(startColor);
        int sg = Color.green(startColor);
        int sb = Color.blue(startColor);
        int ea = Color.alpha(endColor);
        int er = Color.red(endColor);
        int eg = Color.green(endColor);
        int eb = Color.blue(endColor);
        // Each channel moves linearly and is truncated by the int cast. For example, start alpha
        // 255, end alpha 55 and progress 5 of 10 give 255 - 200 * 5 / 10 = 155. endProgress must
        // be positive for the ratio to mean anything.
        int a = (int) (sa - (sa - ea) * progress / endProgress);
        int r = (int) (sr - (sr - er) * progress / endProgress);
        int g = (int) (sg - (sg - eg) * progress / endProgress);
        int b = (int) (sb - (sb - eb) * progress / endProgress);
        return Color.argb(a, r, g, b);
    }

    public static SpannableStringBuilder createColorSpan(int len, CharSequence desc, int color) {
        SpannableStringBuilder message = new SpannableStringBuilder(desc);
        // Colors characters 0 up to len, exclusive. len must not exceed the length of desc, or
        // setSpan throws.
        message.setSpan(new ForegroundColorSpan(color), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return message;
    }

    public static SpannableStringBuilder createMarkedColorSpan(int start, int end, String desc, int color) {
        SpannableStringBuilder message = new SpannableStringBuilder(desc);
        message.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //含 #c# 标记时删去 start 处的三个字符
        if (desc.contains("#c#")) {
            message.replace(start, start + 3, "");
        }
        return message;
    }
}
