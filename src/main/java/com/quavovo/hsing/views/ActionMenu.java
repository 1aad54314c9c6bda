/*
 * Builds a BaseDialog2 anchored to the bottom of the screen. Its content view holds an optional
 * title and a ListView backed by MenuAdapter. The adapter and the current tap listener live in a
 * MenuHolder kept as the content view's tag. setItemClickListener and update find that holder
 * again through the dialog, so a menu can be changed after it is created. Every public factory
 * calls build and differs only in the title, the icon array and whether it shows the dialog.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom menu: a list of ActionMenuItems in a BaseDialog2 at the bottom of the screen. The create
 * variants build the dialog unshown, show() also shows it. A tap is passed to the listener with
 * the item's position and, as id, the item's type (its position when it has none).
 */
public class ActionMenu {

    /** Item styles used when the item has no icon. */
    public static final int STYLE_CANCEL = -1;
    public static final int STYLE_NORMAL = 0;
    /**
     * Any value other than STYLE_CANCEL and STYLE_WARNING is drawn like STYLE_NORMAL.
     */
    public static final int STYLE_WARNING = 1;

    public static class ActionMenuItem {
        private String text;
        private int textId;
        /** True: {@link #iconOrStyle} is a drawable shown before the text; false: a STYLE_*. */
        private boolean hasIcon;
        private int iconOrStyle;
        /**
         * -1 means no type; getItemId then reports the position instead.
         */
        private int type = -1;
        /**
         * 0 keeps the layout's size.
         */
        private float textSize;
        /**
         * Returned by getData for the caller's own use; the adapter never reads it.
         */
        private Object data;

        public ActionMenuItem(String text, boolean hasIcon, int iconOrStyle) {
            this.text = text;
            this.hasIcon = hasIcon;
            this.iconOrStyle = iconOrStyle;
        }

        public ActionMenuItem(String text, boolean hasIcon, int iconOrStyle, int type) {
            this(text, hasIcon, iconOrStyle);
            this.type = type;
        }

        public ActionMenuItem(String text, boolean hasIcon, int iconOrStyle, int type, Object data) {
            this(text, hasIcon, iconOrStyle, type);
            this.data = data;
        }

        /**
         * The resource-id constructors leave text null, so getText resolves textId through
         * ResourceManager on every call.
         */
        public ActionMenuItem(int textId, boolean hasIcon, int iconOrStyle, int type) {
            this.textId = textId;
            this.hasIcon = hasIcon;
            this.iconOrStyle = iconOrStyle;
            this.type = type;
        }

        /** textSize in sp; 0 keeps the layout's size. */
        public ActionMenuItem(int textId, boolean hasIcon, int iconOrStyle, float textSize, Object data) {
            // This constructor leaves type at -1.
            this.textId = textId;
            this.hasIcon = hasIcon;
            this.iconOrStyle = iconOrStyle;
            this.textSize = textSize;
            this.data = data;
        }

        public String getText() {
            // Literal text takes priority over textId. When both are unset the result is null.
            if (text == null && textId != 0) {
                return ResourceManager.getInstance().getString(textId);
            }
            return text;
        }

        public int getType() {
            return type;
        }

        public Object getData() {
            return data;
        }
    }

    private static class MenuAdapter extends BaseAdapter {
        private final Context context;
        private List<ActionMenuItem> items;
        /**
         * May be null. When given, icons[i] is drawn for position i instead of the item's own
         * icon.
         */
        private final int[] icons;
        /**
         * The layout's text size in px, read from the first inflated row. A recycled row may still
         * carry another item's sp size, so rows without their own size are set back to this one.
         */
        private float layoutTextSize;

        MenuAdapter(Context context, List<ActionMenuItem> items, int[] icons) {
            this.context = context;
            // A null list becomes empty, so getCount returns 0.
            this.items = items != null ? items : new ArrayList<ActionMenuItem>();
            this.icons = icons;
        }

