/*
 * Turns a timed lyric file into a list of LyricObject lines for playback, and stores per-line
 * marks beside it. loadLyric picks the file path and hands it to parseLyric. parseLyric reads raw
 * lines through LyricLoader, takes header tags and parses each timed line into words with
 * durations. It also prepends a dotted lead-in line and trims each previous line so it ends before
 * the next begins. applyLyricMarks and saveLyricMarks read and write a JSON mark file whose line
 * indices skip lines flagged mIsPart, so both must work on the same parsed list.
 */
package com.quavovo.hsing.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.model.LyricWord;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LyricFileUtils {

    /**
     * Only lines with text are flagged, and nothing changes unless preview is exactly 1.
     */
    public static void markAllLines(List<LyricObject> lyricLines, int preview) {
        for (LyricObject line : lyricLines) {
            if (!TextUtils.isEmpty(line.lrc) && preview == 1)
                line.mIsAllLine = true;
        }
    }

    /**
     * local chooses ApiConfig.localLyricPath over ApiConfig.rootPath; the song id is appended
     * directly as the file name.
     */
    public static LinkedList<LyricObject> loadLyric(float lrcPosition, int sId, boolean local, boolean isSegmentMode) {
        String path = local ? ApiConfig.localLyricPath + sId : ApiConfig.rootPath + sId;
        return parseLyric(lrcPosition, path, isSegmentMode);
    }

    /**
     * Never returns null: a missing file, a null result from LyricLoader or any exception yields
     * the lines parsed so far, possibly none. lrcPosition and isSegmentMode only reach
     * LyricLoader, which also fills txtPartIndex with the positions of lines to flag as parts.
     */
    public static LinkedList<LyricObject> parseLyric(float lrcPosition, String path, boolean isSegmentMode) {
        LyricObject lineLyric;
        LinkedList<LyricObject> list = new LinkedList<>();

        try {
            File mFileLrc = new File(path);
            if (!mFileLrc.exists()) {
                return list;
            }

            ArrayList<Integer> txtPartIndex = new ArrayList<>();
            ArrayList<String> lstLrc = LyricLoader.parseLyricLines(lrcPosition, mFileLrc, isSegmentMode, txtPartIndex);

            if (lstLrc == null)
                return list;

            ArrayList<LyricWord> words;
            long beginTime = 0;
            int allLineCount = 0;
            String lrc = "";
            int offset = 0;
            String artist = "";
            String song = "";

            // Stays true only while no parsed line has more than one timed word; in that case
            // every returned line, the lead-in included, gets mIsAllLine.
            boolean isAllLine = true;
            // Starts at 0 so the first timed line builds the lead-in; after each added line it
            // equals list.size(), so mDummyIndex - 1 indexes the last added line.
            int mDummyIndex = 0;
            for (int iLrc = 0; iLrc < lstLrc.size(); iLrc++) {
                String lineHead = lstLrc.get(iLrc);
                String lyr = lineHead;
                int end = lyr.indexOf("]");
                // Header tags never produce a line; only ar, ti and offset are read, and the
                // others are passed over.
                if (lyr.startsWith("[ver") || lyr.startsWith("[ti") || lyr.startsWith("[ar")
                        || lyr.startsWith("[al") || lyr.startsWith("[by") || lyr.startsWith("[t_time")
                        || lyr.startsWith("[offset") || lyr.startsWith("[total") || lyr.startsWith("[wr")
                        || lyr.startsWith("[start")) {
                    if (lyr.startsWith("[ver")) {
                        continue;
                    }
                    // A second [ar: tag ends parsing, so every line after it is dropped.
                    if (lyr.startsWith("[ar:")) {
                        artist = lyr.substring(4, end);
                        if (++allLineCount >= 2)
                            break;
                    }

                    if (lyr.startsWith("[ti:")) {
                        song = lyr.substring(4, end);
                    }

                    if (lyr.startsWith("[offset")) {
                        // Skips the 8 characters of "[offset:"; the value is subtracted from every
                        // line start. A non-numeric value throws to the outer catch and ends
                        // parsing.
                        String strOffset = lyr.substring(8, end);
                        if (!strOffset.startsWith("["))
                            offset = Integer.valueOf(strOffset);
                    }
                } else {
                    // Line breaks are stripped only for the empty check and the bracket test; the
                    // later splits still work on the unstripped lineHead.
                    lyr = lyr.replaceAll("\r|\n", "");
                    if (lyr.equals("")) {
                        continue;
                    }
                    if (lyr.startsWith("[") && lyr.length() > 2) {
                        lineLyric = new LyricObject();
                        words = new ArrayList<>();
                        int index = lineHead.indexOf("[");
                        if (index == -1)
                            return list;
                        String str = "";
                        try {
                            str = lineHead.substring(index + 1, end);
                        } catch (StringIndexOutOfBoundsException ex) {
                            continue;
                        }
                        // The bracket holds comma-separated fields, of which only the first, the
                        // line start, is read, with a leading '<' tolerated. A non-integer start
                        // skips just that line.
                        String[] header = str.split(",");
                        String s = header[0];
                        if (s.startsWith("<"))
                            s = s.replace("<", "");

                        long head;
                        try {
                            head = Integer.parseInt(s);
                        } catch (NumberFormatException ex) {
                            continue;
                        }
                        // Parsing ends unless splitting on ']' yields exactly two pieces. The text
                        // after the bracket is split on '<', so "<0,300>Hel<300,200>lo" gives
                        // chunks "0,300>Hel" and "300,200>lo"; piece 0, the text before the first
                        // '<', is ignored.
                        String[] words_time = lineHead.split("]");
                        if (words_time.length != 2)
                            return list;
                        words_time = words_time[1].split("<");

                        beginTime = head - offset;
                        lrc = "";
                        // Start times must not decrease: a line starting before the previous one
                        // ends parsing and returns what was built so far.
                        if (list.size() > 0) {
                            int lastIndex = list.size() - 1;
                            if (list.get(lastIndex).begintime > beginTime) {
                                return list;
                            }
                        }
                        // Each chunk is "start,duration>text" and only the second number is kept
                        // as the word time, e.g. "300,200>lo" becomes word "lo" with 200. The text
                        // joins lrc even when the time is missing or unparsable, but such a word
                        // gets no LyricWord.
                        for (int i = 1; i < words_time.length; i++) {
                            String wd = words_time[i];
                            String[] info = wd.split(">");
                            String word = info.length > 1 ? info[1] : "";
                            lrc += word;
                            String[] timeInfo = info[0].split(",");
                            if (timeInfo.length < 2) {
                                continue;
                            }
                            int time = 0;
                            try {
                                time = Integer.valueOf(timeInfo[1]);
                            } catch (NumberFormatException ex) {
                                continue;
                            }
                            words.add(new LyricWord(word, time));
                        }

                        // lead-in line of dots shown before the first lyric line
                        if (mDummyIndex == 0) {
                            LyricObject dummyLyric = new LyricObject();
                            // The lead-in normally spans the 3000 before the first line; when that
                            // line starts at or before 3000, the lead-in begins at 0 with timeline
                            // 3000 - beginTime, e.g. a start of 1000 gives begintime 0 and
                            // timeline 2000.
                            if (beginTime - 3000 > 0) {
                                dummyLyric.begintime = beginTime - 3000;
                                dummyLyric.timeline = 3000;
                            } else {
                                dummyLyric.begintime = 0;
                                dummyLyric.timeline = 3000 - beginTime;
                            }
                            dummyLyric.Singer = artist;
                            dummyLyric.Song = song;
                            ArrayList<LyricWord> lyricWords = new ArrayList<>();
                            long wordTime = 0;
                            // Four words: an empty one with time 0, then three dots each taking a
                            // third of the timeline, e.g. 1000 each for 3000. lrcLength is set to
                            // 4 rather than computed.
                            for (int i = 0; i < 4; i++) {
                                String word = "";
                                if (i == 0) {
                                    word = "";
                                }
                                else if (i == 3) {
                                    word = "●";
                                    wordTime = dummyLyric.timeline / 3;
                                } else {
                                    word = "● ";
                                    wordTime = dummyLyric.timeline / 3;
                                }
                                lyricWords.add(new LyricWord(word, wordTime));
                                wordTime = 0;
                            }
                            dummyLyric.lrc = "● ● ●";
                            dummyLyric.wordList = lyricWords;
                            dummyLyric.lrcLength = 4;
                            dummyLyric.changeWordList();
                            list.add(dummyLyric);
                            mDummyIndex++;
                        }

                        // shrink the previous line's word times so it ends before this line starts
                        if (mDummyIndex > 0) {
                            // This always runs, because the lead-in is added before the first line
                            // gets here; for that line the lead-in itself is the previous line.
                            LyricObject lastLyric = list.get(mDummyIndex - 1);
                            long gap = beginTime - lastLyric.begintime;
                            int wordCount = lastLyric.wordList.size();
                            float total = 0;
                            for (int i = 0; i < wordCount; i++) {
                                total += lastLyric.wordList.get(i).lineTime;
                            }

                            // Rescales only when the previous words run more than 20 past the gap,
                            // spreading gap - 20 (never below 0) over them in proportion. E.g.
                            // words 600 and 400 (total 1000) with a gap of 800 give remain 780, so
                            // 468 and 312. total is summed before this loop, so the changes don't
                            // shift the ratios.
                            if (total - gap > 20) {
                                long remain = Math.max(gap - 20, 0);
                                for (int i = 0; i < wordCount; i++) {
                                    float duration;
                                    duration = (float) (lastLyric.wordList.get(i).lineTime * 1.0) / total;
                                    lastLyric.wordList.get(i).lineTime = (long) (remain * duration);
                                    lastLyric.changeWordList();
                                }
                            }
                        }
                        mDummyIndex++;

                        // txtPartIndex is matched against iLrc, the position in lstLrc, which
                        // counts header and skipped lines too.
                        if (txtPartIndex.contains(iLrc))
                            lineLyric.mIsPart = true;
                        lineLyric.begintime = beginTime;
                        lineLyric.wordList = words;
                        lineLyric.lrc = lrc;
                        lineLyric.Singer = artist;
                        lineLyric.Song = song;
                        lineLyric.changeWordList();
                        lineLyric.lrcLength = calcLyricLength(lrc);

                        list.add(lineLyric);
                        if (words.size() > 1)
                            isAllLine = false;
                    }
                }
            }
            if (isAllLine) {
                for (LyricObject lyric : list)
                    lyric.mIsAllLine = true;
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Estimates display width: each CJK ideograph in U+4E00 to U+9FA5 counts 1 and each ASCII
     * letter 1/1.5, while digits, spaces and punctuation count nothing. E.g. "Hi你好" gives 2 +
     * 2/1.5 ≈ 3.33.
     */
    private static float calcLyricLength(String text) {
        double enLen = 0;
        double cnLen = 0;

        String pattern = "[a-zA-Z]";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        while (m.find())
            enLen++;

        pattern = "[\u4e00-\u9fa5]";
        p = Pattern.compile(pattern);
        m = p.matcher(text);
        while (m.find())
            cnLen++;

        return (float) (cnLen + enLen / 1.5);
    }

    /**
     * The mark file holds "mark" as an array of three comma-separated index lists, of which
     * entries 0 and 2 are read here. Indices count only lines not flagged mIsPart, so the list
     * must be parsed as it was when saved. A missing file or a missing "mark" key leaves every
     * mType untouched.
     */
    public static void applyLyricMarks(File markFile, List<LyricObject> lyricLines, int preview) {
        if(!markFile.exists())
            return;
        String markText = FileUtils.readText(markFile, false);
        JSONObject markObj;
        try {
            markObj = new JSONObject(markText);
            if (!markObj.has("mark"))
                return;
            JSONArray mark = markObj.getJSONArray("mark");
            String[] line_type_s = mark.getString(0).split(",");
            String[] line_type_a = mark.getString(2).split(",");
            int count = 0;
            for (int i = 0; i < lyricLines.size(); i++) {
                LyricObject lyrobj = lyricLines.get(i);
                if (!lyrobj.mIsPart) {
                    boolean isValueFound = false;
                    // count is the number of part lines seen so far; e.g. with a part line at
                    // position 1, position 2 has mark index 1.
                    int index = i - count;
                    for (String s : line_type_s) {
                        if (!TextUtils.isEmpty(s) && Integer.valueOf(s) == (index)) {
                            // A line listed in entry 0 gets type 2 in preview and 1 otherwise, and
                            // a part line directly after it takes the same type. Entry 0 is
                            // checked first, so it wins over entry 2.
                            if (preview == 1)
                                lyrobj.mType = 2;
                            else
                                lyrobj.mType = 1;

                            if (i + 1 <= lyricLines.size() - 1) {
                                LyricObject nextobj = lyricLines.get(i + 1);
                                if (nextobj.mIsPart)
                                    nextobj.mType = lyrobj.mType;
                            }
                            isValueFound = true;
                            break;
                        }
                    }
                    if (isValueFound)
                        continue;
                    // Entry 2 gives type 3 whatever preview is, and it is likewise passed on to a
                    // directly following part line.
                    for (String s : line_type_a) {
                        if (!TextUtils.isEmpty(s) && Integer.valueOf(s) == (index)) {
                            lyrobj.mType = 3;

                            if (i + 1 <= lyricLines.size() - 1) {
                                LyricObject nextobj = lyricLines.get(i + 1);
                                if (nextobj.mIsPart)
                                    nextobj.mType = lyrobj.mType;
                            }
                            break;
                        }
                    }
                } else {
                    count++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the inverse of applyLyricMarks: mType 1 goes to entry 0, 3 to entry 2, and any other
     * value to entry 1. Part lines are skipped in the count. E.g. types 1, part, 3, 2 give entries
     * "0", "2" and "1".
     */
    public static void saveLyricMarks(int sId, List<LyricObject> lyricLines, boolean local) {
        StringBuilder lineText = new StringBuilder();
        StringBuilder lineAvg = new StringBuilder();
        StringBuilder lineWellDone = new StringBuilder();
        int partCount = 0;
        for (int i = 0; i < lyricLines.size(); i++) {
            LyricObject lrc = lyricLines.get(i);
            if (lrc.mIsPart) {
                partCount++;
                continue;
            }
            int index = i - partCount;
            switch (lrc.mType) {
                case 1:
                    lineText.append(",");
                    lineText.append(index);
                    break;
                default:
                    lineWellDone.append(",");
                    lineWellDone.append(index);
                    break;
                case 3:
                    lineAvg.append(",");
                    lineAvg.append(index);
                    break;
            }
        }
        // Drops the leading comma that every append puts before its index.
        if (lineText.length() > 0)
            lineText.deleteCharAt(0);
        if (lineAvg.length() > 0)
            lineAvg.deleteCharAt(0);
        if (lineWellDone.length() > 0)
            lineWellDone.deleteCharAt(0);

        // The song lyric file is always read from ApiConfig.rootPath whatever local is. Its UTF-8
        // text is stored Base64-encoded without line breaks under "lyric". If encoding or JSON
        // building throws, the object is still written with whatever keys were set.
        File songFile = new File(ApiConfig.rootPath + sId);
        String lrcXml = FileUtils.readText(songFile, local);
        JSONObject markObj = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            array.put(0, lineText.toString());
            array.put(1, lineWellDone.toString());
            array.put(2, lineAvg.toString());
            String baseStr = Base64.encodeToString(lrcXml.getBytes("utf-8"), Base64.NO_WRAP);
            markObj.put("lyric", baseStr);
            markObj.put("mark", array);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeText(new File(FileUtils.getLyricDir(), "lyric_mark_" + sId), markObj.toString(), false);
    }
}
