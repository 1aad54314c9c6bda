/*
 * Builds a grid menu for a radio room whose items depend on the room's live type and on the user's
 * role. updateMenuMode reads room and user info from KRoomJNI, picks menuMode, rebuilds the item
 * list through buildItems and refreshes the adapter. The constructor leaves the list empty, so
 * that call must come before the menu shows anything. Tapping a cell sends the item's type code to
 * onItemAction. That method either acts at once, as for mute and the country flag, or asks the
 * shared KRoomDialogManager to open another dialog. The notice and rename actions are held in
 * flags until onDismiss runs.
 */
package com.quavovo.hsing.dialog;

import JNI.pack.KRoomJNI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.agora.AgoraImpl;
import com.quavovo.hsing.listener.CardMuteListener;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.model.KRoomInfo;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.AppFlavor;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.views.card.BasePopupWindow;

import java.util.ArrayList;

public class RadioMorePopup extends BasePopupWindow implements View.OnClickListener {
    /**
     * Set by item type 9 and cleared in onDismiss, where it makes the controller call
     * showSharePopup once the menu has closed.
     */
    private boolean pendingRename;
    /**
     * Set by item type 0 and cleared in onDismiss, where it makes the controller call
     * showGiftPopup once the menu has closed.
     */
    private boolean pendingExit;
    /**
     * Holds 0 to 3, set in updateMenuMode; it selects which item set and column count buildItems
     * produces.
     */
    private int menuMode; // 主版管理对话框类型
    private GridView gridView;
    private MoreAdapter adapter;
    private ArrayList<MoreItem> items;
    private KRoomDialogManager controller; // 控制器，管理一系列动作
    /**
     * Mirrors the remote-audio mute state. It starts from AgoraImpl and afterwards changes only
     * through updateMuteItem, and it decides which mute icon and label are built.
     */
    private boolean muted;
    /**
     * Used only by the share item (type 6), which calls it without a null check, so it must be set
     * before that item can be tapped.
     */
    private CardMuteListener actionListener;

