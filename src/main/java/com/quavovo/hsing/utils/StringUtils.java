/*
 * Static text helpers for an Android app: weighted text lengths and truncation (characters at or
 * above 0xff usually count double), number parsing with a zero fallback, duration and count
 * formatting, error-code-to-message lookup, and hard-wrapping a TextView's text to its current
 * width. The only shared state is the DecimalFormat df, configured once in the static initializer
 * and used by formatAsK. formatCount delegates to formatAsK for large counts, and
 * isMostlyPunctuation relies on isCjkChar.
 */
package com.quavovo.hsing.utils;

import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Keeps at most one fraction digit, rounds toward negative infinity and shows no fraction when
     * it is zero, so 15.09 formats as "15".
     */
    private static DecimalFormat df;

    static {
        df = new DecimalFormat();// format 千位数的格式
        df.setMaximumFractionDigits(1);//小数点后保留几位
        df.setGroupingSize(0);//不使用逗号分隔
        df.setRoundingMode(RoundingMode.FLOOR);//向下取整
    }

    /**
     * Returns the string with spaces and dashes removed.
     *
     * @param number Telephone number being modified
     * @return Same string minus spaces and dashes, null if number is null
     */
    public static String stripSpacesAndDashes(String number) {
        if (number == null) {
            return null;
        }
        // Only the ASCII space and hyphen are removed; tabs and other whitespace stay.
        return number.replaceAll(" ", "").replaceAll("-", "");
    }

    /**
     * 获取字符串显示长度的方法，汉字算两个字节数，英文数字为一个字节数
     */
    public static int getDisplayLength(String str) {
        // Weight per char: the two Arabic ranges count 1 even though they lie above 0xff, other
        // chars below 0xff count 1, everything else counts 2, so "ab中" gives 4.
        int valueLength = 0;
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        int strLengh = str.length();
        for (int i = 0; i < strLengh; i++) {
            char charAt = str.charAt(i);
            //阿拉伯停字符 一个字节
            if (charAt >= 0x0600 && charAt < 0x06ff) {
                valueLength += 1;
                continue;
            }
            //阿拉伯文 一个字节
            if (charAt >= 0x0750 && charAt < 0x077f) {
                valueLength += 1;
                continue;
            }
            //根据ASCII码 < 255为英文
            if (charAt < 0xff) {
                valueLength += 1;
                continue;
            } else {
                valueLength += 2;
            }
        }
        return valueLength;
    }

    /**
     * 获取字符串GBK编码后的字节数，汉字算两个字节数，英文数字为一个字节数
     */
    public static int getGbkLength(String str) {
        byte[] gbkBytes = null;
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        try {
            // The UTF-8 round trip runs before the GBK encoding; characters GBK cannot map are
            // replaced by the charset's replacement byte, so each still adds to the count.
            String utfText = new String(str.getBytes("utf-8"), "utf-8");
            gbkBytes = utfText.getBytes("gbk");
            String gbkText = new String(gbkBytes, "gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If a charset name is not supported, the plain char count is returned instead.
            return str.length();
        }
        return gbkBytes.length;
    }

    public static String appendEllipsis(String text) {
        // A null text yields "null..." through string concatenation.
        return new String(text + "...");
    }

    public static boolean isMostlyPunctuation(String text) {
        // The alternation strips all whitespace first, then Unicode punctuation (category P) is
        // removed, so what is counted afterwards are symbols such as currency signs or emoji
        // halves.
        Pattern pattern = Pattern.compile("\\s*|\t*|\r*|\n*");
        Matcher matcher = pattern.matcher(text);
        String dest = matcher.replaceAll("");
        String trim = dest.replaceAll("\\p{P}", "").trim();
        char[] chars = trim.toCharArray();
        float length = chars.length;
        float count = 0.0f;//非字母、数字及中文字符的个数
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (!Character.isLetterOrDigit(c) && !isCjkChar(c)) {
                count++;
                System.out.print(c);
            }
        }
        // If nothing is left after stripping, this is 0/0, which is NaN, and the comparison
        // returns false; for "$$ab" the ratio is 2/4 = 0.5, so the result is true.
        float pro = count / length;
        return pro > 0.4;
    }

    public static int parseIntOrZero(String str) {
        int value = 0;
        try {
            // A null, blank, non-numeric or out-of-range string throws NumberFormatException and
            // yields 0.
            value = Integer.valueOf(str);
        } catch (NumberFormatException e) {
            value = 0;
        }
        return value;
    }

    public static long parseLongOrZero(String str) {
        long value = 0L;
        try {
            // Same fallback as parseIntOrZero: null, non-numeric or overflowing input gives 0L.
            value = Long.valueOf(str);
        } catch (NumberFormatException e) {
            value = 0L;
        }
        return value;
    }

    public static String collapseBlankLines(String text) {
        // The {2,} applies to \n only, so this turns "\r\n\n" into "\r\n"; the next two steps then
        // collapse runs of a single repeated character, e.g. "a\n\n\nb" becomes "a\nb".
        String newText = text.replaceAll("\r\n{2,}", "\r\n");
        newText = newText.replaceAll("\r{2,}", "\r");
        newText = newText.replaceAll("\n{2,}", "\n");
        return newText;
    }

    /**
     * Returns the longest prefix whose weight (1 below 0xff, else 2) does not exceed width; "ab中c"
     * with width 3 gives "ab", a width of 0 gives "", and text that never exceeds the width is
     * returned whole.
     */
    public static String truncateToWidth(String text, int width) {
        if (text == null) {
            return null;
        }
        String newText = "";
        if (text.length() == 0) {
            return newText;
        }
        int len = text.length();
        int index = 0;
        int wl = 0;
        for (int i = 0; i < len; i++) {
            char charAt = text.charAt(i);
            if (charAt < 0xff) {
                wl++;
            } else {
                wl += 2;
            }
            if (wl > width) {
                // index ends at -1 when the first char already exceeds the width, which the clamp
                // below turns into an empty result.
                index = i - 1;
                break;
            }
            index = i;
        }
        newText = text.substring(0, index < 0 ? 0 : index + 1);
        return newText;
    }

    public static String getErrorMessage(int errorCode) {
        HSingApplication instance = HSingApplication.getInstance();
        String errorMsg;
        switch (errorCode) {
            case 105:
                errorMsg = ResourceManager.getInstance().getString(R.string.domain_name_parse_error_105);
                break;
            case 500:
                errorMsg = ResourceManager.getInstance().getString(R.string.server_error_500);
                break;
            case 404:
            case 401:
                // 401 and 404 return early, so unlike every other code their message gets no
                // "(code)" suffix.
                return ResourceManager.getInstance().getString(R.string.password_error_401_and_404);
            case 600:
                errorMsg = ResourceManager.getInstance().getString(R.string.server_error_600);
                break;
            case 601:
                errorMsg = ResourceManager.getInstance().getString(R.string.server_error_601);
                break;
            case 602:
                errorMsg = ResourceManager.getInstance().getString(R.string.server_error_602);
                break;
            case 603:
                errorMsg = ResourceManager.getInstance().getString(R.string.server_error_603);
                break;
            case 604:
                errorMsg = ResourceManager.getInstance().getString(R.string.server_error_604);
                break;
            case 605:
                errorMsg = ResourceManager.getInstance().getString(R.string.server_error_605);
                break;
            case 606:
                errorMsg = ResourceManager.getInstance().getString(R.string.server_error_606);
                break;
            default:
                errorMsg = ResourceManager.getInstance().getString(R.string.unknown_error);
                break;
        }
        // For example, 500 yields the server_error_500 text followed by "(500)", and an unmapped
        // code uses unknown_error with its number.
        errorMsg += "(" + errorCode + ")";
        return errorMsg;
    }

    public static String formatDuration(long duration) {
        // Input is in milliseconds and truncated to whole seconds; minutes are not wrapped into
        // hours, so 3,725,000 gives "62:05".
        int d = (int) (duration / 1000);
        int perMinute = 60;
        int minute = d / perMinute;
        int s = d % perMinute;
        String sString = "";
        if (s < 10) {
            sString = "0" + s;
        } else {
            sString = "" + s;
        }
        String mString = "";
        if (minute < 10) {
            mString = "0" + minute;
        } else {
            mString = "" + minute;
        }
        return mString + ":" + sString;
    }

    public static String formatCount(int count) {
        String result = null;
        // Counts of 10000 or more go to formatAsK, which guarantees it at least five digits.
        if (count >= 10000) {
            result = formatAsK(count);
        } else {
            result = String.valueOf(count);
        }
        return result;
    }

    public static String formatAsK(int count) {
        String rt = null;
        if (df == null) {
            df = new DecimalFormat();// format 千位数的格式
            df.setMaximumFractionDigits(1);//小数点后保留几位
            df.setGroupingSize(0);//不使用逗号分隔
            df.setRoundingMode(RoundingMode.FLOOR);//向下取整
        }
        BigDecimal bigDecimal = new BigDecimal(count);
        String bigString = bigDecimal.toString();
        char[] array = bigString.toCharArray();
        // The digit checked is the tens digit. For 15051 it is 5, so 15.051 + 0.1 = 15.151 floors
        // to "15.1k". For 14021 it is 2, so 14.021 floors to "14k".
        if (Integer.parseInt(array[array.length - 2] + "") >= 5) {//    15051=》15.051+0.1 =》15.1k
            rt = df.format(0.001 * count + 0.1) + "k";//将count先/1000 ，也就是除去以后三位
        } else {//14051=》14.051 =》14
            rt = df.format(0.001 * count) + "k";//将count先/1000 ，也就是除去以后三位
        }
        return rt;
    }

    public static boolean isCjkChar(char input) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(input);
        // Besides ideographs, the general punctuation, CJK symbols and half/fullwidth form blocks
        // also count as true; a lone surrogate char falls in a surrogate block, so supplementary
        // ideographs return false.
        if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                block == Character.UnicodeBlock.GENERAL_PUNCTUATION ||
                block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
            return true;
        }
        return false;
    }

    public static String wrapTextToView(TextView view) {
        String text = view.getText().toString();
        Paint paint = view.getPaint();
        // The width comes from the laid-out view; before layout it is 0 minus padding, which puts
        // every character on its own line.
        float width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        // split drops trailing empty strings, so several trailing blank lines shrink to at most
        // the one newline restored below.
        String[] strings = text.replaceAll("\r", "").split("\n");
        StringBuilder builder = new StringBuilder();
        for (String s : strings) {
            float len = paint.measureText(s);
            if (len <= width) {
                builder.append(s);
            } else {
                float currentWidth = 0;
                for (int i = 0; i != s.length(); ++i) {
                    char ch = s.charAt(i);
                    float cw = paint.measureText(String.valueOf(ch));
                    currentWidth += cw;
                    // a character wider than the line on its own is kept on its own line
                    if (currentWidth <= width || currentWidth == cw) {
                        builder.append(ch);
                    } else {
                        builder.append("\n");
                        // Stepping i back makes the loop revisit the same char, which then starts
                        // the new line from a zero width.
                        --i;
                        currentWidth = 0;
                    }
                }
            }
            builder.append("\n");
        }
        // Every segment got a trailing newline; the last one is removed unless the original ended
        // with one, so "ab" that fits stays "ab".
        if (!text.endsWith("\n")) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }
}
