package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

/**
 * Scrolling lyric lines for picking the part to sing: a tap on a line picks or drops it
 * (LyricObject.mIsSelected), and picked lines are highlighted. Each tap posts the range from the
 * first to the last picked line: -46 (longer than sixty seconds) and -45 (the lines' indexes in the
 * list, whose first line is the lead-in, so the sung lines count from 1; begin and end times),
 * which SelectLyricActivity waits for.
 */
public class SlideLyricView extends ScrollView implements View.OnClickListener {

    private static final int NORMAL_COLOR = Color.WHITE;
    private static final int SELECTED_COLOR = Color.parseColor("#FFD54F");

    private final LinearLayout linesLayout;
    private ArrayList<LyricObject> lyrics = new ArrayList<LyricObject>();

    public SlideLyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linesLayout = new LinearLayout(context);
        linesLayout.setOrientation(LinearLayout.VERTICAL);
        addView(linesLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLyrics(ArrayList<LyricObject> lyrics) {
        this.lyrics = lyrics != null ? lyrics : new ArrayList<LyricObject>();
        linesLayout.removeAllViews();
        int padding = ScreenUtils.dipToPx(getContext(), 8);
        for (int i = 0; i < this.lyrics.size(); i++) {
            TextView line = new TextView(getContext());
            line.setGravity(Gravity.CENTER);
            line.setPadding(padding, padding, padding, padding);
            line.setTextSize(16);
            line.setText(this.lyrics.get(i).lrc);
            line.setTag(i);
            line.setOnClickListener(this);
            linesLayout.addView(line);
            updateLine(line, this.lyrics.get(i));
        }
    }

    private void updateLine(TextView line, LyricObject lyric) {
        line.setTextColor(lyric.mIsSelected ? SELECTED_COLOR : NORMAL_COLOR);
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        LyricObject lyric = lyrics.get(index);
        lyric.mIsSelected = !lyric.mIsSelected;
        updateLine((TextView) v, lyric);
        postRange();
    }

    private void postRange() {
        int first = -1;
        int last = -1;
        for (int i = 0; i < lyrics.size(); i++) {
            if (lyrics.get(i).mIsSelected) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        long begin = first < 0 ? 0 : lyrics.get(first).begintime;
        // The lyric reader leaves endtime unset; changeWordList leaves the line's end in tempBeginTime.
        long end = first < 0 ? 0 : lyrics.get(last).tempBeginTime;
        EventBus.EventMessage over = new EventBus.EventMessage(-46);
        over.payloadH = end - begin > 60000;
        EventBus.getInstance().post(over);
        EventBus.EventMessage range = new EventBus.EventMessage(-45);
        range.data = first;
        range.extra = last;
        range.payloadH = begin;
        range.payloadI = end;
        EventBus.getInstance().post(range);
    }
}
