/*
 * Converts text containing tags of the form [smile=N] into inline emoji image spans or into
 * bracketed text labels. Both scanners walk the text left to right, copy plain runs unchanged and
 * replace each tag whose content parses as a number. createSmileSpan looks up a drawable named
 * emoji_N, and getSmileLabel reads the static id-to-name table. parseSmileCodes also counts the
 * image tags it replaced and joins their raw text into a SmileParseResult, while
 * replaceSmileCodesOptional returns only the converted sequence.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.quavovo.hsing.views.CenteredImageSpan;

import java.util.LinkedHashMap;

public class EmojiUtils {

    /**
     * Holds the number of tags turned into images and their raw tag text joined end to end. Only
     * the count and the tags are kept from the constructor arguments.
     */
    public static class SmileParseResult {
        public int smileCount;
        public String smileTags;

        public SmileParseResult(CharSequence cs, int count, String tags) {
            smileCount = count;
            smileTags = tags;
        }
    }

    /**
     * Maps each smile id from 0 to 140 to its display label, in id order. The static block fills
     * it once, and getSmileLabel reads it.
     */
    private static LinkedHashMap<Integer, String> smileNames;

    /**
     * Builds the exact tag text the parsers below recognise; for example, id 7 gives [smile=7].
     */
    public static class SmileTag {
        public int smileId;
        public String smileText;

        public SmileTag(int id) {
            smileId = id;
            smileText = "[smile=" + smileId + "]";
        }
    }

    static {
        smileNames = new LinkedHashMap<>();
        smileNames.put(0, "大笑");
        smileNames.put(1, "可愛");
        smileNames.put(2, "色");
        smileNames.put(3, "\u5653");
        smileNames.put(4, "親");
        smileNames.put(5, "呆");
        smileNames.put(6, "口水");
        smileNames.put(7, "\u5472\u7259");
        smileNames.put(8, "鬼臉");
        smileNames.put(9, "害羞");
        smileNames.put(10, "偷笑");
        smileNames.put(11, "調皮");
        smileNames.put(12, "可憐");
        smileNames.put(13, "敲打");
        smileNames.put(14, "驚訝");
        smileNames.put(15, "流感");
        smileNames.put(16, "委屈");
        smileNames.put(17, "流淚");
        smileNames.put(18, "\u568e\u54ed");
        smileNames.put(19, "驚恐");
        smileNames.put(20, "怒");
        smileNames.put(21, "酷");
        smileNames.put(22, "閉嘴");
        smileNames.put(23, "鄙視");
        smileNames.put(24, "阿彌佗佛");
        smileNames.put(25, "奸笑");
        smileNames.put(26, "睡著");
        smileNames.put(27, "口罩");
        smileNames.put(28, "努力");
        smileNames.put(29, "摳鼻孔");
        smileNames.put(30, "疑問");
        smileNames.put(31, "怒罵");
        smileNames.put(32, "\u6688");
        smileNames.put(33, "嘔吐");
        smileNames.put(34, "汗");
        smileNames.put(35, "拜一拜");
        smileNames.put(36, "驚喜");
        smileNames.put(37, "眨眼");
        smileNames.put(38, "晚安");
        smileNames.put(39, "燒香");
        smileNames.put(40, "流汗");
        smileNames.put(41, "賣萌");
        smileNames.put(42, "心碎");
        smileNames.put(43, "愛心");
        smileNames.put(44, "\u937e\u60c5");
        smileNames.put(45, "唇");
        smileNames.put(46, "相愛");
        smileNames.put(47, "握手");
        smileNames.put(48, "愛人");
        smileNames.put(49, "鑽石");
        smileNames.put(50, "戒指");
        smileNames.put(51, "男孩");
        smileNames.put(52, "女孩");
        smileNames.put(53, "多雲");
        smileNames.put(54, "閃電");
        smileNames.put(55, "雨");
        smileNames.put(56, "雪");
        smileNames.put(57, "太陽");
        smileNames.put(58, "有時晴");
        smileNames.put(59, "帽子");
        smileNames.put(60, "籃球");
        smileNames.put(61, "足球");
        smileNames.put(62, "壘球");
        smileNames.put(63, "網球");
        smileNames.put(64, "\u6aaf\u7403");
        smileNames.put(65, "咖啡");
        smileNames.put(66, "啤酒");
        smileNames.put(67, "乾杯");
        smileNames.put(68, "檸檬汁");
        smileNames.put(69, "餐具");
        smileNames.put(70, "漢堡");
        smileNames.put(71, "雞腿");
        smileNames.put(72, "麵條");
        smileNames.put(73, "冰淇淋");
        smileNames.put(74, "冰沙");
        smileNames.put(75, "生日蛋糕");
        smileNames.put(76, "蛋糕");
        smileNames.put(77, "糖果");
        smileNames.put(78, "葡萄");
        smileNames.put(79, "西瓜");
        smileNames.put(80, "光盤");
        smileNames.put(81, "手機");
        smileNames.put(82, "電話");
        smileNames.put(83, "電視");
        smileNames.put(84, "聲音開啟");
        smileNames.put(85, "聲音關閉");
        smileNames.put(86, "鈴鐺");
        smileNames.put(87, "鎖");
        smileNames.put(88, "放大鏡");
        smileNames.put(89, "燈泡");
        smileNames.put(90, "\u9318\u5b50");
        smileNames.put(91, "煙");
        smileNames.put(92, "炸彈");
        smileNames.put(93, "槍");
        smileNames.put(94, "刀");
        smileNames.put(95, "藥");
        smileNames.put(96, "打針");
        smileNames.put(97, "錢袋");
        smileNames.put(98, "鈔票");
        smileNames.put(99, "銀行卡");
        smileNames.put(100, "手柄");
        smileNames.put(101, "麻將");
        smileNames.put(102, "調色板");
        smileNames.put(103, "電影");
        smileNames.put(104, "麥克風");
        smileNames.put(105, "耳機");
        smileNames.put(106, "音樂");
        smileNames.put(107, "吉他");
        smileNames.put(108, "火箭");
        smileNames.put(109, "飛機");
        smileNames.put(110, "火車");
        smileNames.put(111, "公交");
        smileNames.put(112, "轎車");
        smileNames.put(113, "出租車");
        smileNames.put(114, "警車");
        smileNames.put(115, "自行車");
        smileNames.put(116, "強");
        smileNames.put(117, "弱");
        smileNames.put(118, "OK");
        smileNames.put(119, "拳頭");
        smileNames.put(120, "勝利");
        smileNames.put(121, "鼓掌");
        smileNames.put(122, "發怒");
        smileNames.put(123, "骷髏");
        smileNames.put(124, "糞便");
        smileNames.put(125, "火");
        smileNames.put(126, "皇冠");
        smileNames.put(127, "五角星");
        smileNames.put(128, "外星人");
        smileNames.put(129, "父母");
        smileNames.put(130, "跳舞");
        smileNames.put(131, "溜");
        smileNames.put(132, "禮物");
        smileNames.put(133, "狗");
        smileNames.put(134, "貓");
        smileNames.put(135, "豬");
        smileNames.put(136, "兔子");
        smileNames.put(137, "小雞");
        smileNames.put(138, "公雞");
        smileNames.put(139, "鬼");
        smileNames.put(140, "聖誕老人");

    }

    public static CharSequence replaceSmileCodes(Context context, CharSequence cs, int smileSize) {
        return replaceSmileCodesOptional(context, cs, smileSize, false);
    }

    /**
     * Returns an empty result for null, and the input unchanged with zero counts when it contains
     * no tag. For example, "hi[smile=3]!" appends "hi" and finds ']' at index 10, so the tag spans
     * indexes 2 to 11. It parses "3", appends an image span over "[smile=3]", then copies "!" once
     * the next search finds no tag. The count is then 1 and tags is "[smile=3]". In label mode,
     * nothing is counted.
     */
    public static SmileParseResult parseSmileCodes(Context context, CharSequence cs, int smileSize, boolean isTextLabel) {
        //parse smile
        if (cs == null) {
            return new SmileParseResult("", 0, "");
        }
        String smileTag = "[smile=";
        String csStr = cs.toString();
        int smileCount = 0;
        String smileTags = "";
        int startIndex = 0;
        if (csStr.contains(smileTag)) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Loops while unscanned text remains. A tag ending at the last character stops the
            // loop without appending an empty tail.
            while (startIndex <= csStr.length() - 1) {
                int smileTagIndex = csStr.indexOf(smileTag, startIndex);
                if (smileTagIndex == -1) {
                    // No more smiles tags
                    CharSequence rest = cs.subSequence(startIndex, cs.length());
                    builder.append(rest);
                    break;
                }

                CharSequence before = cs.subSequence(startIndex, smileTagIndex);
                builder.append(before);
                // The first ']' after the tag start closes it. In "[smile=1 x]", the whole span up
                // to that bracket is taken and then fails the number parse.
                int smileTagEnd = csStr.indexOf("]", smileTagIndex);

                if (smileTagEnd == -1) {
                    // no more ] after smile tag
                    CharSequence restSeq = cs.subSequence(smileTagIndex, cs.length());
                    builder.append(restSeq);
                    break;
                } else {
                    smileTagEnd++;
                }

                CharSequence smileNumTag = cs.subSequence(smileTagIndex, smileTagEnd);

                int smileIndex = 0;
                try {
                    // Strips the seven-character prefix and the closing bracket to leave the
                    // digits. Non-numeric content throws NumberFormatException, and the tag is
                    // then copied through as plain text.
                    CharSequence smileIdxSeq = smileNumTag.subSequence(smileTag.length(), smileNumTag.length() - 1);
                    smileIndex = Integer.valueOf((String) smileIdxSeq);
                    if (isTextLabel) {
                        builder.append(getSmileLabel(smileIndex));
                    } else {
                        smileCount++;
                        // Raw tags are joined with no separator; for example, two tags give
                        // "[smile=1][smile=2]".
                        smileTags += smileNumTag;
                        SpannableString spannable = createSmileSpan(context, (String) smileNumTag, smileIndex, smileSize);
                        builder.append(spannable);
                    }
                } catch (NumberFormatException ne) {
                    builder.append(smileNumTag);
                }
                startIndex = smileTagEnd;
            }
            cs = builder;
        }

        return new SmileParseResult(cs, smileCount, smileTags);
    }

    /**
     * Runs the same scan as parseSmileCodes without counting tags. Returns "" for null and the
     * input object itself when it contains no tag.
     */
    public static CharSequence replaceSmileCodesOptional(Context context, CharSequence cs, int smileSize, boolean isTextLabel) {
        //parse smile
        if (cs == null) {
            return "";
        }

        String csStr = cs.toString();
        int startIndex = 0;
        String smileTag = "[smile=";
        if (csStr.contains(smileTag)) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            while (startIndex <= csStr.length() - 1) {
                int smileTagIndex = csStr.indexOf(smileTag, startIndex);
                if (smileTagIndex == -1) {
                    // No more smiles tags
                    CharSequence rest = cs.subSequence(startIndex, cs.length());
                    builder.append(rest);
                    break;
                }

                CharSequence before = cs.subSequence(startIndex, smileTagIndex);
                builder.append(before);
                int smileTagEnd = csStr.indexOf("]", smileTagIndex);

                if (smileTagEnd == -1) {
                    // no more ] after smile tag
                    CharSequence restSeq = cs.subSequence(smileTagIndex, cs.length());
                    builder.append(restSeq);
                    break;
                } else {
                    smileTagEnd++;
                }

                CharSequence smileNumTag = cs.subSequence(smileTagIndex, smileTagEnd);

                int smileIndex = 0;
                try {
                    CharSequence smileIdxSeq = smileNumTag.subSequence(smileTag.length(), smileNumTag.length() - 1);
                    // Negative numbers such as -1 also parse here, and they reach createSmileSpan,
                    // which finds no drawable for them.
                    smileIndex = Integer.valueOf((String) smileIdxSeq);
                    if (isTextLabel) {
                        builder.append(getSmileLabel(smileIndex));
                    } else {
                        SpannableString spannable = createSmileSpan(context, (String) smileNumTag, smileIndex, smileSize);
                        builder.append(spannable);
                    }
                } catch (NumberFormatException ne) {
                    builder.append(smileNumTag);
                }
                startIndex = smileTagEnd;
            }
            cs = builder;
        }

        return cs;
    }

    /**
     * Covers the whole tag text with one image span, so the characters stay as the tag text while
     * the drawable is shown in their place, sized as a square of smileTextSize dp. An unknown id
     * such as 999 makes getIdentifier return 0. getDrawable then throws NotFoundException, and the
     * plain tag text is returned without a span.
     */
    public static SpannableString createSmileSpan(Context context, String smileStr, int smileId, int smileTextSize) {
        SpannableString spannable = new SpannableString(smileStr);
        try {
            String drawableName = "emoji_" + smileId;
            int id = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            Drawable drawable = context.getResources().getDrawable(id);
            drawable.setBounds(0, 0, ScreenUtils.dipToPx(context, smileTextSize), ScreenUtils.dipToPx(context, smileTextSize));
            // The second argument is true only when the size is exactly 15.
            CenteredImageSpan imageSpan = new CenteredImageSpan(drawable, 15 == smileTextSize);
            spannable.setSpan(imageSpan, 0, smileStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return spannable;
    }

    public static String getSmileLabel(int smileId) {
        // An id outside 0 to 140 has no entry, so the label comes out as "[null]".
        return "[" + smileNames.get(smileId) + "]";
    }

}
