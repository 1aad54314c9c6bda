package com.quavovo.hsing.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.ClanSpaceActivity;

/**
 * Clickable text that opens ClanSpaceActivity, passing the id as "extra_clan_id".
 */
public class ClanLinkSpan extends ClickableSpan {

    public int clanId;

    public Context context;

    public ClanLinkSpan(Context context, int clanId) {
        super();
        this.context = context;
        this.clanId = clanId;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(context, ClanSpaceActivity.class);
        intent.putExtra("extra_clan_id", clanId);
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Drawn without underline and in the orange color resource, like SongLinkSpan.
        ds.setUnderlineText(false);
        ds.setColor(context.getResources().getColor(R.color.orange));
    }
}
