/*
 * Shows a star level as a background image plus one or two digit images, chosen by building
 * drawable names at runtime and resolving them with getIdentifier. The background is capped at the
 * star5 image; the digit image uses one naming scheme below 5 and another from 5 up, and levels of
 * 10 or more show a tens digit and hide zeroView.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cwj.hsing.R;

public class StarView extends RelativeLayout {
    private View zeroView;
    private ImageView unitView;

    private ImageView tensView;

    public StarView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_star_view, this);
        findViews();
    }

    /**
     * Child views come from the layout XML on this path, so they are looked up in onFinishInflate.
     */
    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void findViews() {
        zeroView = findViewById(R.id.num_0);
        unitView = (ImageView) findViewById(R.id.num_1);
        tensView = (ImageView) findViewById(R.id.num_2);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViews();
    }

    /**
     * Example: 23 gives background star5, unit image star_53 and tens image star_52; 3 gives star3
     * and star_3 with zeroView shown; 7 gives star5 and star_57. getIdentifier returns 0 for a
     * name it cannot find, which setBackgroundResource treats as no background.
     */
    public void setStar(int star) {
        if (star <= 5) {
            setBackgroundResource(getResources().getIdentifier("star" + star, "drawable", getContext().getPackageName()));
        } else {
            setBackgroundResource(getResources().getIdentifier("star5", "drawable", getContext().getPackageName()));
        }
        if (star >= 10) {
            zeroView.setVisibility(View.GONE);
            tensView.setVisibility(View.VISIBLE);
            final int unit = star % 10;
            final int tens = star / 10;
            unitView.setBackgroundResource(getResources().getIdentifier("star_5" + unit, "drawable", getContext().getPackageName()));
            tensView.setBackgroundResource(getResources().getIdentifier("star_5" + tens, "drawable", getContext().getPackageName()));
        } else {
            zeroView.setVisibility(View.VISIBLE);
            tensView.setVisibility(View.GONE);
            if (star > 4) {
                unitView.setBackgroundResource(getResources().getIdentifier("star_5" + star, "drawable", getContext().getPackageName()));
            } else {
                unitView.setBackgroundResource(getResources().getIdentifier("star_" + star, "drawable", getContext().getPackageName()));
            }
        }
    }
}
