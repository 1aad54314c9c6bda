/*
 * Holds one lyric line with its text, timing and duet flags, plus per-word entries. changeWordList
 * rewrites the words so their times build on the line's begintime, and getTimeLine sums the word
 * durations.
 */
package com.quavovo.hsing.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LyricObject implements Serializable {

    private static final long serialVersionUID = -8637287083329214184L;

    public static final int TYPE_MINE = 1;
    public static final int TYPE_YOURS = 2;
    public static final int TYPE_OURS = 3;



    public boolean mIsPart = false;//是否是合唱
    public boolean mIsAllLine = false;//是否是对唱整行
    public int mType;//合唱歌词类型  1:男生独唱嗨歌词  2:女生独唱嗨歌词  3:合唱歌词
    public boolean mIsSelected;// 是否排唱该歌词
    public float lrcLength;// 歌词长度
    
    public String lrc;//歌词 例如：我们得爱 快乐又加倍
    public long timeline;//时间轴 按时间段来高亮显示好
    public long begintime;//开始时间
    public long endtime;//结束时间
    public long tempBeginTime;//临时使用时间点
    public String Song;//嗨歌ID
    public String Singer;//唱歌用户ID
    
    // 歌词中一个字
    public ArrayList<LyricWord> wordList;

    /**
     * Each new LyricWord receives begintime plus the running total of durations up to and
     * including its own lineTime. With begintime 1000 and durations 200 and 300, the values are
     * 1200 and 1500, and tempBeginTime ends at 1500. A null wordList yields an empty list, and
     * either way wordList is replaced by the returned list.
     */
    public ArrayList<LyricWord> changeWordList() {
        ArrayList<LyricWord> list = new ArrayList<>();
        //将第一个字的开始时间取得
        tempBeginTime = begintime;
        if (null != wordList) {
            int size = wordList.size();
            for (int i = 0; i < size; i++) {
                LyricWord word = new LyricWord(wordList.get(i).word, tempBeginTime + (wordList.get(i).lineTime), wordList.get(i).lineTime);
                tempBeginTime += wordList.get(i).lineTime;
                list.add(word);
            }
        }
        wordList = list;
        return list;
    }

    /**
     * 获得这句的时间，每个字累计加起来
     * @return
     */
    public long getTimeLine() {
        // A null or empty wordList gives 0, and the sum neither reads nor sets the timeline field.
        long Time = 0;
        if (wordList != null && wordList.size() > 0) {
            int size = wordList.size();
            for (int i = 0; i < size; i++) {
                Time += wordList.get(i).lineTime;

            }
        }
        return Time;
    }
}
