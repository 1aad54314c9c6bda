package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavovo.hsing.model.LyricObject;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

/**
 * Scrolling lyric lines for picking the part to sing: a tap on a line picks or drops it
 * (LyricObject.mIsSelected), and picked lines are highlighted.
 */
public class SlideLyricView extends ScrollView implements View.OnClickListener {

    private static final int NORMAL_COLOR = Color.WHITE;
    private static final int SELECTED_COLOR = Color.parseColor("#FFD54F");

    private final LinearLayout linesLayout;
    private ArrayList<LyricObject> lyrics = new ArrayList<LyricObject>();

    public SlideLyricView(Context context) {
        this(context, null);
    }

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
    }
}
