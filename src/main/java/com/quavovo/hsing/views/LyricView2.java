/*
 * Draws lines of lyric text onto a Canvas handed in by a host, with a tint that sweeps across the
 * current line word by word as the time from a PlaybackClock advances. Each draw call picks one of
 * three layouts: a scrolling column with the sweep, a two-row duet, or a fixed two-line view.
 * Before drawing the scrolling column, the class reads the clock, eases baseY toward a target
 * position and recomputes currentLine and currentWord through updateCurrentLine. The update step
 * and the draw step share lyricList, baseY, currentLine, currentWord, wordProgress and the two
 * Paints. Nothing is drawn until setClipRect has stored a non-null Rect, and positions depend on
 * setViewWidth, setViewHeight and a font-size setter having been called.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.model.LyricWord;
import com.quavovo.hsing.utils.LyricFileUtils;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Not a View subclass: the host must call draw(Canvas) itself and pass its size in through
 * setViewWidth and setViewHeight.
 */
public class LyricView2
{

    /**
     * init replaces this with a synchronized list, but setLyrics and both load methods swap in
     * whatever list they are given or returned, so that wrapping only lasts until the first of
     * them runs.
     */
    public List<LyricObject> lyricList = null;

    /**
     * MAX_VALUE means there is no count limit. Drawing then stops only at the view's top edge and,
     * for lines below the current one in multi-line mode, at 8/9 of the height. When both counts
     * are 0, the highlighted line is pinned at 20dp from the top.
     */
    private int upLineCount = Integer.MAX_VALUE;
    private int downLineCount = Integer.MAX_VALUE;

    /**
     * Consecutive baselines are fontSize + lineGap apart. setFontSizeCompact changes this gap to
     * 6.33dp and setCompactMode(true) changes it to 12dp.
     */
    public int lineGap = ScreenUtils.dipToPx(16);

    /**
     * Lines whose mIsPart flag is set are drawn this many pixels higher than their slot.
     */
    public int partOffset = ScreenUtils.dipToPx(10);
    private Paint normalPaint = new Paint();
    private Paint highlightPaint = new Paint();
    /**
     * With SRC_ATOP, the highlight rectangle only lands on pixels already present in the saved
     * layer, which are the glyphs just drawn. The tint therefore takes the shape of the letters
     * instead of filling a box.
     */
    private PorterDuffXfermode xferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

    private PlaybackClock clock;

    private Bitmap lyricBitmap;
    private RectF highlightArea = new RectF();
    private RectF clipRect = new RectF();

    private int songId;

    /**
     * This is the index of the line being sung. updateCurrentLine sets it, and in multi-line mode
     * the draw pass also moves it to whichever line crosses highlightY.
     */
    private int currentLine = 0;
    private float textX;
    private float fontSize = 0;
    private float highlightFontSize = 0;
    private int dotFontSize = ScreenUtils.dipToPx(8);//小圆点的大小

    /**
     * Index into the current line's wordList; it is kept within the list's bounds before it is
     * read.
     */
    private int currentWord = 0;

    /**
     * The sweep starts here. The x offsets of the earlier words and the progress through the
     * current word are added to it.
     */
    private float lineStartX = 0;

    /**
     * lastWordIndex and lastLineIndex hold the word and line seen on the previous draw, so the
     * sweep can tell when either has changed.
     */
    private long lastWordIndex = 0;

    private long lastLineIndex = 0;

    /**
     * Counts draw steps into the current word. Each step covers 50 units of the word's lineTime.
     */
    private int wordProgress = 0;

    private long lastTime = 0;

    /**
     * When true, draw uses the scrolling layout; when false, it uses the fixed two-line layout.
     * loadLyricsById passes the inverse of this flag to the loader.
     */
    private boolean lyricMode = true;

    /**
     * When true, draw uses the duet layout regardless of lyricMode.
     */
    private boolean compactMode = false;

    private Context context;

    private Rect clipArea = null;
    /**
     * Last non-null line, word and word list. They stand in when the current entry is null, so a
     * missing entry repeats the previous frame's content.
     */
    private LyricObject lastLyric;
    private LyricWord lastWord;
    private ArrayList<LyricWord> lastWordList;

    /**
     * computeScrollOffset eases the current line toward viewHeight / scale, so the default of 2
     * targets the vertical middle.
     */
    private float scale = 2.0f;
    private int viewWidth;
    private int viewHeight;

    private float baseY;

    private int highlightColor;

    /**
     * When true, the clock is not read. Lines stand still, and currentLine follows the guide line
     * at highlightY as baseY is moved from outside.
     */
    private boolean multiLineMode;

    /**
     * This stays 0 until updateProgress first sees the scroll settle, and hasHighlight reports
     * false while it is 0.
     */
    private float highlightY;

    /**
     * Set by setBaseY when the new baseY is larger than the old one. The multi-line pass uses it
     * to choose whether to test lines above or below the current one against highlightY.
     */
    private boolean scrollingUp;

    //--------------------------------
    // 倒计时
    private boolean countdownActive;
    /**
     * countdownLine is the line the countdown leads into, and countdownEnd is the clock time at
     * which it finishes. countdownSeconds is what remains, and countdownPassed records that the
     * line before countdownLine has been reached.
     */
    private int countdownLine;
    private long countdownEnd;
    private float countdownSeconds;
    private boolean countdownPassed;
    //--------------------------------

    public LyricView2(Context context)
    {
        init(context);
    }

