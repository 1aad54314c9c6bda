/*
 * A clickable text span that opens a user's space, a song's friends page or a web page, depending
 * on which target its constructor set, and draws as orange text without an underline.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;

public class LinkSpan extends ClickableSpan {

    private int userId;
    private String songId;
    private String url;

    private Context context;

    public LinkSpan(int uid, Context context) {
        userId = uid;
        this.context = context;
    }

    public LinkSpan(String url, Context context) {
        super();
        this.url = url;
        this.context = context;
    }

    public LinkSpan(Context context, String songId) {
        this.songId = songId;
        this.context = context;
    }

    private void openUserSpace() {
        final Intent intent = new Intent(context, UserSpaceActivity.class);
        intent.putExtra("uid", userId);
        // NEW_TASK lets the start succeed when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void openSongFriends() {
        final Intent intent = new Intent(context, FriendsSongActivity.class);
        // Integer.valueOf throws NumberFormatException if songId is not a decimal integer.
        intent.putExtra("extra_song_id", Integer.valueOf(songId));
        context.startActivity(intent);
    }

    @Override
    public void onClick(View widget) {
        // Each target is checked on its own and opens its screen when set; each constructor sets
        // exactly one of them.
        if (0 != userId) {
            openUserSpace();
        }
        if (!TextUtils.isEmpty(songId)) {
            openSongFriends();
        }
        if (!TextUtils.isEmpty(url)) {
            final Intent intent = new Intent(context, BaseWebViewActivity.class);
            // &uid=#ID#&token=#TOKEN# is appended with an ampersand, so url is expected to carry a
            // query string already.
            String augmentedUrl = url + "&uid=#ID#&token=#TOKEN#";
            intent.putExtra("base_webview_url", augmentedUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    //超链接形式
    @Override
    public void updateDrawState(TextPaint ds) {
        // Keeps the base link styling but removes the underline and sets the orange color.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setColor(HSingApplication.getInstance().getResources().getColor(R.color.orange));
    }
}