    public RadioMorePopup(Context context) {
        super(context);
        muted = AgoraImpl.getInstance().isRemoteMuted();
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_kroom_radio_more, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.pop_style);
        setDimBackground(false);
        initViews();
        setupDefaults();
    }

    /**
     * Rebuilds items for the current menuMode. Modes 0 and 3 use three columns with null in the
     * first and last cells, so the single real item sits in the middle. Modes 1 and 2 use five
     * columns. Types 3 (mute) and 6 (share) take the same slot: the room owner gets share and
     * everyone else gets mute. Any other mode leaves both the list and the column count as they
     * were.
     */
    private void buildItems(boolean refreshAnimate) {
        switch (menuMode) {
            case 0:
                gridView.setNumColumns(3);
                items.clear();
                items.add(null);

                MoreItem first;
                if (muted) {
                    first = new MoreItem(3, R.drawable.voice_tc_jinyin2, R.string.mute_cancel);
                } else {
                    first = new MoreItem(3, R.drawable.voice_tc_jinyin, R.string.mute);
                }
                items.add(first);
                items.add(null);

                return;
            case 1:
                gridView.setNumColumns(5);
                items.clear();

                first = new MoreItem(0, R.drawable.voice_tc_gonggao, R.string.kroom_notice);
                items.add(first);

                first = new MoreItem(1, R.drawable.voice_tc_fengsuo, R.string.lock);
                items.add(first);

                first = new MoreItem(2, R.drawable.voice_tc_jinyan, R.string.ban_to_post);
                items.add(first);

                // The owner is found by comparing uids; when owner info is missing, the user is
                // treated as a non-owner and gets the mute item.
                KRoomUserInfo ownerInfo = KRoomHandler.getInstance().getOwnerInfo();
                if (ownerInfo != null && ownerInfo.getUid() == KRoomJNI.getMyUid()) {
                    first = new MoreItem(6, R.drawable.voice_tc_fenxiang, R.string.share);
                } else {
                    if (muted) {
                        first = new MoreItem(3, R.drawable.voice_tc_jinyin2, R.string.mute_cancel);
                    } else {
                        first = new MoreItem(3, R.drawable.voice_tc_jinyin, R.string.mute);
                    }
                }
                items.add(first);

                // 是否显示 ”专场模式“ 选项
                if (KRoomHandler.getInstance().getOwnerInfo() != null) {
                    if (KRoomHandler.getInstance().isReadOnly()) {
                        first = new MoreItem(8, R.drawable.mode_single, R.string.mode_single);
                    } else {
                        first = new MoreItem(8, R.drawable.mode_multiple, R.string.mode_multiple);
                    }
                    items.add(first);
                }

                first = new MoreItem(9, R.drawable.mode_change_name, R.string.radio_room_name);
                items.add(first);

                // Shown only when the app flavor supports countries and the user has a nonzero
                // zone code. The label offers the opposite of the room's current hidden_country
                // flag.
                if (AppFlavor.supportsCountry() && UserInfoManager.getInstance().getCurrentUser().countryZoneCode != 0) {
                    if (KRoomJNI.fetchKRoomInfo().getPropers().getHidden_country()) {
                        first = new MoreItem(10, R.drawable.voice_tc_guoji_off, R.string.show_country);
                    } else {
                        first = new MoreItem(10, R.drawable.voice_tc_guoji_on, R.string.hide_country);
                    }
                    items.add(first);
                }
                return;
            case 2:
                gridView.setNumColumns(5);
                items.clear();

                first = new MoreItem(0, R.drawable.voice_tc_gonggao, R.string.kroom_notice);
                items.add(first);

                first = new MoreItem(1, R.drawable.voice_tc_fengsuo, R.string.lock);
                items.add(first);

                first = new MoreItem(2, R.drawable.voice_tc_jinyan, R.string.ban_to_post);
                items.add(first);

                ownerInfo = KRoomHandler.getInstance().getOwnerInfo();
                if (ownerInfo != null && ownerInfo.getUid() == KRoomJNI.getMyUid()) {
                    first = new MoreItem(6, R.drawable.voice_tc_fenxiang, R.string.share);
                } else {
                    if (muted) {
                        first = new MoreItem(3, R.drawable.voice_tc_jinyin2, R.string.mute_cancel);
                    } else {
                        first = new MoreItem(3, R.drawable.voice_tc_jinyin, R.string.mute);
                    }
                }
                items.add(first);
                // The set-singer item (type 5) exists only in this owner mode for live type 5.
                first = new MoreItem(5, R.drawable.voice_tc_shezhi, R.string.set_singer);
                items.add(first);

                // 是否显示：专场模式 / 多人开唱
                if (KRoomHandler.getInstance().getOwnerInfo() != null && refreshAnimate) {
                    if (KRoomHandler.getInstance().isReadOnly()) {
                        first = new MoreItem(8, R.drawable.mode_single, R.string.mode_single);
                    } else {
                        first = new MoreItem(8, R.drawable.mode_multiple, R.string.mode_multiple);
                    }
                    items.add(first);
                }

                first = new MoreItem(9, R.drawable.mode_change_name, R.string.radio_room_name);
                items.add(first);

                if (AppFlavor.supportsCountry() && UserInfoManager.getInstance().getCurrentUser().countryZoneCode != 0) {
                    if (KRoomJNI.fetchKRoomInfo().getPropers().getHidden_country()) {
                        first = new MoreItem(10, R.drawable.voice_tc_guoji_off, R.string.show_country);
                    } else {
                        first = new MoreItem(10, R.drawable.voice_tc_guoji_on, R.string.hide_country);
                    }
                    items.add(first);
                }
                return;
            case 3:
                gridView.setNumColumns(3);
                items.clear();
                items.add(null);

                // 操作项2
                KRoomUserInfo roomUserInfo = KRoomHandler.getInstance().getOwnerInfo();
                // A mode-3 user is normally not the owner, so this usually yields the mute item,
                // but the owner check is still applied.
                if (roomUserInfo != null && roomUserInfo.getUid() == KRoomJNI.getMyUid()) {
                    first = new MoreItem(6, R.drawable.voice_tc_fenxiang, R.string.share);
                } else {
                    if (muted) {
                        first = new MoreItem(3, R.drawable.voice_tc_jinyin2, R.string.mute_cancel);
                    } else {
                        first = new MoreItem(3, R.drawable.voice_tc_jinyin, R.string.mute);
                    }
                }
                items.add(first);
                items.add(null);
                break;
            default:
                break;
        }
    }

    /** isOpen: the user's mic is on, so the mute item offers to mute. */
    public void updateSeatState(boolean isOpen) {
        // The argument is inverted because updateMuteItem takes the muted state; isOpen true
        // becomes updateMuteItem(false), which shows the plain "mute" label.
        updateMuteItem(!isOpen);
    }

    /**
     * Returns at once when the state has not changed, which avoids a needless redraw. Otherwise it
     * stores the new state before searching, so even when the list has no mute item the next
     * buildItems picks the right icon. Only the first type 3 item is replaced, and it keeps its
     * position.
     */
    public void updateMuteItem(boolean mute) {
        if (muted == mute) {
            return;
        }
        muted = mute;
        // 尝试更换一下静音按钮的图片
        MoreItem oldItem = null;
        int index =  0;
        for (int i = 0; i < items.size(); i++) {
            MoreItem moreItem = items.get(i);
            if (moreItem != null){
                if (moreItem.type ==3){
                    oldItem = moreItem;
                    index = i;
                    break;
                }
            }
        }
        if (oldItem == null){
            return;
        }
        MoreItem newItem;
        if (mute) {
            newItem = new MoreItem(oldItem.type, R.drawable.voice_tc_jinyin2, R.string.mute_cancel);
        } else {
            newItem = new MoreItem(oldItem.type, R.drawable.voice_tc_jinyin, R.string.mute);
        }
        // Removing and then inserting at the same index keeps the grid order, so the new icon
        // appears in the same cell.
        items.remove(index);
        items.add(index, newItem);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default: { // 其他各种操作分发
                // Only cells that hold an item get this listener in getView, and each of them has
                // its type stored under this key, so the tag is present whenever this runs.
                int type = (Integer) v.getTag(R.layout.grid_item_kroom_radio_more);
                onItemAction(type);
                break;
            }
        }
    }

    @Override
    public void onDismiss() {
        // The deferred follow-ups run here, after the menu has closed, and both are anchored to
        // this popup's content view. Each flag is cleared before its call, so one tap triggers its
        // dialog once.
        super.onDismiss();
        if (pendingExit) {
            pendingExit = false;
            controller.showGiftPopup(getContentView());
        }
        if (pendingRename) {
            pendingRename = false;
            controller.showSharePopup(getContentView());
        }
    }

    private void initViews() {
        controller = KRoomDialogManager.getInstance();
        items = new ArrayList<MoreItem>();
        adapter = new MoreAdapter();
        gridView = (GridView) getContentView().findViewById(R.id.gridview);
        gridView.setAdapter(adapter);
        gridView.setVerticalSpacing(ScreenUtils.dipToPx(17.33f));
    }

    private void setupDefaults() {
    }

    public void setActionListener(CardMuteListener listener) {
        actionListener = listener;
    }

    /**
     * Dispatches on the item type. Every handled case except type 3 closes the menu. Mute leaves
     * the menu open so the icon can change in place. Types 0 and 9 only set a flag and leave the
     * follow-up to onDismiss.
     */
    public void onItemAction(int type) {
        switch (type) {
            case 0:
                pendingExit = true;
                dismiss();
                break;
            case 1:
                controller.showMicSettings(true);
                dismiss();
                break;
            case 2: // 禁言
                controller.showMicSettings(false);
                dismiss();
                break;
            case 3: { // 静音
                boolean oldState = muted;
                // Requests the opposite of the current state, and the icon is swapped only when
                // the call reports success. For example, with muted false it requests true, and on
                // success updateMuteItem(true) shows the cancel-mute icon.
                boolean succeed = AgoraImpl.getInstance().muteAllRemoteAudio(!oldState);
                if (succeed) {
                    updateMuteItem(!oldState);
                }
                // The event is sent whenever the tap tried to mute, whether or not the mute call
                // succeeded.
                if (!oldState) {
                    Analytics.reportTypedEvent("radio_update_mute", "");
                }
            }
            break;
            case 5: // 设置歌手
                controller.showLoading();
                dismiss();
                break;
            case 6:
                actionListener.onAction(R.id.kroom_radio_share, null);
                dismiss();
                break;
            case 8:// 专场模式 / 多人开唱
                // Passes the inverse of the current isReadOnly value.
                controller.showModeSwitchDialog(!KRoomHandler.getInstance().isReadOnly());
                dismiss();
                break;
            case 9: // 修改名称
                pendingRename = true;
                dismiss();
                break;
            case 10: // 国旗
                // When the room currently hides its country this sends 0, otherwise 1. The menu
                // closes rather than rebuilding, so the new label appears the next time
                // updateMenuMode runs.
                boolean oldState = KRoomJNI.fetchKRoomInfo().getPropers().getHidden_country();
                KRoomJNI.hiddenCountry(oldState ? 0 : 1);
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * For live type 4 the owner gets mode 1 and everyone else mode 0. For live type 5 the owner
     * gets mode 2, a user whose room_anchor is 1 gets mode 3, and others get mode 0. Any other
     * live type keeps the previous menuMode, but the items are still rebuilt and the adapter
     * notified. The user info is used only in the live type 5 non-owner branch.
     */
    public void updateMenuMode(boolean refreshAnimate) {
        KRoomInfo roomInfo = KRoomJNI.fetchKRoomInfo();
        KRoomUserInfo userInfo = KRoomJNI.fetchKRoomUserInfo(KRoomJNI.getMyUid());
        switch (roomInfo.getPropers().getLive_type()) {
            case 4:
                if (roomInfo.getOwner() == KRoomJNI.getMyUid()) {
                    menuMode = 1;
                } else {
                    menuMode = 0;
                }
                break;
            case 5:
                if (roomInfo.getOwner() == KRoomJNI.getMyUid()) {
                    menuMode = 2;
                } else {
                    if (userInfo.getPropers().getRoom_anchor() == 1) {
                        menuMode = 3;
                    } else {
                        menuMode = 0;
                    }
                }
                break;
            default:
                break;
        }

        buildItems(refreshAnimate);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the outer items list directly, so every change to that list must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    private final class MoreAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MoreItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.grid_item_kroom_radio_more,
                        parent, false);
                holder.iconView = (ImageView) view.findViewById(R.id.grid_item_kroom_radio_more_iv);
                holder.labelView = (TextView) view.findViewById(R.id.grid_item_kroom_radio_more_tv);
                view.setTag(holder);

                // 按列数平分屏幕宽度
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // The screen width, less 11.33dp of margin on each side, is divided by the current
                // column count. For example, on a 1080 px screen where dipToPx(11.33f) returns 34,
                // five columns give (1080 - 68) / 5 = 202 px. The width is set only when a cell is
                // inflated, so a recycled cell keeps the width it was given first.
                params.width = (ScreenUtils.getScreenWidth() - ScreenUtils.dipToPx(11.33f) * 2) / gridView.getNumColumns();
                view.setLayoutParams(params);

            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            MoreItem item = getItem(position);
            if (item != null) {
                holder.iconView.setBackgroundResource(item.iconRes);
                holder.labelView.setText(item.labelRes);
                view.setOnClickListener(RadioMorePopup.this);
                // Using the layout id as the tag key keeps the ViewHolder, which is stored under
                // the plain tag, from being overwritten.
                view.setTag(R.layout.grid_item_kroom_radio_more, item.type);
            } else {
                // Placeholder cells have their icon and text cleared and their click listener
                // removed, so a recycled view does not show or act on a previous item.
                holder.iconView.setBackground(null);
                holder.labelView.setText("");
                view.setOnClickListener(null);
            }
            return view;
        }

        private final class ViewHolder {
            private ImageView iconView;
            private TextView labelView;
        }
    }

    /**
     * type is the action code that onItemAction switches on; iconRes and labelRes are resource ids
     * bound by getView.
     */
    public static final class MoreItem {
        public int type;
        public int iconRes; // 图标id
        public int labelRes; // 文字id

        public MoreItem(int type, int iconRes, int labelRes) {
            this.type = type;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }
    }
}