    /**
     * Reads the clock, updates the countdown, moves baseY one easing step, then recomputes the
     * current line and ends the countdown once its target line is reached. It does nothing without
     * a clock, for example after release.
     */
    private void updateProgress()
    {
        if (clock != null)
        {
            long currentTime = clock.getMillisecond();
            // During a countdown, the time is held no earlier than 4 s before its end. An early
            // clock therefore shows the full three-dot stage instead of a larger remainder.
            if (countdownActive)
            {
                if(currentTime < countdownEnd-4000L){
                    currentTime = countdownEnd-4000L;
                }
            }

            // Example: countdownEnd 10000 and a clock of 5000 are clamped to 6000, giving 4.0 s. A
            // clock of 8500 gives 1.5 s, and any time past 10000 gives 0.
            if (countdownEnd - currentTime>=0)
            {
                countdownSeconds = (countdownEnd - currentTime)/1000f;
                if(countdownSeconds <= 0){
                    countdownSeconds = 0;
                }
            } else {
                if (countdownSeconds != 0)
                {
                    countdownSeconds = 0;
                }
            }

            // highlightY is fixed once, on the first frame where the remaining scroll is under a
            // pixel and baseY has been set. It is placed half a gap below baseY.
            float d = computeScrollOffset();
            if (highlightY == 0 && d < 1 && baseY != 0)
            {
                highlightY = baseY + lineGap/2;
            }

            // Subtracting the offset each frame moves the text up by a sixth of the remaining
            // distance, so the scroll slows as it nears the target.
            setBaseY(baseY - d);

            // 时间提前0.35秒计算
            int nextLine = updateCurrentLine(currentTime - 350);
            if(countdownActive && (nextLine == 0 || nextLine < countdownLine)){
                countdownPassed = true;
            }
            // The countdown only ends after it has been passed and the current line equals
            // countdownLine. A line already past the target when the countdown started does not
            // end it.
            if(countdownPassed && nextLine == countdownLine){
                countdownActive = false;

            }
        }
    }

    /**
     * Duet mode uses this: it only advances line and word from the clock, without scrolling or
     * countdown handling.
     */
    private void syncToClock(){
        if (clock != null)
        {
            long currentTime = clock.getMillisecond();
            // 时间提前0.35秒计算
            updateCurrentLine(currentTime - 350);
        }
    }

    public void init(Context context)
    {
        this.context = context;
        // The highlight colour depends on ApiConfig.appName. setHighlightColor can override it
        // later, but the paint only picks up the new value when the sweep sets it on the next
        // draw.
        lyricList = Collections.synchronizedList(new ArrayList<LyricObject>());
        if (ApiConfig.appName.equals("oksing")){
            highlightColor = HSingApplication.getInstance().getResources().getColor(R.color.orange);
        }else if (ApiConfig.appName.equals("gosing")){
            highlightColor = HSingApplication.getInstance().getResources().getColor(R.color.orange_yellow0);
        }else {
            highlightColor = HSingApplication.getInstance().getResources().getColor(R.color.orange_yellow);
        }
        normalPaint.setTextAlign(Paint.Align.CENTER);
        normalPaint.setColor(0xFFFFFFFF);
        // Other lines are white at 0x99 alpha. The draw passes overwrite colour and alpha per
        // line, so this is only the starting state.
        normalPaint.setAlpha(0x99);
        normalPaint.setAntiAlias(true);
        normalPaint.setShadowLayer(ScreenUtils.dipToPx(1), 0, ScreenUtils.dipToPx(1), 0x80000000);

        highlightPaint.setTextAlign(Paint.Align.CENTER);
        highlightPaint.setColor(highlightColor);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setShadowLayer(ScreenUtils.dipToPx(1), 0, ScreenUtils.dipToPx(1), 0x80000000);
    }


    /**
     * Up counts lines drawn above the current one and down counts lines below it; setMaxLines sets
     * both to the same value.
     */
    public  void setLineRange(int up, int down){
        upLineCount = up;
        downLineCount = down;
    }

    /**
     * 获取歌词集合
     * @return 集合
     */
    public List<LyricObject> getLyricList(){
        return lyricList;
    }

    public int getCurrentLine(){
        return currentLine;
    }

    public void setViewWidth(int mWidth)
    {
        viewWidth = mWidth;
        // textX depends on the paint's current alignment. Calling this after setCenterMode keeps
        // the two consistent.
        textX = highlightPaint.getTextAlign() == Paint.Align.LEFT ? 0 : viewWidth * 0.5f;
    }

    public float getBaseY()
    {
        return baseY;
    }

    public float getFontSize()
    {
        return fontSize;
    }


    /**
     * The marker line at index 0 is removed for the write, so only real lines are saved, and it is
     * then put back at the front. Every remaining line has mType set to 1, which stays on the list
     * after saving, so applyLineColor then draws them in red.
     */
    public void saveLyrics()
    {
        if (lyricList != null && lyricList.size() > 0){
            LyricObject intro = lyricList.get(0);
            boolean hasIntro = false;
            if ("\u25cf \u25cf \u25cf".equals(intro.lrc)){
                hasIntro = lyricList.remove(intro);
            }

            for(LyricObject lo : lyricList){
                lo.mType = 1;
            }
            // The target file is named by songId under ApiConfig.rootPath. songId is 0 unless one
            // of the load methods ran.
            LyricFileUtils.applyLyricMarks(new File(ApiConfig.rootPath, songId+""), lyricList, 1);

            if (hasIntro){
                lyricList.add(0, intro);
            }
        }
    }

    public boolean isCountdownActive() {
        return countdownActive;
    }

    /**
     * Dropping the clock makes updateProgress and syncToClock skip all work until setClock is
     * called again.
     */
    public void release()
    {
        if (lyricBitmap != null)
        {
            lyricBitmap.recycle();
            lyricBitmap = null;
        }

        clock = null;
    }

    public void reset()
    {
        lastTime = 0;
        currentWord = 0;
        currentLine = 0;
        wordProgress = 0;
        // Clearing lineChanged here is what re-arms the flag that the scrolling pass sets when the
        // line index changes. baseY and the countdown fields are left as they are.
        lineChanged = false;
    }

