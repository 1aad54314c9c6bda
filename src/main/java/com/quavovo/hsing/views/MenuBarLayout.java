/*
 * Turns an Android Menu into a horizontal row of clickable icon views. Each view takes its menu
 * item's id, so a click is reported back as that id. setMenu stores the one listener before adding
 * the views, so every added icon reports to it.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavovo.hsing.utils.ScreenUtils;

public class MenuBarLayout extends LinearLayout implements View.OnClickListener
{
    private OnMenuItemClickListener menuClickListener;

    public MenuBarLayout(Context context)
    {
        super(context);
        initLayout();
    }

    private void initLayout()
    {
        setGravity(Gravity.CENTER_VERTICAL);
        // A 10dp end padding keeps the last icon off the trailing edge.
        setPaddingRelative(0, 0, ScreenUtils.dipToPx(10f), 0);
    }

    @Override
    public void onClick(View v)
    {
        menuClickListener.onMenuItemClick(v.getId());
    }

    public void setMenu(Menu menu, OnMenuItemClickListener listener)
    {
        menuClickListener = listener;
        // Items are appended and existing children are kept, so a second setMenu call adds the
        // icons again after the first set.
        for(int i = 0; i<menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            addMenuItem(item.getItemId(), item.getIcon());
        }
    }

    private void addMenuItem(int id, Drawable icon)
    {
        int startPadding = 0;
        // Only icons after the first get a 10dp start margin. This gives 10dp gaps between icons
        // and none before the first.
        if(getChildCount()!=0)
        {
            startPadding = ScreenUtils.dipToPx(10f);
        }

        TextView menuView = new TextView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // setMarginStart exists from API 17. Older versions fall back to a plain left margin.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            params.setMarginStart(startPadding);
        }
        else
        {
            params.leftMargin = startPadding;
        }

        menuView.setId(id);
        menuView.setLayoutParams(params);
        // The icon is set as the background of a text-less TextView, so the wrap_content size
        // comes from the drawable.
        menuView.setBackground(icon);
        menuView.setOnClickListener(this);
        addView(menuView);


    }

    public interface OnMenuItemClickListener
    {
        void onMenuItemClick(int id);
    }
}
