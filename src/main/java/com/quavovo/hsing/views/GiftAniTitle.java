/*
 * Shows a gift banner row: a small round avatar followed by a text line coloured in three parts.
 * The layout is built in code in the constructor, and setInfo fills it and makes the row visible.
 * The colour split assumes the text begins with the user's nickname, followed by a fixed-length
 * segment whose length comes from the integer resource gift_ani_title.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

public class GiftAniTitle extends LinearLayout {

    private RoundImageView avatarView;
    private TextView infoText;

    public GiftAniTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The avatar is a fixed 23.3dp square. The text keeps its natural size, 6dp after the
        // avatar, at 13.3sp, the default unit of setTextSize.
        LayoutParams avatarLP = new LayoutParams(ScreenUtils.dipToPx(23.3f), ScreenUtils.dipToPx(23.3f));
        avatarView = new RoundImageView(context);
        avatarView.setLayoutParams(avatarLP);
        LayoutParams infoLP = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= 17)
            infoLP.setMarginStart(ScreenUtils.dipToPx(6));
        else
            infoLP.leftMargin = ScreenUtils.dipToPx(6);
        infoText = new TextView(context);
        infoText.setTextSize(13.3f);
        infoText.setLayoutParams(infoLP);
        addView(avatarView);
        addView(infoText);
    }

    /**
     * Passes the nickname length to getColorText as the boundary of the first colour, so text must
     * start with that nickname for the colours to line up.
     */
    public void setInfo(KRoomUserInfo user, String text) {
        AppLogger.info("GiftAniTitle：setInfo", user.getNick()+"    "+text);
        ImageLoader.getInstance().displayImage(user.getSmallHeadImg(), avatarView, HSingApplication.optionsDefault);
        infoText.setText(getColorText(user.getNick().length(), text));
        setVisibility(View.VISIBLE);
    }

    /**
     * Colours characters 0 to index-1 yellow, the next N characters white and the rest green,
     * where N is gift_ani_title. Example: with nickname "Amy" (3) and N of 4, characters 0 to 2
     * are yellow, 3 to 6 are white and 7 onward are green. If info is shorter than index plus N,
     * setSpan throws IndexOutOfBoundsException.
     */
    private SpannableStringBuilder getColorText(int index, String info) {
        AppLogger.info("GiftAniTitle：getColorText", index+"    "+info);
        SpannableStringBuilder builder = new SpannableStringBuilder(info);
        ForegroundColorSpan yellowSpan = new ForegroundColorSpan(0xFFFFF077);
        ForegroundColorSpan whiteSpan = new ForegroundColorSpan(0xFFFFFFFF);
        ForegroundColorSpan greenSpan = new ForegroundColorSpan(0xFF49FF74);
        builder.setSpan(yellowSpan, 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(whiteSpan, index, index + ResourceManager.getInstance().getInteger(R.integer.gift_ani_title), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(greenSpan, index + ResourceManager.getInstance().getInteger(R.integer.gift_ani_title), info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
