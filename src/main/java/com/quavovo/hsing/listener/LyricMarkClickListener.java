package com.quavovo.hsing.listener;

import android.view.View;

/**
 * Click on a lyric line of the lyric marking list.
 */
public interface LyricMarkClickListener {
    void onLyricClick(View view, int position);
}
