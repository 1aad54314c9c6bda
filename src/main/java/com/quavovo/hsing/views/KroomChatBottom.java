package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

/**
 * Button row of the room's bottom bar. Each item's id is also its view's id, so one click
 * listener can switch on it; checkable items report to the checked-change listener instead.
 * The mic item (8) can carry a count of connection requests, and the treasure item keeps the
 * state the room last sent for it.
 */
public class KroomChatBottom extends LinearLayout {

    public static class ChatBottomItem {
        protected final int id;
        protected final int iconId;
        protected final boolean enabled;

        public ChatBottomItem(int id, int iconId) {
            this(id, iconId, true);
        }

        public ChatBottomItem(int id, int iconId, boolean enabled) {
            this.id = id;
            this.iconId = iconId;
            this.enabled = enabled;
        }

        View createView(Context context) {
            ImageView view = new ImageView(context);
            view.setBackgroundResource(iconId);
            return view;
        }
    }

    /** An on/off button; enabled false shows it greyed out. */
    public static class CheckableItem extends ChatBottomItem {
        public CheckableItem(int id, int iconId, boolean enabled) {
            super(id, iconId, enabled);
        }

        @Override
        View createView(Context context) {
            CheckBox view = new CheckBox(context);
            view.setButtonDrawable(null);
            view.setBackgroundResource(iconId);
            return view;
        }
    }

    public static class TreasureItem extends ChatBottomItem {
        public TreasureItem(int id) {
            super(id, R.drawable.kroom_treasure);
        }
    }

    private OnClickListener clickListener;
    private CompoundButton.OnCheckedChangeListener checkedListener;
    private TextView connectText;
    private int[] treasureInfo;

    public KroomChatBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    }

    public void setListeners(OnClickListener clickListener, CompoundButton.OnCheckedChangeListener checkedListener) {
        this.clickListener = clickListener;
        this.checkedListener = checkedListener;
    }

    public void setItems(ChatBottomItem... items) {
        resetItems();
        int size = ScreenUtils.dipToPx(getContext(), 36);
        int margin = ScreenUtils.dipToPx(getContext(), 6);
        for (ChatBottomItem item : items) {
            View view = item.createView(getContext());
            view.setId(item.id);
            view.setEnabled(item.enabled);
            if (view instanceof CompoundButton) {
                ((CompoundButton) view).setOnCheckedChangeListener(checkedListener);
            } else {
                view.setOnClickListener(clickListener);
            }
            LayoutParams params = new LayoutParams(size, size);
            params.leftMargin = margin;
            params.rightMargin = margin;
            if (item.id == 8) {
                // The mic item carries the request count in its top corner.
                FrameLayout frame = new FrameLayout(getContext());
                frame.addView(view, new FrameLayout.LayoutParams(size, size));
                connectText = new TextView(getContext());
                connectText.setTextColor(Color.WHITE);
                connectText.setTextSize(10);
                connectText.setBackgroundColor(Color.RED);
                connectText.setVisibility(GONE);
                frame.addView(connectText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
                addView(frame, params);
            } else {
                addView(view, params);
            }
        }
    }

    public void resetItems() {
        removeAllViews();
        connectText = null;
    }

    public View findItemView(int id) {
        return findViewById(id);
    }

    public void setItemChecked(int id, boolean checked) {
        View view = findViewById(id);
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setChecked(checked);
        }
    }

    /** Number of connection requests on the mic item; 0 hides it. */
    public void setConnectTvText(int count) {
        if (connectText != null) {
            connectText.setText(String.valueOf(count));
            connectText.setVisibility(count > 0 ? VISIBLE : GONE);
        }
    }

    /** What the room last sent about the treasure box: boxes left and seconds until the next. */
    public void setTreasureData(int count, int seconds) {
        treasureInfo = new int[]{count, seconds};
    }

    /** {boxes left, seconds until the next}, or null before the room sent any. */
    public int[] getTreasureInfo() {
        return treasureInfo;
    }

    /** The bar's left edge inside its parent, margin included. */
    public int getLeftMargin() {
        int margin = 0;
        if (getLayoutParams() instanceof MarginLayoutParams) {
            margin = ((MarginLayoutParams) getLayoutParams()).leftMargin;
        }
        return margin + getPaddingLeft();
    }

    /** Left edge of the gift item (1) inside the bar, or 0 without one. */
    public int getGiftTabLeft() {
        View gift = findViewById(1);
        if (gift == null) {
            return 0;
        }
        View child = gift.getParent() == this ? gift : (View) gift.getParent();
        return child.getLeft();
    }

    public int getGiftTabLeftAndPaddingLeft() {
        return getGiftTabLeft() + getLeftMargin();
    }

    public void applyCenteredLayout() {
        setGravity(Gravity.CENTER);
    }

    public void applyRightLayout() {
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    }
}
