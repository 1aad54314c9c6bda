/*
 * A popup menu built by the static create factory from a list of MenuItem2 entries. Each entry
 * becomes a row with text, an optional leading icon and an integer tag. Tapping a row dismisses
 * the popup and hands the view and its tag to the listener. toggleAtAnchor shows or hides the
 * popup beside an anchor view, first showing or hiding a red-dot flag according to AppPreferences.
 * The flag view is kept in a static field, so it belongs to the row tagged 1 in the most recently
 * created menu that had one.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;

import java.util.ArrayList;

public class DropDownMenu extends PopupWindow implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance. toggleAtAnchor uses it without a null check, so a
     * menu containing an item tagged 1 must have been created before a menu is shown.
     */
    private static ImageView flagIcon;
    private OnMenuItemSelectedListener itemListener;

    private DropDownMenu() {
    }

    /**
     * After this call, row clicks still dismiss the popup, but no listener receives the tag.
     */
    public void dismissAndClear() {
        dismiss();
        itemListener = null;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // create stores each row's tag as a boxed Integer taken from itemTag, and the cast unboxes
        // it back.
        int tag = (Integer) v.getTag();
        if (itemListener != null) {
            itemListener.onItemSelected(v, tag);
        }
    }

    public static DropDownMenu create(ArrayList<MenuItem2> items, OnMenuItemSelectedListener itemSelectedListener) {
        DropDownMenu menu = new DropDownMenu();
        menu.itemListener = itemSelectedListener;

        // The rows are inflated with the application context, because create receives no Activity.
        Context context = HSingApplication.getInstance();
        LayoutInflater inflater = LayoutInflater.from(context);
        final LinearLayout menuView = (LinearLayout) inflater.inflate(R.layout.drop_down_menu, null);
        final LinearLayout containerLayout = (LinearLayout) menuView.findViewById(R.id.drop_down_menu_container_layout);
        for (int i = 0; i < items.size(); i++) {
            MenuItem2 item = items.get(i);
            RelativeLayout menuItemLayout = (RelativeLayout) inflater.inflate(R.layout.drop_down_menu_item, null);
            TextView tView = (TextView) menuItemLayout.findViewById(R.id.drop_down_menu_item_tv);
            tView.setText(ResourceManager.getInstance().getString(item.textRes));
            tView.setSingleLine();
            if (item.iconRes != 0) {
                // On API 17 and later the relative variant puts the icon on the start side, so it
                // moves to the right in RTL layouts. Older versions always place it on the left.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    tView.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconRes, 0, 0, 0);
                } else {
                    tView.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
                }
            }

            tView.setTag(item.itemTag);
            tView.setOnClickListener(menu);
            tView.setGravity(Gravity.START | Gravity.CENTER);

            // The row whose tag is 1 provides the red-dot flag image that toggleAtAnchor shows or
            // hides.
            if (item.itemTag == 1) {
                flagIcon = (ImageView) menuItemLayout.findViewById(R.id.drop_down_menu_item_iv);
            }

            int itemHeight = context.getResources().getDimensionPixelSize(R.dimen._96px);
            containerLayout.addView(menuItemLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
            // Dividers go only between rows: three items give three rows and two dividers. Each
            // divider is inset by the _24px dimension on both sides.
            if (i < items.size() - 1) {
                View divider = new View(context);
                divider.setBackgroundResource(R.color.dialog_divider);
                int dividerHeight = context.getResources().getDimensionPixelSize(R.dimen._1px);
                int margin = context.getResources().getDimensionPixelSize(R.dimen._24px);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight);
                dividerParams.setMargins(margin, 0, margin, 0);
                containerLayout.addView(divider, dividerParams);
            }
        }

        menu.setContentView(menuView);
        menu.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        menu.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take the back key. A non-null background together with
        // outside-touchable lets a touch outside the popup dismiss it.
        menu.setFocusable(true);
        menu.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        menu.setOutsideTouchable(true);
        menu.setAnimationStyle(R.style.AnimationMessage);
        return menu;
    }

    public void toggleAtAnchor(View anchor) {
        if (!isShowing()) {
            boolean hasRedDot = AppPreferences.getInstance().hasRedDot();
            flagIcon.setVisibility(hasRedDot ? View.VISIBLE : View.GONE);
            // When ApiConfig.isGosingChannel() is true the popup is placed from the start edge,
            // otherwise from the end edge. The x offset is the anchor width plus 10dp. The y
            // offset is twice the anchor height plus the status bar height; e.g. an anchor 48px
            // high and a status bar of 72px give 168px from the top.
            int gravity = ApiConfig.isGosingChannel() ? Gravity.START : Gravity.END;
            int xoff = ScreenUtils.dipToPx(10.0F);
            int yoff = (int) (anchor.getHeight() * 2f) + ScreenUtils.getStatusBarHeight(HSingApplication.getInstance());
            showAtLocation(anchor, gravity | Gravity.TOP, anchor.getWidth() + xoff, yoff);
        } else {
            dismiss();
        }
    }

    /**
     * An iconRes of 0 means the row has no icon. itemTag is the value handed back to the listener,
     * and a tag of 1 marks the row that holds the red-dot flag.
     */
    public static class MenuItem2 {
        public int iconRes;
        public int textRes;
        public int itemTag;

        public MenuItem2(int iconRes, int textRes, int tag) {
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.itemTag = tag;
        }
    }

    public interface OnMenuItemSelectedListener {
        void onItemSelected(View view, int itemTag);
    }
}