        void setItems(List<ActionMenuItem> items) {
            this.items = items != null ? items : new ArrayList<ActionMenuItem>();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ActionMenuItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            int type = items.get(position).getType();
            // An item with type 7 at position 2 reports id 7; an item with type -1 there reports
            // 2.
            return type != -1 ? type : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.action_menu_item, null);
                layoutTextSize = ((TextView) convertView.findViewById(R.id.action_menu_item_text)).getTextSize();
            }
            ActionMenuItem item = getItem(position);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.action_menu_item_icon);
            TextView textView = (TextView) convertView.findViewById(R.id.action_menu_item_text);
            textView.setText(item.getText());
            if (item.textSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
            } else if (layoutTextSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSize);
            }
            int icon = 0;
            // The icon array wins for the positions it covers. Past its end, the item's own
            // drawable is used when hasIcon is set.
            if (icons != null && position < icons.length) {
                icon = icons[position];
            } else if (item.hasIcon) {
                icon = item.iconOrStyle;
            }
            if (icon != 0) {
                iconView.setImageResource(icon);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
            // When hasIcon is set, iconOrStyle holds a drawable, so such items always use the
            // normal colour.
            int style = item.hasIcon ? STYLE_NORMAL : item.iconOrStyle;
            if (style == STYLE_CANCEL) {
                textView.setTextColor(Color.parseColor("#999999"));
            } else if (style == STYLE_WARNING) {
                textView.setTextColor(Color.parseColor("#FF4040"));
            } else {
                textView.setTextColor(Color.parseColor("#333333"));
            }
            return convertView;
        }
    }

    /** What a menu keeps in its content view's tag: its items and its listener. */
    private static class MenuHolder {
        MenuAdapter adapter;
        AdapterView.OnItemClickListener listener;
    }

    private static BaseDialog2 build(Context context, List<ActionMenuItem> items, String title,
                                     AdapterView.OnItemClickListener listener, int[] icons) {
        final BaseDialog2 dialog = new BaseDialog2(context, R.style.dialog);
        View contentView = View.inflate(context, R.layout.action_menu, null);
        TextView titleView = (TextView) contentView.findViewById(R.id.action_menu_title);
        // The visibility is only changed when a title is given; otherwise the view keeps the
        // layout's setting.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        ListView listView = (ListView) contentView.findViewById(R.id.action_menu_list);
        // The click handler below and the content view's tag share this one holder. A listener
        // later placed in the holder therefore takes effect without registering it again.
        final MenuHolder holder = new MenuHolder();
        holder.adapter = new MenuAdapter(context, items, icons);
        holder.listener = listener;
        listView.setAdapter(holder.adapter);
        // Listeners find the menu through the list's tag, for example to dismiss it.
        listView.setTag(dialog);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a listener, the dialog stays open unless the listener dismisses it. Without
                // one, a tap only dismisses it.
                if (holder.listener != null) {
                    holder.listener.onItemClick(parent, view, position, id);
                } else {
                    dialog.dismiss();
                }
            }
        });
        contentView.setTag(holder);
        dialog.setContentView(contentView);
        // getWindow can return null, in which case the dialog keeps its default size and position.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
        return dialog;
    }

    private static MenuHolder holderOf(BaseDialog2 dialog) {
        // Finds the holder only while the list is a direct child of the inflated root that carries
        // the tag. Otherwise, or for a null dialog, it returns null and the callers do nothing.
        View list = dialog != null ? dialog.findViewById(R.id.action_menu_list) : null;
        if (list != null && list.getParent() instanceof View
                && ((View) list.getParent()).getTag() instanceof MenuHolder) {
            return (MenuHolder) ((View) list.getParent()).getTag();
        }
        return null;
    }

    public static BaseDialog2 create(Context context, List<ActionMenuItem> items,
                                     AdapterView.OnItemClickListener listener) {
        return build(context, items, null, listener, null);
    }

    /** icons[i] is drawn before item i. */
    public static BaseDialog2 create(Context context, List<ActionMenuItem> items,
                                     AdapterView.OnItemClickListener listener, int[] icons) {
        return build(context, items, null, listener, icons);
    }

    public static BaseDialog2 createDialog(Context context, List<ActionMenuItem> items,
                                           AdapterView.OnItemClickListener listener) {
        return build(context, items, null, listener, null);
    }

    public static BaseDialog2 createDialog(Context context, List<ActionMenuItem> items, boolean showTitle,
                                           String title, AdapterView.OnItemClickListener listener) {
        // With showTitle false the title is dropped.
        return build(context, items, showTitle ? title : null, listener, null);
    }

    public static BaseDialog2 createMenu(Context context, List<ActionMenuItem> items,
                                         AdapterView.OnItemClickListener listener) {
        return build(context, items, null, listener, null);
    }

    public static BaseDialog2 createMenu(Context context, List<ActionMenuItem> items,
                                         AdapterView.OnItemClickListener listener, int[] icons) {
        return build(context, items, null, listener, icons);
    }

    public static BaseDialog2 createMenuDialog(Context context, List<ActionMenuItem> items,
                                               AdapterView.OnItemClickListener listener) {
        return build(context, items, null, listener, null);
    }

    /**
     * The only factory that also shows the dialog.
     */
    public static BaseDialog2 show(Context context, List<ActionMenuItem> items,
                                   AdapterView.OnItemClickListener listener) {
        BaseDialog2 dialog = build(context, items, null, listener, null);
        dialog.show();
        return dialog;
    }

    /**
     * Replaces the listener of a menu made by this class; any other dialog is left unchanged.
     */
    public static void setItemClickListener(AdapterView.OnItemClickListener listener, BaseDialog2 dialog) {
        MenuHolder holder = holderOf(dialog);
        if (holder != null) {
            holder.listener = listener;
        }
    }

    /**
     * Null items empty the menu; the list is redrawn through notifyDataSetChanged.
     */
    public static void update(List<ActionMenuItem> items, BaseDialog2 dialog) {
        MenuHolder holder = holderOf(dialog);
        if (holder != null) {
            holder.adapter.setItems(items);
        }
    }
}