    /** For a new song: back to the first line and the top position (reset() keeps the scroll). */
    public void resetLyric()
    {
        reset();
        baseY = 0;
    }

    /**
     * The highlighted line and the other lines share LARGE_TEXT_SIZE. On a special channel, both
     * are 15.33dp instead.
     */
    public boolean setFontSizeLarge()
    {
        fontSize = LARGE_TEXT_SIZE;
        highlightFontSize = fontSize;
        if (ApiConfig.isSpecialChannel()){
            fontSize = highlightFontSize = ScreenUtils.dipToPx(15.33f);
        }
        normalPaint.setTextSize(fontSize);
        highlightPaint.setTextSize(highlightFontSize);

        return true;
    }

    public boolean setFontSizeMedium()
    {
        // This only applies while no font size has been set yet, and returns false if one has. The
        // highlighted line gets SMALL_TEXT_SIZE while the others get LARGE_TEXT_SIZE.
        if(fontSize != 0){
            return false;
        }
        fontSize = LARGE_TEXT_SIZE;
        highlightFontSize = SMALL_TEXT_SIZE;
        if (ApiConfig.isSpecialChannel()){
            fontSize = highlightFontSize = ScreenUtils.dipToPx(15.33f);
        }
        normalPaint.setTextSize(fontSize);
        highlightPaint.setTextSize(highlightFontSize);
        return true;
    }

    /**
     * The other lines get 17.33dp and the highlighted line SMALL_TEXT_SIZE, unless the special
     * channel override applies.
     */
    public boolean setFontSizeSmall()
    {
        fontSize = ScreenUtils.dipToPx(17.33f);
        highlightFontSize = SMALL_TEXT_SIZE;
        if (ApiConfig.isSpecialChannel()){
            fontSize = highlightFontSize = ScreenUtils.dipToPx(15.33f);
        }
        normalPaint.setTextSize(fontSize);
        highlightPaint.setTextSize(highlightFontSize);
        return true;
    }

    /**
     * Besides the text size, this also shrinks lineGap and partOffset for a tighter column, and
     * the later draw passes keep those values.
     */
    public boolean setFontSizeCompact()
    {
        fontSize = highlightFontSize = ScreenUtils.dipToPx(17.33f);
        if (ApiConfig.isSpecialChannel()){
            fontSize = highlightFontSize = ScreenUtils.dipToPx(15.33f);
        }
        normalPaint.setTextSize(fontSize);
        highlightPaint.setTextSize(highlightFontSize);
        lineGap = ScreenUtils.dipToPx(6.33f);
        partOffset = ScreenUtils.dipToPx(4);
        return true;
    }

    public void setCurrentLine(int line){
        currentLine = line;
    }

    public void setViewHeight(int mHeight)
    {
        viewHeight = mHeight;
    }

