/*
 * Static helpers that set up a Toolbar's title area, menu and search bar. Most title helpers first
 * call resetTitle, which blanks the built-in title and makes the toolbar the activity's support
 * action bar. They then remove the view tagged "tag_title_view" and add the new one under that
 * tag, so repeated calls replace the custom title instead of stacking titles. Title TextViews they
 * create also carry the id toolbar_title, which setTitleText and setTitleWithNavIconAndStyle look
 * up. Each helper decides the navigation icon and its listener, and some clear the icon.
 */
package com.quavovo.hsing.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.views.MenuBarLayout;

public class ToolbarHelper {

    /**
     * Needs a support action bar already set, for example by a helper that ran resetTitle;
     * otherwise getSupportActionBar returns null.
     */
    public static void setBackgroundColor(AppCompatActivity mActivity, int color) {
        mActivity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * A style of 0 selects TitleTextStyle. The view is neither added nor tagged here; the caller
     * does that.
     */
    public static TextView createTitleView(Toolbar mToolbar, String title, int style) {
        TextView mTitle = new TextView(mToolbar.getContext());
        ActionBar.LayoutParams params = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        mTitle.setLayoutParams(params);
        mTitle.setText(title);
        mTitle.setId(R.id.toolbar_title);
        // 设置单行
        mTitle.setSingleLine(true);
        // 设置省略
        mTitle.setEllipsize(TextUtils.TruncateAt.END);

        if (style != 0) {
            mTitle.setTextAppearance(mToolbar.getContext(), style);
        } else {
            mTitle.setTextAppearance(mToolbar.getContext(), R.style.TitleTextStyle);
        }

        return mTitle;
    }

    /**
     * Blanking the title keeps the toolbar's own title text from showing beside the custom view.
     */
    private static void resetTitle(Toolbar mToolbar, AppCompatActivity mActivity) {
        mToolbar.setTitle("");
        mActivity.setSupportActionBar(mToolbar);
    }

    /**
     * Places the menu at the end of the toolbar under the tag "tag_menu_view". An earlier menu
     * view is not removed, so each call adds another one.
     */
    public static MenuBarLayout addMenuView(Toolbar mToolbar, Menu menu,
                                            MenuBarLayout.OnMenuItemClickListener listener) {
        MenuBarLayout mMenu = new MenuBarLayout(mToolbar.getContext());
        mMenu.setTag("tag_menu_view");
        mMenu.setMenu(menu, listener);
        ActionBar.LayoutParams params = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        mMenu.setLayoutParams(params);
        mToolbar.addView(mMenu);

        // Cleared only after setMenu has been given the menu; clearing first would hand it an
        // empty menu.
        menu.clear();
        return mMenu;
    }

    /**
     * Shows a plain centred title and removes the navigation icon, so no back button appears.
     */
    public static View setTitleView(Toolbar mToolbar, AppCompatActivity mActivity,
                                    String title, int style) {
        resetTitle(mToolbar, mActivity);

        mToolbar.removeView(mToolbar.findViewWithTag("tag_title_view"));

        TextView mTitle = createTitleView(mToolbar, title, style);
        mTitle.setTag("tag_title_view");
        mToolbar.addView(mTitle);

        mToolbar.setNavigationIcon(null);

        return mTitle;
    }

    /**
     * Unlike createTitleView, it sets a white colour and a 22dp size directly instead of using a
     * text appearance.
     */
    public static TextView createWhiteTitleView(Toolbar mToolbar, String title, int style) {
        TextView mTitle = new TextView(mToolbar.getContext());
        ActionBar.LayoutParams params = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        mTitle.setLayoutParams(params);
        mTitle.setText(title);
        mTitle.setId(R.id.toolbar_title);
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        // dipToPx turns 22dp into pixels, which is why the unit given is COMPLEX_UNIT_PX.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.dipToPx(22.0f));
        mTitle.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.pure_white));
        return mTitle;
    }

    public static void setTitleWithBackButton(Toolbar mToolbar, AppCompatActivity mActivity,
                                              String title, View.OnClickListener listener) {
        setTitleWithBackIcon(mToolbar, mActivity, title, listener, 0);
    }

    /**
     * Returned without being attached to anything. Both lines are white, and the view gets neither
     * the title tag nor the toolbar_title id.
     */
    public static View createTwoLineTitle(Toolbar mToolbar, CharSequence title, CharSequence subTitle) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(mToolbar.getContext())
                .inflate(R.layout.actionbar_title_sub, null);
        TextView titleView = (TextView) layout.findViewById(R.id.actionbar_title);
        TextView subTitleView = (TextView) layout.findViewById(R.id.actionbar_title_sub);
        titleView.setText(title);
        titleView.setTextColor(mToolbar.getContext().getResources().getColor(R.color.pure_white));
        subTitleView.setText(subTitle);
        subTitleView.setTextColor(mToolbar.getContext().getResources().getColor(R.color.pure_white));
        return layout;
    }

    /**
     * Needs a tagged title view already on the toolbar, or getLayoutParams throws; the helpers
     * here give their views Toolbar.LayoutParams. START gravity replaces the centring, and a
     * 14.67dp start margin is added.
     */
    public static void alignTitleStart(Toolbar mToolbar) {
        View titleView = mToolbar.findViewWithTag("tag_title_view");

        Toolbar.LayoutParams params = (Toolbar.LayoutParams) titleView.getLayoutParams();
        params.gravity = Gravity.START;
        // setMarginStart follows right-to-left layouts on API 17 and later, and leftMargin stands
        // in for it on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginStart(ScreenUtils.dipToPx(14.67f));
        } else {
            params.leftMargin = ScreenUtils.dipToPx(14.67f);
        }

        titleView.setLayoutParams(params);
        // Only text views get the 22dp size; other custom views keep their own.
        if (titleView instanceof TextView) {
            ((TextView)titleView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        }
    }

    /**
     * A null icon leaves the existing navigation icon and its listener as they were.
     */
    public static void setCustomTitleView(Toolbar mToolbar, AppCompatActivity mActivity, View titleView,
                                          Drawable icon, View.OnClickListener listener) {
        resetTitle(mToolbar, mActivity);

        ActionBar.LayoutParams params = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        titleView.setLayoutParams(params);

        mToolbar.removeView(mToolbar.findViewWithTag("tag_title_view"));
        titleView.setTag("tag_title_view");
        mToolbar.addView(titleView);
        if (icon != null) {
            mToolbar.setNavigationIcon(icon);
            mToolbar.setNavigationOnClickListener(listener);
        }
    }

    /**
     * A full-width view with a 14.67dp end margin and no gravity. It is tagged as the title so
     * that later helpers replace it.
     */
    public static void setEndAlignedView(Toolbar mToolbar, AppCompatActivity mActivity, View titleView) {
        resetTitle(mToolbar, mActivity);

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.setMarginEnd(ScreenUtils.dipToPx(14.67f));
        } else {
            params.rightMargin = ScreenUtils.dipToPx(14.67f);
        }
        titleView.setLayoutParams(params);

        mToolbar.removeView(mToolbar.findViewWithTag("tag_title_view"));
        titleView.setTag("tag_title_view");
        mToolbar.addView(titleView);
    }

    /**
     * Looks the view up by id, so it reaches views built by createTitleView or
     * createWhiteTitleView and does nothing when none is found.
     */
    public static void setTitleText(Toolbar mToolbar, String title) {
        TextView titleText = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public static void setTitleWithNavIcon(Toolbar mToolbar, AppCompatActivity mActivity,
                                           int titleResId, Drawable icon, View.OnClickListener listener) {
        setTitleWithNavIconAndStyle(
                mToolbar, mActivity, ResourceManager.getInstance().getString(titleResId),
                icon, listener, 0);
    }

    public static void setTitleWithNavIconDefault(Toolbar mToolbar, AppCompatActivity mActivity,
                                                  String title, Drawable icon, View.OnClickListener listener) {
        setTitleWithNavIconAndStyle(mToolbar, mActivity, title, icon, listener, 0);
    }

    /**
     * Shared by the nav-icon and back-icon helpers, and passing a null icon clears the navigation
     * icon.
     */
    public static void setTitleWithNavIconAndStyle(Toolbar mToolbar, AppCompatActivity mActivity,
                                                   String title, Drawable icon, View.OnClickListener listener,
                                                   int style) {
        resetTitle(mToolbar, mActivity);

        mToolbar.removeView(mToolbar.findViewWithTag("tag_title_view"));
        // The tagged view is already gone, so this finds only an untagged toolbar_title view, such
        // as one from a layout. That view is reused with the new text and does not get the style;
        // otherwise a new styled view is created.
        TextView titleView = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        if (titleView == null) {
            titleView = createTitleView(mToolbar, title, style);
            titleView.setTag("tag_title_view");
            mToolbar.addView(titleView);
        } else {
            titleView.setText(title);
        }

        // Applied again so that a reused view also keeps its title to one line and ellipsizes it.
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        mToolbar.setNavigationIcon(icon);
        mToolbar.setNavigationOnClickListener(listener);
    }

    /**
     * Shows a white 22dp title with no navigation icon.
     */
    public static View setTitleViewWithStyle(Toolbar mToolbar, AppCompatActivity mActivity, String title, int style) {
        resetTitle(mToolbar, mActivity);

        mToolbar.removeView(mToolbar.findViewWithTag("tag_title_view"));

        TextView mTitle = createWhiteTitleView(mToolbar, title, style);
        mTitle.setTag("tag_title_view");
        mToolbar.addView(mTitle);

        mToolbar.setNavigationIcon(null);

        return mTitle;
    }

    public static void setTitleResource(Toolbar mToolbar, AppCompatActivity mActivity, int res) {
        setTitleString(mToolbar, mActivity,
                ResourceManager.getInstance().getString(res));
    }

    public static void setTitleString(Toolbar mToolbar, AppCompatActivity mActivity, String title) {
        setTitleView(mToolbar, mActivity, title, 0);
    }

    /**
     * Uses the back-button selector drawable as the navigation icon.
     */
    public static void setTitleWithBackIcon(Toolbar mToolbar, AppCompatActivity mActivity,
                                            String title, View.OnClickListener listener, int style) {
        setTitleWithNavIconAndStyle(mToolbar, mActivity, title,
                mToolbar.getContext().getResources().getDrawable(R.drawable.selector_ab_back_btn),
                listener, style);
    }

    public static void setTitleResourceWithListener(Toolbar mToolbar, AppCompatActivity mActivity,
                                                    int titleRes, View.OnClickListener listener) {
        setTitleWithBackIcon(mToolbar, mActivity,
                ResourceManager.getInstance().getString(titleRes), listener, 0);
    }

    /**
     * Like setTitleWithBackIcon, but it always creates a new view, and setMaxEms(14) caps its
     * width at 14 ems.
     */
    public static void setTitleWithBackListener(Toolbar mToolbar, AppCompatActivity mActivity,
                                                String title, View.OnClickListener listener) {
        resetTitle(mToolbar, mActivity);

        mToolbar.removeView(mToolbar.findViewWithTag("tag_title_view"));

        TextView mTitle = createTitleView(mToolbar, title, 0);
        mTitle.setMaxEms(14);
        mTitle.setTag("tag_title_view");
        mToolbar.addView(mTitle);
        mToolbar.setNavigationIcon(R.drawable.selector_ab_back_btn);
        mToolbar.setNavigationOnClickListener(listener);
    }

    /**
     * Returns the EditText so that the caller can attach its own search listeners.
     */
    public static EditText addSearchBar(Toolbar mToolbar, AppCompatActivity mActivity,
                                        View.OnClickListener mBackListener) {
        resetTitle(mToolbar, mActivity);

        LayoutInflater inflater = mActivity.getLayoutInflater();
        RelativeLayout searchView = (RelativeLayout) inflater.inflate(R.layout.search_layout, null);
        final EditText editText = (EditText) searchView.findViewById(R.id.editText);
        editText.setHint(ResourceManager.getInstance().getString(R.string.input_search));     // 设置提示信息
        final Button button = (Button) searchView.findViewById(R.id.delete_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher below, which hides this button.
                editText.setText("");
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Trimming means text such as "  " hides the clear button while " a " shows it.
                String key = s.toString().trim();
                if (key.length() > 0) {
                    button.setVisibility(View.VISIBLE);
                } else {
                    button.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The search view fills the toolbar's full width and height.
        mToolbar.addView(
                searchView,
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));

        mToolbar.setNavigationIcon(R.drawable.selector_ab_back_btn);
        mToolbar.setNavigationOnClickListener(mBackListener);

        return editText;
    }

    /**
     * FLAG_TRANSLUCENT_STATUS exists only from API 19, so on older versions this does nothing.
     */
    public static void enableTranslucentStatusBar(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
