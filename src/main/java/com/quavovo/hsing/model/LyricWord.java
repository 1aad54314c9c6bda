package com.quavovo.hsing.model;

import java.io.Serializable;

/**
 * One word of a lyric line (LyricObject.wordList).
 */
public class LyricWord implements Serializable {
    public String word;
    /** how long the word is sung, in ms */
    public long lineTime;
    /** when the word ends, in ms from the song start; set by LyricObject.changeWordList */
    public long endTime;
    /** drawn width of the word, cached by the lyric view */
    public float txtLength;

    public LyricWord(String word, long lineTime) {
        this.word = word;
        this.lineTime = lineTime;
    }

    public LyricWord(String word, long endTime, long lineTime) {
        this.word = word;
        this.endTime = endTime;
        this.lineTime = lineTime;
    }
}