    /**
     * This is the scrolling layout. It draws the current line and its neighbours around baseY,
     * either with the timed sweep or, in multi-line mode, as a still column that reselects the
     * current line.
     */
    private void drawNormalLines(Canvas canvas)
    {
        if (currentLine >= lyricList.size())
        {
            return;
        }

        LyricWord word;
        LyricObject lyric = lyricList.get(currentLine);
        // A null entry falls back to the previous frame's line. If there is none yet, nothing is
        // drawn.
        if (lyric == null)
        {
            lyric = lastLyric;
        }
        else
        {
            lastLyric = lyric;
        }

        if (lyric == null)
        {
            return;
        }

        ArrayList<LyricWord> wordList = lyric.wordList;

        // Picks the word to sweep. With no word list, currentWord is 0. An out-of-range index is
        // clamped to the last word, or to an empty placeholder for an empty list.
        if (wordList == null)
        {
            word = null;
            currentWord = 0;
        }
        else if(currentWord >= wordList.size() || currentWord < 0)
        {
            if(wordList.size() == 0){
                  currentWord = 0;
                  word = new LyricWord("", 0);
            } else {
                currentWord = wordList.size() - 1;
                word = wordList.get(currentWord);
            }
        }
        else
        {

            if(wordList.size() == 0){
                return;
            }
            if(wordList.size() <= currentWord){
                return;
            }
            word = wordList.get(currentWord);
        }

        if(word == null){
            word = lastWord;
        } else {
            lastWord = word;
        }


        if(wordList == null){
            wordList = lastWordList;
        } else {
            lastWordList = wordList;
        }

        // A zero-length placeholder keeps the sweep arithmetic from reading a null word when no
        // earlier word exists.
        if(word == null){
            word = new LyricWord("", 0);
        }

        // The red guide line at highlightY marks the selection point. The paint keeps that red
        // until the next draw sets it again.
        if (multiLineMode)
        {
            highlightPaint.setColor(context.getResources().getColor(R.color.red));
            canvas.drawLine(0, highlightY, ScreenUtils.getScreenWidth(), highlightY + ScreenUtils.dipToPx(1), highlightPaint);

            int current = currentLine;
            LyricObject centerLyric = lyricList.get(current);
            // The current line is drawn fully opaque white. The text uses the dot size for the
            // marker line from createIntroLine and fontSize otherwise.
            float y = this.baseY + ((fontSize + lineGap) * currentLine);
            if(centerLyric.mIsPart){
                y = y - partOffset;
            }

            normalPaint.setColor(0xFFFFFFFF);
            normalPaint.setAlpha(0xFF);
            if ("\u25cf \u25cf \u25cf".equals(centerLyric.lrc)){
                normalPaint.setTextSize(dotFontSize);
            } else {
                normalPaint.setTextSize(fontSize);
            }
            canvas.drawText(centerLyric.lrc, textX, y, normalPaint);

            boolean isPart = centerLyric.mIsPart;

            int n = 0;
            // This walks upward until upLineCount lines are drawn or a baseline would sit above y
            // = 0. The line just above a part line stays opaque; the others use 0x66 alpha.
            for (int i = current-1; i >= 0; i--)
            {
                n++;
                if(n > upLineCount){
                    break;
                }
                LyricObject lrcObj = lyricList.get(i);
                if (baseY + (fontSize + lineGap) * i < 0)
                {
                    break;
                }
                normalPaint.setColor(0xFFFFFFFF);
                if (i == current - 1 && isPart)
                {
                    normalPaint.setAlpha(0xFF);
                }
                else
                {
                    normalPaint.setAlpha(0x66);
                }

                float y2 = this.baseY + ((fontSize + lineGap) * i);
                if(lrcObj.mIsPart){
                    y2 = y2 - partOffset;
                }

                // While baseY is increasing, the topmost drawn line at or below highlightY minus
                // half a gap becomes current. This takes effect on the next frame, because current
                // was read before the loops.
                if(scrollingUp){

                    if((y2 + lineGap/2) >= highlightY){
                        currentLine = i;
                    }
                }
                if ("\u25cf \u25cf \u25cf".equals(lrcObj.lrc)){
                    normalPaint.setTextSize(dotFontSize);
                } else {
                    normalPaint.setTextSize(fontSize);
                }
                canvas.drawText(lrcObj.lrc, textX, y2, normalPaint);
            }

            n = 0;
            for (int i = current + 1; i < lyricList.size(); i++)
            {
                n++;
                if(n > downLineCount){
                    break;
                }
                LyricObject lrcObj = lyricList.get(i);
                // viewHeight / 9 is integer division. A height of 1000 gives 111 * 8 = 888 px as
                // the lowest baseline drawn.
                if (baseY + (fontSize + lineGap) * i > viewHeight/9 * 8)
                {
                    break;
                }
                normalPaint.setColor(0xFFFFFFFF);
                if (i == current + 1 && lrcObj.mIsPart)
                {
                    normalPaint.setAlpha(0xFF);
                }
                else
                {
                    normalPaint.setAlpha(0x66);
                }

                normalPaint.setTextSize(fontSize);
                float y2 = this.baseY + ((fontSize + lineGap) * i);
                if(lrcObj.mIsPart){
                    y2 = y2 - partOffset;
                }

                // While baseY is not increasing, the lowest drawn line whose text top plus half a
                // gap is above highlightY becomes current.
                if(!scrollingUp){
                    if((y2 - fontSize - lineGap/2) < highlightY){
                        currentLine = i;
                    }
                }

                canvas.drawText(lrcObj.lrc, textX, y2, normalPaint);

            }

        }
        else
        {
            String s;

            // A countdown draws a dot pattern on the current line's row instead of its text: three
            // dots above 2 s left, two dots above 1 s, and one dot otherwise.
            if (countdownActive)
            {
                highlightPaint.setColor(0xFFFFFFFF);
                float y = this.baseY + ((fontSize + lineGap) * currentLine);
                if(countdownSeconds > 2){
                    s = "\u25cf\u25cf\u25cf";
                } else if(countdownSeconds > 1){
                    s = "\u25cf\u25cf  ";
                } else  {
                    s = "\u25cf    ";
                }
                highlightPaint.setTextSize(dotFontSize);

                canvas.drawText(s, textX, y, highlightPaint);
            }
            else
            {

                highlightPaint.setColor(0xFFFFFFFF);
                highlightPaint.setAlpha(0xCC);
                highlightPaint.measureText(lyric.lrc);
                // h is the full text height, ascent to descent. It sizes both the saved layer and
                // the highlight band.
                int h = (int) (highlightPaint.descent() - highlightPaint.ascent());

                float y;

                y = this.baseY + ((fontSize + lineGap) * currentLine);

                if(lyric.mIsPart){
                    y = y - partOffset;
                }

                // With both line counts at 0, only this line matters, so it sits at 20dp instead
                // of following baseY.
                if ((downLineCount == 0 && upLineCount==0)){
                    y = ScreenUtils.dipToPx(20);
                }
                clipRect.left = 0;
                clipRect.right = viewWidth;
                // The layer extends 20dp above the text top and 20dp below the baseline area. This
                // gives the shadow room, and restoreToCount composites only this band.
                clipRect.top = y - h - ScreenUtils.dipToPx(20);
                clipRect.bottom = clipRect.top + h + ScreenUtils.dipToPx(20)*2;

                int sc = canvas.saveLayer(clipRect, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

                applyLineColor(highlightPaint, lyric);
                highlightPaint.setAlpha(0xCC);
                // The base text keeps its mType colour at 0xCC alpha. The sweep later tints part
                // of it in highlightColor.
                if("\u25cf \u25cf \u25cf".equals(lyric.lrc)){
                    highlightPaint.setTextSize(dotFontSize);
                } else {
                    highlightPaint.setTextSize(highlightFontSize);
                }
                canvas.drawText(lyric.lrc, textX, y, highlightPaint);

                // Progress restarts at 1 when the word index moves to 0, moves forward by exactly
                // one, or the line has a single word. Larger jumps keep the old progress.
                if (currentWord != lastWordIndex && (currentWord == 0 || currentWord - lastWordIndex == 1 || wordList.size() == 1))
                {
                    wordProgress = 1;
                    lastWordIndex = currentWord;
                }
                // A line change resets the word and progress and raises the public lineChanged
                // flag, which only reset() clears in this class.
                if (lastLineIndex != currentLine)
                {
                    lastLineIndex = currentLine;
                    currentWord = 0;
                    wordProgress = 0;
                    lineChanged = true;
                }

                // Progress is held at the word's end. If lineTime is 500 and wordProgress reaches
                // 11, then 550 > 500 drops it to 10, the full word, and the later ++ brings it
                // back to 11.
                if ((wordProgress * 50) > word.lineTime)
                {
                    wordProgress--;
                }

                // Example: a word with lineTime 500 and txtLength 100 px gives 10 steps of 10 px.
                // At progress 3, the sweep is 30 px into the word.
                float wordProgressStep = word.lineTime / 50f;
                float wordLengthStep = word.txtLength / wordProgressStep;
                float wordLengthSum = 0;
                for (int i = 0; i < currentWord; i++)
                {
                    if (i < wordList.size())
                    {
                        wordLengthSum += wordList.get(i).txtLength;
                    }
                }
                // The sweep ends at the line's left edge plus the widths of all earlier words plus
                // the partial width. For lines marked mIsAllLine, it covers the whole width.
                float xEnd = lineStartX + wordLengthSum + (wordLengthStep * wordProgress);
                if (lyric.mIsAllLine){
                    xEnd = viewWidth;
                }
                highlightArea.right = xEnd;
                highlightArea.left= 0;
                highlightArea.top = y - h - ScreenUtils.dipToPx(4);
                highlightArea.bottom = y + ScreenUtils.dipToPx(7);

                highlightPaint.setXfermode(xferMode);
                highlightPaint.setColor(highlightColor);
                canvas.drawRect(highlightArea, highlightPaint);
                highlightPaint.setXfermode(null);

                canvas.restoreToCount(sc);
            }

            // The step counter advances once per draw call, including during a countdown, so the
            // sweep speed is tied to how often draw runs.
            wordProgress++;

            // Lines above are hidden during a countdown; lines below are still drawn.
            if (!countdownActive)
            {
                int n = 0;
                for (int i = currentLine - 1; i >= 0; i--)
                {
                    n++;
                    if(n > upLineCount){
                        break;
                    }
                    if (baseY + (fontSize + lineGap) * i < 0)
                    {
                        break;
                    }
                    LyricObject lrcObj = lyricList.get(i);
                    applyLineColor(normalPaint, lrcObj);
                    normalPaint.setAlpha(0x66);
                    float y = this.baseY + ((fontSize + lineGap) * i);
                    // When the current line is a part line, the line just above it is drawn opaque
                    // in highlightColor. It is also not shifted by partOffset, while other part
                    // lines are.
                    if (i == currentLine - 1 && lyricList.get(currentLine).mIsPart)
                    {
                        normalPaint.setColor(highlightColor);
                        normalPaint.setAlpha(0xFF);
                    }
                    else
                    {
                        if(lrcObj.mIsPart){
                            y = y - partOffset;
                        }
                    }
                    if("\u25cf \u25cf \u25cf".equals(lrcObj.lrc)){
                        normalPaint.setTextSize(dotFontSize);
                    } else {
                        normalPaint.setTextSize(fontSize);
                    }
                    canvas.drawText(lrcObj.lrc, textX, y, normalPaint);
                }
            }

            // Lines below use their mType colour at 0x66 alpha, except that a part line right
            // after the current one is drawn opaque.
            int m = 0;
            for (int i = currentLine + 1; i < lyricList.size(); i++)
            {
                m++;
                if(m > downLineCount){
                    break;
                }
                LyricObject lrcObj = lyricList.get(i);
                applyLineColor(normalPaint, lrcObj);
                normalPaint.setAlpha(0x66);
                normalPaint.setTextSize(fontSize);
                float y = this.baseY + ((fontSize + lineGap) * i);
                if(lrcObj.mIsPart){
                    if (i == currentLine + 1)
                    {
                        normalPaint.setAlpha(0xFF);
                    }
                    y = y - partOffset;
                }
                canvas.drawText(lrcObj.lrc, textX, y, normalPaint);
            }
        }
    }

    /**
     * LARGE_TEXT_SIZE (21.33dp) is smaller than SMALL_TEXT_SIZE (24.67dp); the font-size setters
     * use them by name, not by size.
     */
    public static final float SMALL_TEXT_SIZE = ScreenUtils.dipToPx(24.67f);
    public static final float LARGE_TEXT_SIZE = ScreenUtils.dipToPx(21.33f);
    /** Default lyric font size for screens that load lyrics without a drawer. */
    public static final float textSize = SMALL_TEXT_SIZE;

    /**
     * This is the duet layout. Even lines sit on the top row against the left edge, and odd lines
     * sit one row lower against the right edge. The current line gets the sweep, and its partner
     * line is drawn plain in the other row.
     */
    private void drawDuetLines(Canvas canvas)
    {
        if (currentLine >= lyricList.size())
        {
            return;
        }

        LyricWord word;
        LyricObject lyric = lyricList.get(currentLine);
        if (lyric == null)
        {
            lyric = lastLyric;
        }
        else
        {
            lastLyric = lyric;
        }

        if (lyric == null)
        {
            return;
        }

        ArrayList<LyricWord> wordList = lyric.wordList;

        if (wordList == null)
        {
            word = null;
            currentWord = 0;
        }
        else if(currentWord >= wordList.size() || currentWord < 0)
        {
            if(wordList.size() == 0){
                currentWord = 0;
                word = new LyricWord("", 0);
            } else {
                currentWord = wordList.size() - 1;
                word = wordList.get(currentWord);
            }

        }
        else
        {

            if(wordList.size() == 0){
                return;
            }
            if(wordList.size() <= currentWord){
                return;
            }
            word = wordList.get(currentWord);
        }

        if(word == null){
            word = lastWord;
        } else {
            lastWord = word;
        }


        if(wordList == null){
            wordList = lastWordList;
        } else {
            lastWordList = wordList;
        }

        if ("\u25cf \u25cf \u25cf".equals(lyric.lrc)){
            highlightPaint.setTextSize(dotFontSize);
        } else {
            highlightPaint.setTextSize(fontSize);
        }
        int w = (int) highlightPaint.measureText(lyric.lrc);
        int h = (int) (highlightPaint.descent() - highlightPaint.ascent());

        float x;
        float y;
        // Under centre alignment, x = w / 2 puts the text between 0 and w, and viewWidth - w / 2
        // puts it flush with the right edge.
        if (currentLine % 2 == 0){
            x = w/2;
            y = baseY;
        } else {
            x = viewWidth - w/2;
            y = baseY + (fontSize + lineGap);
        }
        clipRect.left = 0;
        clipRect.right = viewWidth;
        clipRect.top = y - h - ScreenUtils.dipToPx(4);
        clipRect.bottom = y + ScreenUtils.dipToPx(4);
        int sc = canvas.saveLayer(clipRect, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        highlightPaint.setColor(0xFFFFFFFF);
        highlightPaint.setAlpha(0xCC);
        applyLineColor(highlightPaint, lyric);
        highlightPaint.setAlpha(0xCC);
        // The shadow colour 0x0 is fully transparent, which turns the shadow off. The change stays
        // on highlightPaint for later draws in every layout.
        highlightPaint.setShadowLayer(ScreenUtils.dipToPx(context, 1), 0, ScreenUtils.dipToPx(context, 1), 0x0);
        canvas.drawText(lyric.lrc, x, y, highlightPaint);

        if (currentWord != lastWordIndex && (currentWord == 0 || currentWord - lastWordIndex == 1 || wordList.size() == 1))
        {
            wordProgress = 1;
            lastWordIndex = currentWord;
        }
        if (lastLineIndex != currentLine)
        {
            lastLineIndex = currentLine;
            currentWord = 0;
            wordProgress = 0;
        }
        if ((wordProgress * 50) > word.lineTime)
        {
            wordProgress--;
        }
        float wordProgressStep = word.lineTime / 50f;
        float wordLengthStep = word.txtLength / wordProgressStep;
        float wordLengthSum = 0;
        for (int i = 0; i < currentWord; i++)
        {
            if (i < wordList.size())
            {
                wordLengthSum += wordList.get(i).txtLength;
            }
        }
        // The sweep starts at the line's own left edge, x - w / 2, instead of lineStartX. Outside
        // lyricMode, the whole line is tinted.
        float xEnd = x -w/2 + wordLengthSum + (wordLengthStep * wordProgress);
        if (lyric.mIsAllLine){
            xEnd = viewWidth;
        }
        if (!lyricMode){
            xEnd = viewWidth;
        }
        highlightArea.right = xEnd;
        highlightArea.left= 0;
        highlightArea.top = y - h - ScreenUtils.dipToPx(4);
        highlightArea.bottom = y + ScreenUtils.dipToPx(4);

        highlightPaint.setXfermode(xferMode);
        highlightPaint.setColor(highlightColor);
        canvas.drawRect(highlightArea, highlightPaint);
        highlightPaint.setXfermode(null);

        wordProgress++;

        canvas.restoreToCount(sc);

        // An even current line pairs with the next line on the right row, and nothing is drawn
        // there if it is the last line. An odd current line pairs with the next line on the left
        // row, or with the previous line if it is the last.
        if (currentLine % 2 == 0){
            if (lyricList.size() > currentLine+1){
                // 偶数
                LyricObject otherLyric = lyricList.get(currentLine+1);
                applyLineColor(normalPaint, otherLyric);
                normalPaint.setAlpha(0xFF);
                normalPaint.setTextSize(fontSize);
                normalPaint.setShadowLayer(ScreenUtils.dipToPx(1), ScreenUtils.dipToPx(1), ScreenUtils.dipToPx(1), 0x0);
                w = (int) normalPaint.measureText(otherLyric.lrc);
                x = viewWidth - w/2;
                y = baseY + (fontSize + lineGap);

                canvas.drawText(otherLyric.lrc, x, y, normalPaint);
            }
        } else {
            LyricObject otherLyric;
            int otherLine;
            if (lyricList.size() > currentLine+1){
                otherLine = currentLine+1;
            } else{
                otherLine = currentLine - 1;
            }

            otherLyric = lyricList.get(otherLine);
            applyLineColor(normalPaint, otherLyric);
            normalPaint.setAlpha(0xFF);
            normalPaint.setShadowLayer(ScreenUtils.dipToPx(1), ScreenUtils.dipToPx(1), ScreenUtils.dipToPx(1), 0x0);
            if ("\u25cf \u25cf \u25cf".equals(otherLyric.lrc)){
                normalPaint.setTextSize(dotFontSize);
            } else {
                normalPaint.setTextSize(fontSize);
            }
            w = (int) normalPaint.measureText(otherLyric.lrc);
            x = w/2;
            y = baseY;
            canvas.drawText(otherLyric.lrc, x, y, normalPaint);
        }
    }

    public LyricObject getCurrentLyric()
    {
        if (lyricList != null && currentLine < lyricList.size())
        {
            return lyricList.get(currentLine);
        }
        else
        {
            return null;
        }
    }

    /**
     * Example: baseY 100, fontSize 60, lineGap 48, currentLine 5, viewHeight 1200 and scale 2 give
     * f = 640 and a target of 600. It returns (640 - 600) / 6 ≈ 6.67. It returns 0 whenever the
     * line is at or above the target, so the text never scrolls down.
     */
    public float computeScrollOffset()
    {
        float f = this.baseY + (this.fontSize + this.lineGap) * this.currentLine;
        float baseHeight = viewHeight / scale;

        if (f > baseHeight)
        {
          return (this.baseY + (this.fontSize + this.lineGap) * this.currentLine - viewHeight / scale) / 6;
        }
        return 0;
    }

    /**
     * This is the fixed layout for when lyricMode is false. The current line sits at 20dp and the
     * next at 45dp, with no sweep and no use of baseY.
     */
    private void drawCompactLines(Canvas canvas)
    {
        if (currentLine >= lyricList.size())
        {
            return;
        }

        LyricObject lyric = lyricList.get(currentLine);
        if (lyric == null)
        {
            lyric = lastLyric;
        }
        else
        {
            lastLyric = lyric;
        }

        if (lyric == null)
        {
            return;
        }

        int y = ScreenUtils.dipToPx(20);

        // The marker line uses the plain paint at dot size. Every other line uses highlightPaint
        // with whatever colour and size it last held.
        if ("\u25cf \u25cf \u25cf".equals(lyric.lrc)){
            normalPaint.setTextSize(dotFontSize);
            canvas.drawText(lyric.lrc, textX, y, normalPaint);
        } else {
            canvas.drawText(lyric.lrc, textX, y, highlightPaint);
        }

        // A down count of 0 shows only the current line.
        if (downLineCount == 0)
        {
            return;
        }

        if (currentLine + 1 < lyricList.size())
        {
            LyricObject nextLyric = lyricList.get(currentLine + 1);
            int y2 = ScreenUtils.dipToPx(context, 45);
            normalPaint.setTextSize(this.fontSize);
            canvas.drawText(nextLyric.lrc, textX, y2, normalPaint);
        }
    }


    /**
     * The given list is kept by reference, so later edits here, such as trimAroundLines or
     * saveLyrics, change the caller's list too.
     */
    public void setLyrics(List<LyricObject> lyrics, int viewType){
        lyricList = lyrics;
        LyricFileUtils.markAllLines(lyricList, viewType);
    }

    public boolean lineChanged = false;

    /**
     * countdownPassed is cleared so the countdown only ends after the line before countdownLine
     * has been reached again.
     */
    public void startCountdown(int countdownLine, long countdownEnd)
    {
        this.countdownActive = true;
        this.countdownLine = countdownLine;
        this.countdownEnd = countdownEnd;

        countdownPassed = false;
    }


    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public void setHighlightColor(int color){
        highlightColor= color;
    }


    /**
     * songId is also stored for the file name used by saveLyrics.
     */
    public void loadLyricsById(int songId, boolean loadLocal, float fontSize, int viewType){

        AppLogger.info("TEST", "parseXmlToMap lyric songid ===>> " + songId);
        this.songId = songId;
        lyricList = LyricFileUtils.loadLyric(fontSize, songId, !lyricMode, loadLocal);
        LyricFileUtils.markAllLines(lyricList, viewType);
    }

    /**
     * This returns the index of the last line whose begintime is before time. For example, with
     * begintimes 0, 2000 and 5000 and time 3000, the scan counts two started lines, and the final
     * decrement gives 1.
     */
    public int updateCurrentLine(long time)
    {
        // Moving forward resumes from the current line. Time going back, or not moving, rescans
        // from 0, which handles seeking backwards.
        int start;
        if (lastTime < time)
        {
            start = currentLine;
        }
        else
        {
            start = 0;
        }

        lastTime = time;
        int size = lyricList.size();
        int line = start;
        for (int i = start; i < size; i++)
        {
            LyricObject lyricObject = lyricList.get(i);
            // A null entry anywhere in the scan aborts it and returns 0 without changing
            // currentLine.
            if(lyricObject == null){
                return 0;
            }
            long begintime = lyricObject.begintime;
            if (begintime >= lastTime)
            {
                break;
            }
            // This is the left edge of the text, measured with highlightPaint so the word
            // highlight starts where the glyphs start. It ends up holding the value for the last
            // started line.
            lineStartX = highlightPaint.getTextAlign() == Paint.Align.LEFT ? 0
                    : (viewWidth - highlightPaint.measureText(lyricObject.lrc)) / 2;
            line++;

            currentWord = 0;
            // Words are only counted and measured on the line that was current on entry.
            // currentWord is reset for every started line, so a count only survives if that line
            // is still the last started one.
            if (lyricMode && i == currentLine)
            {
                ArrayList<LyricWord> wordList = lyricObject.wordList;

                if(wordList != null){
                    for (int j = currentWord; j < wordList.size(); j++)
                    {
                        // Each word whose endTime has passed moves the index on. The index is
                        // capped at the last word, so with three finished words out of three it
                        // stays 2.
                        if (wordList.get(j).endTime <= lastTime)
                        {
                            currentWord++;
                            if (currentWord == wordList.size())
                            {
                                currentWord--;
                            }
                        }
                        String word = wordList.get(j).word;
                        float length = 0;
                        if (word != null)
                        {
                            length = highlightPaint.measureText(wordList.get(j).word);
                        }
                        wordList.get(j).txtLength = length;
                    }
                }
            }
        }
        // The loop counted one past the last started line, so this steps back. When no line from
        // start has begun, the result is start - 1, and -1 is clamped to 0 below.
        line--;

        // 倒计时期间，当前行不早于倒计时行的前一行
        if (countdownActive)
        {
            if (line < countdownLine - 1)
            {
                line = countdownLine - 1;
            }
        }

        currentLine = line;
        if (currentLine < 0){
            currentLine = 0;
            currentWord = 0;
        }

        return currentLine;
    }

    /**
     * Only the first non-null Rect is kept, and draw does nothing until one is stored.
     */
    public void setClipRect(Rect rect){
        if (clipArea == null){
            clipArea = rect;
        }
    }

    /**
     * Duet mode takes priority, then lyricMode. Multi-line mode skips the clock update, so its
     * lines only move with setBaseY.
     */
    public void draw(Canvas canvas){
        if (clipArea != null){
            if (compactMode){
                syncToClock();
                drawDuetLines(canvas);
            } else {
                if (lyricMode){
                    if(!multiLineMode){
                        updateProgress();
                    }

                    drawNormalLines(canvas);
                } else {
                    drawCompactLines(canvas);
                }
            }
        }

    }

    /**
     * mType 1 draws red, 3 draws green or purple depending on ApiConfig.appName, and any other
     * value draws white. Callers set alpha after this call because setColor replaces it.
     */
    private void applyLineColor(Paint paint, LyricObject lyricObject){
        switch (lyricObject.mType)
        {
        case 1:
            paint.setColor(context.getResources().getColor(R.color.red));
            break;
        case 2:
            paint.setColor(0xFFFFFFFF);
            break;
        case 3:
            if(ApiConfig.appName.equals("oksing")){
                paint.setColor(context.getResources().getColor(R.color.green));
            }else{
                paint.setColor(context.getResources().getColor(R.color.purple));
            }

            break;
        default:
            paint.setColor(0xFFFFFFFF);
            break;
        }
    }

    /**
     * Turning duet mode off leaves lineGap at 12dp.
     */
    public void setCompactMode(boolean compactMode){
        this.compactMode = compactMode;
        if (compactMode){
            lineGap = ScreenUtils.dipToPx(HSingApplication.getInstance(), 12);
        }
    }

    public void setLyricMode(boolean lyricMode){
        this.lyricMode = lyricMode;
    }

    public void setBaseY(float baseY)
    {
        // scrollingUp is measured against the previous value, so this must be the only writer of
        // baseY for the multi-line selection to see the direction.
        this.scrollingUp = this.baseY < baseY;
        this.baseY = baseY;
    }

    public void setMaxLines(int maxLine){
        this.upLineCount = maxLine;
        this.downLineCount = maxLine;

    }

    public void setMultiLineMode(boolean multiLineMode)
    {
        this.multiLineMode = multiLineMode;
    }

    public void setClock(PlaybackClock clock)
    {
        this.clock = clock;
    }

    /** Font size of every line, the highlighted one included. */
    public void setTextSize(float size)
    {
        fontSize = size;
        highlightFontSize = size;
        normalPaint.setTextSize(fontSize);
        highlightPaint.setTextSize(highlightFontSize);
    }

    /** Lines centred on the view (the default) or starting at its left edge. */
    public void setCenterMode(boolean centerMode)
    {
        Paint.Align align = centerMode ? Paint.Align.CENTER : Paint.Align.LEFT;
        normalPaint.setTextAlign(align);
        highlightPaint.setTextAlign(align);
        // Calling this before setViewWidth leaves textX at 0 for centred text until setViewWidth
        // recomputes it.
        textX = centerMode ? viewWidth * 0.5f : 0;
    }

    /** Whether the lines scroll with the clock; without, several lines stand still. */
    public void setScrollEnabled(boolean enabled)
    {
        // This is the inverse of setMultiLineMode; disabling scrolling stops clock reads in draw.
        setMultiLineMode(!enabled);
    }

    /** Set by showChorusMarks: the lines carry chorus parts. */
    public boolean isChorusLyric;

    /** Draws the lines as a duet, each in the colour of its part. */
    public void showChorusMarks()
    {
        // This switches draw to the duet layout and sets lineGap to 12dp.
        isChorusLyric = true;
        setCompactMode(true);
    }

    public boolean hasHighlight()
    {
        // Returns false until highlightY has been fixed by updateProgress, and always for that one
        // song id.
        return !(highlightY == 0 || songId == 52794);
    }

    public interface PlaybackClock
    {
        public long getMillisecond();
    }

    /**
     * The line starts 3000 ms before the first lyric and lasts 3000 ms. It has an empty first word
     * and three dot words of 3000 / 3 = 1000 each, so the sweep covers one dot per second.
     */
    public LyricObject createIntroLine(long firstLyricTime){
        LyricObject intro = new LyricObject();
        intro.begintime = firstLyricTime - 3000;
        intro.timeline = 3000;
        intro.Singer = "";
        intro.Song = "";
        intro.lrc = "\u25cf \u25cf \u25cf";
        ArrayList<LyricWord> wordList = new ArrayList<LyricWord>();
        int count = 4;
        LyricWord word;
        for (int i=0; i<count; i++){
            if (i == 0){
                word = new LyricWord("", 0);
            } else {
                word = new LyricWord("\u25cf", intro.timeline/(count-1));
            }
            wordList.add(word);
        }
        intro.wordList = wordList;
        intro.lrcLength = count;
        intro.changeWordList();
        return intro;
    }


    /**
     * Keeps lines upLine + 1 through downLine + 1 inclusive, so upLine 2 and downLine 5 keep
     * indices 3 to 6. It then clears the list in place and puts a new intro line timed from
     * firstLyricTime at the front.
     */
    public void trimAroundLines(long firstLyricTime, int upLine, int downLine){
        if (lyricList.isEmpty()){
            return;
        }
        List<LyricObject> result = new ArrayList<LyricObject>();
        LyricObject tempLrc;
        for (int i = 0; i < lyricList.size(); i++)
        {
            if (i < upLine+1 || i > downLine+1)
            {
                continue;
            }
            tempLrc = lyricList.get(i);
            result.add(tempLrc);
        }

        lyricList.clear();

        LyricObject intro = createIntroLine(firstLyricTime);

        lyricList.add(intro);
        lyricList.addAll(result);
    }

    /**
     * Same as loadLyricsById, but the lines come from the named file, and the lyricMode flag is
     * not passed on.
     */
    public void loadLyricsByName(int songId, boolean loadLocal, float fontSize, String fileName, int viewType){

        AppLogger.info("TEST", "parseXmlToMap lyric songid ===>> " + songId);
        this.songId = songId;
        lyricList = LyricFileUtils.parseLyric(fontSize, fileName, loadLocal);
        LyricFileUtils.markAllLines(lyricList, viewType);
    }
}
