/*
 * Turns a state number and a song into the button's label and colour. setState picks a string
 * resource and a colour for each state, but state 2 shows the download percentage instead.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.utils.ResourceManager;

/**
 * The action button of a song row, labelled by the song's state: 1 not downloaded, 2 downloading
 * (with the percentage), 3 ready to sing, 4 ready and not picked for the radio room, 5 picked.
 */
public class SongStateBtView extends AppCompatTextView {


    public SongStateBtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void setFromType(int fromType) {
    }

    public void setState(int state, Song song) {
        int textId;
        // Accent colour for every state except 2 and 5, which are grey.
        int color = Color.parseColor("#FF6A3D");
        switch (state) {
            case 1:
                textId = R.string.song_state_download;
                break;
            case 2:
                // State 2 sets its own text and colour and returns early; a null song reads as 0%.
                setText((song != null ? song.getDownloadProgress() : 0) + "%");
                setTextColor(Color.parseColor("#999999"));
                return;
            case 4:
                textId = R.string.song_state_select;
                break;
            case 5:
                textId = R.string.song_state_selected;
                color = Color.parseColor("#999999");
                break;
            // Any state not listed, 3 included, shows the sing label, so a state of 0 or 7 also
            // reads as sing.
            default:
                textId = R.string.song_state_sing;
                break;
        }
        setText(ResourceManager.getInstance().getString(textId));
        setTextColor(color);
    }
}
