/*
 * Loads a lyric file into a list of lines and splits lines that are too wide for the screen into
 * two timed lines. parseLyricLines calls readLyricLines, which reads plain text through AudioJNI
 * or a UTF-8 file, or, for encoded files, the base64 "lyric" field of a JSON file. It then strips
 * the angle-bracket tags from each line, measures the visible text with a shared Paint, and
 * prefixes "==" to lines at least 80% of the screen width. wrapLyricLines cuts each marked line at
 * a middle word tag, gives the second half its own start time, and records the new lines' indices
 * in the caller's list.
 */
package com.quavovo.hsing.utils;

import JNI.pack.AudioJNI;

import android.graphics.Paint;
import android.util.Base64;

import com.quavovo.hsing.HSingApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricLoader {
    /**
     * Shared by every call. parseLyricLines resets its text size each time, so measurements use
     * the size from the latest call.
     */
    private static final Paint paint = new Paint();

    //提取lyric歌词转成每行一句的ArrayList
    //参数：显示字体大小的基准值（UI中字体大小）、
    //指定的歌词文件（加密与解密）、
    //是否加密（true为加密）、
    //记录相关“N行”是一行还是多行的ArrayList
    public static ArrayList<String> parseLyricLines(float size, File lyricFile, boolean encoded, ArrayList<Integer> lineList) {
        paint.setTextSize(size);
        ArrayList<String> lrcLines = null;
        boolean need = false;

        lrcLines = readLyricLines(lyricFile, encoded);

        if (lrcLines == null) {
            // Read failures come back as null. An empty file gives an empty list, which passes
            // through the loop untouched and is returned as is.
            return null;
        }
        for (int i = 0, size1 = lrcLines.size(); i < size1; i++) {
            String line = lrcLines.get(i);
            StringBuilder builder = new StringBuilder();
            // Text before the first "<" is the bracketed line header, which is not sung text and
            // is dropped.
            int start = line.indexOf("<");
            if (start >= 0) {
                line = line.substring(start + "<".length());
            }
            // Keeps only the text between a ">" and the next "<". For example,
            // "[100,500]<0,200,0>Hi<200,300,0>you" yields "Hiyou".
            for (; ; ) {
                start = line.indexOf(">");
                if (start < 0) {
                    break;
                }
                int next = line.indexOf("<");
                if (next < 0) {
                    builder.append(line.substring(start + ">".length()));
                    break;
                } else {
                    if (next < start) {
                        line = line.substring(next + "<".length());
                    } else {
                        builder.append(line.substring(start + ">".length(), next));
                        line = line.substring(next + "<".length());
                    }
                }
            }


            //判断一句话还是两句话的标准使用一句话歌词屏宽的百分比来决定（当前为：80%）并悄悄植入各种标记来决定是否需要拆行
            if (paint.measureText(builder.toString()) >= ScreenUtils.getScreenWidth(HSingApplication
                    .getInstance()) * 0.8f) {
                // Adding and then removing replaces the line in place, so the list size and index
                // i stay the same and the cached size1 stays correct.
                lrcLines.add(i, "==" + lrcLines.get(i));//植入标记，以便下一步识别
                lrcLines.remove(i + 1);
                need = true;
            }

        }

        if (need) {
            lrcLines = wrapLyricLines(lrcLines, lineList);//得出能决定、指导做后续拆行的时间点信息
        }
        return lrcLines;
    }

    //返回拆行后的歌词链
    private static ArrayList<String> wrapLyricLines(ArrayList<String> lrcLines, ArrayList<Integer> lineList) {
        if (lrcLines == null) {
            return null;
        }
        // The size is read on each pass because split-off lines are inserted during the loop.
        for (int i = 0; i < lrcLines.size(); i++) {
            String line = lrcLines.get(i);
            if (!line.startsWith("==")) {
                continue;
            }
            String[] lrcWords = line.split("<");
            // Length minus one is the word tag count, since element zero is the "==[start,dur]"
            // header. A line with a single tag cannot be split and only loses its marker.
            if ((lrcWords.length - 1) != 1) {
                // The cut goes at tag count / 2 + 1. With five tags this is index 3, so the first
                // line keeps two tags and the second gets three.
                String each = lrcWords[(lrcWords.length - 1) / 2 + 1];//以每行中间一个字符词开始拆行
                // id - 1 steps back onto the "<" that split removed, so the second half starts
                // with a full tag.
                int id = line.indexOf(each);
                ArrayList<String> secondLine = new ArrayList<>();//定义第2行的ArrayList链
                secondLine.add(line.substring(id - 1));//尾字符集
                String prevLine = line.substring(0, id - 1);//首字符集
                String[] s2 = prevLine.split("]");
                // The first number of the header is parsed as a float and truncated: "==[100,500"
                // gives 100.
                int startTimeVal = Float.valueOf(s2[0].substring(s2[0].indexOf("[") + 1).split(",")[0]).intValue();
                lrcLines.add(i, prevLine.substring("==".length()));
                lrcLines.remove(i + 1);
                int timeCount = startTimeVal;
                int temStartTime;
                // secondLine only ever holds one element, so this loop runs once and lineCount
                // stays zero.
                for (int j = 0, lineCount = 0; j < secondLine.size(); j++, lineCount++) {
                    String segline = secondLine.get(j);
                    if (!segline.startsWith("<")) {
                        break;
                    }
                    String[] timeBox = segline.substring("<".length()).split(">");//取第2行首字符的<0,0,0>时间标签
                    int temTime = Integer.valueOf(timeBox[0].split(",")[0]).intValue();//取出第2行首个时间标签的偏移量
                    // For example, start 100 and a first second-half tag of <600,300,0> give the
                    // new header [700,0].
                    temStartTime = timeCount + temTime;//第2行的字符标签初始时间，在第1行起始时间上加该偏移量
                    StringBuilder builder = new StringBuilder();
                    builder.append("[").append(temStartTime).append(",").append(0).append("]");//对第2, 3, 4...行进行加时间戳
                    int ref = 0;
                    segline = secondLine.get(j);
                    String[] timeNotes = segline.split("<");
                    // Offsets are rebased on the first tag, so <600,...> becomes <0,...> and
                    // <900,...> becomes <300,...>. Each tag needs three comma fields with an
                    // integer first field, or an unchecked exception leaves the method.
                    for (int k = 0; k < timeNotes.length; k++) {
                        if (k == 0) {
                            continue;
                        }
                        String[] date = timeNotes[k].split(">");
                        String[] sub = date[0].split(",");
                        int timeTag = Integer.valueOf(sub[0]);//利用第一段的数据作为基准
                        if (k == 1) {
                            ref = timeTag;
                        }
                        timeTag = timeTag - ref;//基准偏移计算
                        // A tag with no text after ">" gets a single space as its word.
                        String words = " ";
                        if (date.length > 1) {
                            words = date[1];
                        }
                        builder.append("<").append(timeTag).append(",").append(sub[1]).append(",").append(sub[2]).append(">");
                        builder.append(words);
                    }
                    timeCount = temStartTime;//完成后将当前时间传递到下个段落以使其在这个基础上进行时间轴规划
                    // The new line goes right after its first half and does not start with "==",
                    // so the outer loop skips it. Later inserts land below it, so the indices
                    // already recorded stay valid.
                    lrcLines.add(i + 1 + lineCount, builder.toString());
                    lineList.add(i + 1 + lineCount);
                }
            } else {
                lrcLines.add(i, line.substring("==".length()));
                lrcLines.remove(i + 1);
            }
        }
        return lrcLines;
    }


    private static ArrayList<String> readLyricLines(File lrcFile, boolean encoded) {
        String json;
        JSONObject object;
        BufferedReader reader = null;
        ArrayList<String> lineList = null;//定义存放每行歌词内容的ArrayList
        try {
            lineList = new ArrayList<String>();
            if (!encoded) {
                // Under the "gosing" app name, unencoded lyrics are fetched as text through
                // AudioJNI instead of being read from the file directly.
                if (ApiConfig.appName.equals("gosing")) {
                    String videoContent = AudioJNI.fetchBeatString(HSingApplication.getInstance(), lrcFile.getPath());//通过AudioJNI读取歌词文本
                    reader = new BufferedReader(new StringReader(videoContent));
                } else {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream
                            (lrcFile), "UTF-8"));
                }

            } else {
                // Encoded files are JSON whose "lyric" field holds base64 lyric text. It is
                // decoded and then read line by line, as in the plain case.
                json = FileUtils.readFileContent(lrcFile, false);
                object = new JSONObject(json);
                String videoContent = new String(Base64.decode(object.getString("lyric"), Base64
                        .DEFAULT));//base64解码
                ByteArrayInputStream inputStream = new ByteArrayInputStream(videoContent.getBytes
                        ("utf-8"));
                reader = new BufferedReader(new InputStreamReader(inputStream));
            }

            String line = null;
            while ((line = reader.readLine()) != null) {
                lineList.add(line);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            lineList = null;
        } catch (IOException e) {
            e.printStackTrace();
            lineList = null;
        } catch (JSONException e) {
            e.printStackTrace();
            lineList = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return lineList;
    }

}
