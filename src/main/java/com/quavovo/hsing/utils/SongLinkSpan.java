/*
 * A clickable text span that opens the song screen for its song id and draws its text orange
 * without an underline.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;

public class SongLinkSpan extends ClickableSpan {

    public int songId;

    public Context context;

    public SongLinkSpan(Context context, int songId) {
        super();
        this.context = context;
        this.songId = songId;
    }

    /**
     * Sends the given id as "extra_song_id"; onClick passes the span's own songId.
     */
    public void openSong(int which) {
        Intent intent = new Intent(context, FriendsSongActivity.class);
        intent.putExtra("extra_song_id", which);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View widget) {
        openSong(songId);
    }


    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Removes the underline the base span draws and colours the text orange.
        ds.setUnderlineText(false);
        ds.setColor(context.getResources().getColor(R.color.orange));
    }

}
