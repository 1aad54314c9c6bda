package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

/**
 * Reverb picker: a row of free effects and a row of VIP effects (indices as in
 * AudioController.reverbPresetFromIndex). A tap reports the effect with true for a free effect
 * and, for a VIP one, whether the user is VIP; the caller decides and calls selectEffect with the
 * effect actually in use.
 */
public class SoundEffectView extends LinearLayout implements View.OnClickListener {

    /** Told of a picked effect; allowed is false for a VIP effect picked by a non-VIP user. */
    public interface SoundEffectListener {
        void onSoundEffectSelected(int effect, boolean allowed);
    }

    /** Effects 0..FREE_COUNT-1 are free, the rest need VIP. */
    private static final int FREE_COUNT = 5;

    private LinearLayout freeLayout;
    private LinearLayout vipLayout;
    private TextView[] effectViews;
    private boolean vip;
    private int selectedEffect = -1;
    private boolean darkStyle;
    private SoundEffectListener listener;

    public SoundEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_sound_effect, this);
        freeLayout = (LinearLayout) findViewById(R.id.sound_effect_free_ll);
        vipLayout = (LinearLayout) findViewById(R.id.sound_effect_vip_ll);
        String[] names = context.getResources().getStringArray(R.array.sound_effect_names);
        effectViews = new TextView[names.length];
        int padding = ScreenUtils.dipToPx(context, 10);
        for (int i = 0; i < names.length; i++) {
            TextView view = new TextView(context);
            view.setText(names[i]);
            view.setGravity(Gravity.CENTER);
            view.setPadding(padding, padding, padding, padding);
            view.setTag(i);
            view.setOnClickListener(this);
            effectViews[i] = view;
            (i < FREE_COUNT ? freeLayout : vipLayout).addView(view);
        }
        updateViews();
    }

    /** isVip: whether the user may use the VIP effects; effect: the one in use. */
    public void setup(boolean isVip, int effect, SoundEffectListener listener) {
        this.vip = isVip;
        this.listener = listener;
        selectEffect(effect);
    }

    public void setVip(boolean isVip) {
        this.vip = isVip;
    }

    public void selectEffect(int effect) {
        selectedEffect = effect;
        updateViews();
    }

    /** true: light text for a dark background. */
    public void setLayoutStyle(boolean dark) {
        darkStyle = dark;
        int color = dark ? Color.WHITE : Color.parseColor("#333333");
        ((TextView) findViewById(R.id.sound_effect_title_tv)).setTextColor(color);
        ((TextView) findViewById(R.id.vip_effect_tv)).setTextColor(color);
        updateViews();
    }

    /** Smaller items and no section titles, for narrow screens. */
    public void compactLayout() {
        findViewById(R.id.sound_effect_title_tv).setVisibility(GONE);
        findViewById(R.id.vip_effect_tv).setVisibility(GONE);
        int padding = ScreenUtils.dipToPx(getContext(), 6);
        for (TextView view : effectViews) {
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(12);
        }
    }

    private void updateViews() {
        int normal = darkStyle ? Color.WHITE : Color.parseColor("#333333");
        for (int i = 0; i < effectViews.length; i++) {
            boolean selected = i == selectedEffect;
            effectViews[i].setSelected(selected);
            effectViews[i].setTextColor(selected ? Color.parseColor("#FF6A3D") : normal);
        }
    }

    @Override
    public void onClick(View v) {
        int effect = (Integer) v.getTag();
        boolean allowed = effect < FREE_COUNT || vip;
        if (listener != null) {
            listener.onSoundEffectSelected(effect, allowed);
        } else if (allowed) {
            selectEffect(effect);
        }
    }
}
