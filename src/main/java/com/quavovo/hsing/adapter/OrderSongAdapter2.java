/*
 * Shows a room's song-order queue in a RecyclerView: a tip header at position 0, then one row per
 * queued KMicItem, or, in PK order mode, one combined row for the first two items followed by
 * single rows for the rest. getItemCount, getItemViewType and onBindViewHolder share one
 * position-to-index mapping that depends on pkOrderMode, so all three must change together. Bind
 * methods set icons, nicknames, sing animations and cancel or move-up buttons according to the
 * viewer's role in selfInfo. Confirm dialogs then call KMicJNI.changeOrder or KMicJNI.removeItem
 * and refresh the list on success. Callers must call setSelfInfo before any queue row is bound.
 */
package com.quavovo.hsing.adapter;

import JNI.pack.KMicJNI;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.UserNickTextView;

import java.util.List;
import java.util.Locale;

/**
 * View type 1 is the header, 2 is a single queue entry and 3 is the red/blue PK pair; only these
 * three values are ever produced by getItemViewType.
 */
public class OrderSongAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, so changes the owner makes to this list appear at the next count or bind.
     */
    private List<KMicItem> items;
    /**
     * Holds whichever sing animation was started last; each bind that shows a singing state
     * overwrites it.
     */
    private AnimationDrawable animation;
    /**
     * Set from the parent in onCreateViewHolder and used by every dialog and toast, so dialogs
     * only work after at least one view holder has been created.
     */
    private Context context;
    /**
     * Stays -1 until a removal is confirmed; after that it holds the item id passed to
     * KMicJNI.removeItem, not a row index.
     */
    private int selectedPosition = -1;
    private KRoomUserInfo selfInfo;
    /**
     * Shown on the singing row at bind time; setting it does not refresh the list.
     */
    private String remainTimeText;
    /**
     * pkMode picks the header text and the changeOrder code and disables the move-up position
     * limits; pkOrderMode is what actually merges the first two items into one PK row.
     */
    private boolean pkMode;
    private boolean pkOrderMode;
    /**
     * Selects the role list shown in the header through getRoleLabel; it is only read when pkMode
     * is false.
     */
    private int roleType;
    /**
     * Replaced on every showMessage call, so it refers only to the most recent message dialog.
     */
    private ConfirmDialog dialog;
    /**
     * Resolved once when the class loads, so ResourceManager must be ready by then; getRoleLabel
     * depends on this index order (0 to 4).
     */
    private static final String[] roleNames = new String[]{
            ResourceManager.getInstance().getString(R.string.kroom_owner),
            ResourceManager.getInstance().getString(R.string.kroom_admin),
            ResourceManager.getInstance().getString(R.string.kroom_vip),
            ResourceManager.getInstance().getString(R.string.audience),
            ResourceManager.getInstance().getString(R.string.anyone)
    };

    public OrderSongAdapter2(List<KMicItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header. Example: with 5 items, normal mode gives 6 rows and PK
        // order mode gives 5, because items 0 and 1 share row 1.
        int count = items.size() + 1;
        if(pkOrderMode) {
            //the two PK items share one row
            count--;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        // Example in PK order mode: position 0 is the header, 1 is the PK pair and 2 onward are
        // single rows; in normal mode every position from 1 onward is a single row.
        if (position == 0) {
            viewType = 1;
        } else {
            if(pkOrderMode && position == 1) {
                viewType = 3;
            } else {
                viewType = 2;
            }
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With an empty list, getItemCount still reports one row, but nothing is bound, including
        // the header text.
        if(items.isEmpty()) {
            return;
        }
        int type = getItemViewType(position);
        switch(type) {
            case 1: {
                HeadViewHolder head = (HeadViewHolder) holder;
                if(pkMode) {
                    // The PK tip is passed through format with no arguments, so its text is used
                    // as it stands.
                    String tipMsg = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.pk_mode_tip));
                    head.tipText.setText(tipMsg);
                } else {
                    String roleLabel = getRoleLabel(roleType);
                    // The header names which roles may order a song, for example the roles joined
                    // by getRoleLabel for roleType 3.
                    String tipMsg = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.who_can_order_mic), roleLabel);
                    head.tipText.setText(tipMsg);
                }
                break;
            }
            case 2: {
                KMicItem item;
                // PK order mode maps position p to item p because items 0 and 1 sit in row 1; for
                // example position 2 shows item 2. Normal mode subtracts one for the header, so
                // position 1 shows item 0.
                if (pkOrderMode) {
                    item = items.get(position);
                } else {
                    item = items.get(position - 1);
                }
                if(item != null) {
                    OrderViewHolder viewHolder = (OrderViewHolder) holder;
                    bindOrderItem(viewHolder, position, item);
                }
                break;
            }
            case 3: {
                PkViewHolder pkViewHolder = (PkViewHolder) holder;
                // Type 3 occurs only at position 1, so this always reads items 0 and 1, and at
                // least two items must be present.
                KMicItem item1 = items.get(position - 1);
                KMicItem item2 = items.get(position + 0);
                bindPkItems(position, pkViewHolder, item1, item2);
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // The context is refreshed on each holder creation and kept for the dialogs opened later
        // from click handlers.
        context = parent.getContext();
        RecyclerView.ViewHolder viewHolder;

        View viewItem;
        switch(viewType) {
            case 1: {
                viewItem = LayoutInflater.from(context).inflate(R.layout.include_order_song_head, parent, false);
                viewHolder = new HeadViewHolder(viewItem);
                break;
            }

            case 2: {
                viewItem = LayoutInflater.from(context).inflate(R.layout.kroom_orderd_item, parent, false);
                viewHolder = new OrderViewHolder(viewItem);
                break;
            }

            case 3: {
                viewItem = LayoutInflater.from(context).inflate(R.layout.kroom_orded_pk_items, parent, false);
                viewHolder = new PkViewHolder(viewItem);
                break;
            }

            // Unreachable for the types produced by getItemViewType.
            default: {
                viewHolder = null;
                break;
            }
        }

        return viewHolder;
    }

    /**
     * Asks for confirmation before moving an item up in the queue; the native call runs only when
     * OK is pressed.
     */
    private void showChangeOrderDialog(final int itemId) {
        ConfirmDialog msgDialog = new ConfirmDialog(context);
        msgDialog.setMessage(ResourceManager.getInstance().getString(R.string.top_sing_order));
        msgDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {

            @Override
            public void onItemSelected(DialogHandle handle, int item) {
                handle.dismiss();
            }
        });
        msgDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {

            @Override
            public void onItemSelected(DialogHandle handle, int item) {
                boolean result;
                // The second changeOrder argument is 3 for PK order mode, 1 for pkMode without the
                // PK row, and 2 for normal mode.
                if (pkMode) {
                    if (pkOrderMode) {
                        result = KMicJNI.changeOrder(itemId, 3);
                    } else {
                        result = KMicJNI.changeOrder(itemId, 1);
                    }
                } else {
                    result = KMicJNI.changeOrder(itemId, 2);
                }

                // On failure the dialog stays open, so the user can retry or cancel.
                if(!result) {
                    Toast.makeText(context, ResourceManager.getInstance().getString(R.string.hsing_net_fail), Toast.LENGTH_SHORT).show();
                    return;
                }

                handle.dismiss();
            }
        });
        msgDialog.show();
    }

    public boolean isPkMode() {
        return pkMode;
    }

    /**
     * Turns on the merged PK row, but only when pkMode is already set and at least two items are
     * queued.
     */
    public void enablePkMode() {
        pkOrderMode = false;
        // The flag is cleared first, so a list that has shrunk below two items leaves PK order
        // mode off even though no refresh is issued here.
        if(items.size() < 2) {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.pk_mode_not_enough));
            return;
        }

        // Without pkMode the call only clears pkOrderMode and makes no refresh.
        if(pkMode) {
            pkOrderMode = true;
            notifyDataSetChanged();
        }
    }

    public void disablePkMode() {
        // Has no effect unless pkMode is set.
        if(pkMode) {
            pkOrderMode = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Changes the header and the dialog behaviour but leaves pkOrderMode untouched; use
     * enablePkMode or disablePkMode for the merged row.
     */
    public void setPkMode(boolean mode) {
        this.pkMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Not followed by a refresh; the new label shows the next time the header is bound.
     */
    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    /**
     * Binds the two PK entries into one row: item1 on the red side and item2 on the blue side,
     * then wires each side's cancel button and sets visibility through updatePkButtons.
     */
    private void bindPkItems(final int position, PkViewHolder pkHolder, final KMicItem item1, final KMicItem item2) {
        pkHolder.pkIcon1.setImageResource(R.drawable.label_red);
        pkHolder.pkIcon2.setImageResource(R.drawable.label_blue);

        bindSongInfo(pkHolder.portrait1, pkHolder.orderType1, pkHolder.songName1, pkHolder.userName1, item1);
        bindSongInfo(pkHolder.portrait2, pkHolder.orderType2, pkHolder.songName2, pkHolder.userName2, item2);

        // Recycled holders may still carry the images and listeners of an earlier bind, so these
        // are cleared before new state is applied.
        pkHolder.cancelOrder1.setImageBitmap(null);
        pkHolder.singAnim1.setImageBitmap(null);
        pkHolder.singAnim1.setOnClickListener(null);

        pkHolder.cancelOrder2.setImageBitmap(null);
        pkHolder.singAnim2.setImageBitmap(null);
        pkHolder.singAnim2.setOnClickListener(null);

        //删除item1
        pkHolder.cancelOrder1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The item's own user, or a viewer with role 500, goes straight to the delete
                // dialog. Anyone else is refused when the entry belongs to role 500 or 400. With
                // no user info on the entry, nothing happens.
                KRoomUserInfo userInfo = item1.userInfo;
                if (item1.getUid() == HSingApplication.getInstance().getUid() || selfInfo.getRole() == 500) {
                    // The position here is always 1, so the queue id passed on is always 2.
                    showDeletePkOrderDialog(item1.getId(), (position != 1) ? 1 : 2, item1);
                    return;
                }

                if (null == userInfo) {
                    return;
                }
                if (userInfo.getRole() == 500) {
                    showMessage(ResourceManager.getInstance().getString(R.string.can_not_del_owner));
                } else if (userInfo.getRole() == 400) {
                    showMessage(ResourceManager.getInstance().getString(R.string.can_not_del_admin));
                } else {
                    showDeletePkOrderDialog(item1.getId(), (position != 1) ? 1 : 2, item1);
                }
            }
        });

        //删除item2
        pkHolder.cancelOrder2.setOnClickListener((new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same permission order as the item1 handler, applied to the blue side.
                KRoomUserInfo userInfo = item2.userInfo;
                if (item2.getUid() == HSingApplication.getInstance().getUid() || selfInfo.getRole() == 500) {
                    showDeletePkOrderDialog(item2.getId(), (position != 1) ? 1 : 2, item2);
                    return;
                }

                if (null == userInfo) {
                    return;
                }

                if (userInfo.getRole() == 500) {
                    showMessage(ResourceManager.getInstance().getString(R.string.can_not_del_owner));
                } else if (userInfo.getRole() == 400) {
                    showMessage(ResourceManager.getInstance().getString(R.string.can_not_del_admin));
                } else{
                    showDeletePkOrderDialog(item2.getId(), (position != 1) ? 1 : 2, item2);
                }
            }
        }));

        // Runs after the listeners are set, because it only decides visibility and the singing
        // state.
        updatePkButtons(pkHolder, item1, item2);
    }

    /**
     * Confirms removal of a single queue entry; queueId is 2 for the row at position 1 and 1 for
     * every other row, as chosen by the caller.
     */
    private void showDeleteOrderDialog(final int itemId, final int queueId) {
        ConfirmDialog msgDialog = new ConfirmDialog(context);
        msgDialog.setMessage(ResourceManager.getInstance().getString(R.string.delete_my_sing_order));
        msgDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {

            @Override
            public void onItemSelected(DialogHandle handle, int item) {
                handle.dismiss();
            }
        });
        msgDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {

            @Override
            public void onItemSelected(DialogHandle handle, int item) {
                // The item id is stored before the native call, so it is recorded even when
                // removal fails.
                selectedPosition = itemId;
                boolean result = KMicJNI.removeItem(selectedPosition, queueId);
                if(!result) {
                    Toast.makeText(context, ResourceManager.getInstance().getString(R.string.hsing_net_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only a successful removal closes the dialog and refreshes; a failure shows a
                // toast and leaves the dialog open.
                handle.dismiss();
                notifyDataSetChanged();
            }
        });
        msgDialog.show();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Builds a one-button notice that only its confirm button can close, since back-press and
     * outside touches are disabled.
     */
    private ConfirmDialog buildMessageDialog(String msg) {
        dialog = new ConfirmDialog(context);
        dialog.setMessageGravity(Gravity.CENTER);
        dialog.useSingleButton();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int item) {
                handle.cancel();
            }
        });
        dialog.setMessage(msg);
        return dialog;
    }

    public void showMessage(String msg) {
        // A new dialog is built on each call, so the isShowing check below is made against that
        // new instance.
        dialog = buildMessageDialog(msg);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Shared by both sides of the PK row: loads the portrait, picks the order-type icon and song
     * text, and sets the nickname.
     */
    private void bindSongInfo(ImageView portrait, ImageView orderType, TextView songName, UserNickTextView userName, KMicItem itemInfo) {
        KRoomUserInfo userInfo = itemInfo.userInfo;
        // The portrait loads only when both the user info and its propers are present; otherwise
        // the image view is not changed.
        if (userInfo != null && userInfo.getPropers() != null) {
            ImageLoader.getInstance().displayImage(userInfo.getSmallHeadImg(), portrait, HSingApplication.optionsDefault);
        }

        // Video code 1 shows the video icon, 2 shows the live icon and replaces the song name with
        // the live string, and 0 or any other value shows the audio icon.
        int video = itemInfo.getPropers().getVideo();
        switch (video) {
            case 1:
                orderType.setImageResource(R.drawable.order_video);
                songName.setText(itemInfo.getSongName());
                break;
            case 0:
                orderType.setImageResource(R.drawable.order_audio);
                songName.setText(itemInfo.getSongName());
                break;
            case 2:
                orderType.setImageResource(R.drawable.order_live);
                songName.setText(ResourceManager.getInstance().getString(R.string.live));
                break;
            default:
                orderType.setImageResource(R.drawable.order_audio);
                songName.setText(itemInfo.getSongName());
                break;
        }

        if (userInfo != null) {
            String userNick = userInfo.getNick();
            // An empty nickname leaves the name view as it was.
            if (!TextUtils.isEmpty(userNick)) {
                userName.setNickText(userNick, userInfo.isVip());
            }
        }
    }

    /**
     * Decides which side of the PK row is marked as singing and which cancel controls are shown.
     */
    private void updatePkButtons(PkViewHolder pkHolder, KMicItem item1, KMicItem item2) {
        // Cancel is shown for the viewer's own entry or for viewers with role 400 or 500; in other
        // cases these calls do not change visibility.
        if(item1.getUid() == HSingApplication.getInstance().getUid() ||
                selfInfo.getRole() == 400 ||
                selfInfo.getRole() == 500) {
            pkHolder.cancelLayout1.setVisibility(View.VISIBLE);
            pkHolder.cancelOrder1.setVisibility(View.VISIBLE);
            pkHolder.cancelOrder1.setImageResource(R.drawable.kroom_cancel);
            pkHolder.pkCancel1.setVisibility(View.GONE);
        }

        if(item2.getUid() == HSingApplication.getInstance().getUid() ||
                selfInfo.getRole() == 400 ||
                selfInfo.getRole() == 500) {
            pkHolder.cancelLayout2.setVisibility(View.VISIBLE);
            pkHolder.cancelOrder2.setVisibility(View.VISIBLE);
            pkHolder.pkCancel2.setVisibility(View.GONE);
            pkHolder.cancelOrder2.setImageResource(R.drawable.kroom_cancel);
        }

        // While item1 is unfinished, the red side is singing; once it is finished, the blue side
        // takes over the singing state and the red side's cancel area is hidden.
        if (item1.getPropers().getFinish() == 0) {// 0未完成 1完成
            pkHolder.singStatus2.setVisibility(View.GONE);
            pkHolder.singStatus1.setVisibility(View.VISIBLE);
            pkHolder.singAnim1.setBackgroundResource(R.drawable.kroom_sing_animation);
            animation = (AnimationDrawable) pkHolder.singAnim1.getBackground();
            if (!animation.isRunning()) {
                animation.start();
            }
            pkHolder.remainTime1.setText(remainTimeText);

            // An already deleted blue entry shows the PK cancel label in place of the cancel
            // button.
            if (item2.getPropers().getDelete() == 1) {//已删除不能再取消
                pkHolder.singStatus2.setVisibility(View.GONE);
                pkHolder.cancelLayout2.setVisibility(View.VISIBLE);
                pkHolder.pkCancel2.setVisibility(View.VISIBLE);
                pkHolder.cancelOrder2.setVisibility(View.GONE);
            }
        } else {
            pkHolder.singStatus1.setVisibility(View.GONE);
            pkHolder.cancelLayout1.setVisibility(View.GONE);

            pkHolder.singStatus2.setVisibility(View.VISIBLE);
            pkHolder.singAnim2.setBackgroundResource(R.drawable.kroom_sing_animation);
            animation = (AnimationDrawable) pkHolder.singAnim2.getBackground();
            if (!animation.isRunning()) {
                animation.start();
            }
            pkHolder.remainTime2.setText(remainTimeText);
        }
    }

    /**
     * Binds one single-entry row: its queue number, song info, singing or move-up state and cancel
     * button.
     */
    private void bindOrderItem(OrderViewHolder viewHolder, final int position, final KMicItem item) {
        // The shown number is the item's place in the queue. In PK order mode position 2 is item
        // 2, shown as "1"; in normal mode position 1 is item 0, shown as "1".
        if(pkOrderMode) {
            viewHolder.orderNumText.setText(String.valueOf(position - 1));
        } else {
            viewHolder.orderNumText.setText(String.valueOf(position));
        }

        KRoomUserInfo userInfo = item.userInfo;
        if (userInfo != null && userInfo.getPropers() != null) {
            ImageLoader.getInstance().displayImage(userInfo.getSmallHeadImg(), viewHolder.portrait, HSingApplication.optionsDefault);
        }

        // Same video-code mapping as bindSongInfo.
        int video = item.getPropers().getVideo();
        switch (video) {
            case 1:
                viewHolder.orderType.setImageResource(R.drawable.order_video);
                viewHolder.songName.setText(item.getSongName());
                break;
            case 0:
                viewHolder.orderType.setImageResource(R.drawable.order_audio);
                viewHolder.songName.setText(item.getSongName());
                break;
            case 2:
                viewHolder.orderType.setImageResource(R.drawable.order_live);
                viewHolder.songName.setText(ResourceManager.getInstance().getString(R.string.live));
                break;
            default:
                viewHolder.orderType.setImageResource(R.drawable.order_audio);
                viewHolder.songName.setText(item.getSongName());
                break;
        }

        if (userInfo != null) {
            String userNick = userInfo.getNick();
            if (!TextUtils.isEmpty(userNick)) {
                viewHolder.userName.setNickText(userNick, userInfo.isVip());
            }
        }

        // Clears what a recycled holder may still show before this item's state is applied.
        viewHolder.cancelOrder.setImageBitmap(null);
        viewHolder.singAnim.setImageBitmap(null);
        viewHolder.singAnim.setOnClickListener(null);

        // Position 1 is reached here only in normal mode and marks the current singer, with the
        // animation and remaining time; in pkMode the time is hidden.
        if (position == 1) {
            viewHolder.singStatus.setVisibility(View.VISIBLE);
            viewHolder.singAnim.setVisibility(View.VISIBLE);
            viewHolder.remainTime.setVisibility(View.VISIBLE);
            viewHolder.singAnim.setBackgroundResource(R.drawable.kroom_sing_animation);
            animation = (AnimationDrawable) viewHolder.singAnim.getBackground();
            if (!animation.isRunning()) {
                animation.start();
            }
            viewHolder.remainTime.setText(remainTimeText);

            if(pkMode) {
                viewHolder.remainTime.setVisibility(View.GONE);
            }
        } else {
            // Only viewers with role 400 or 500 get the move-up button on later rows; other
            // viewers see no status area.
            if(selfInfo.getRole() == 400 || selfInfo.getRole() == 500) {
                // In PK order mode, position 2 is the first entry after the PK pair and gets no
                // move-up button.
                if(pkOrderMode && position == 2) {
                    viewHolder.singStatus.setVisibility(View.GONE);
                } else {
                viewHolder.singStatus.setVisibility(View.VISIBLE);
                viewHolder.remainTime.setVisibility(View.GONE);
                viewHolder.singAnim.setVisibility(View.VISIBLE);
                viewHolder.singAnim.setBackgroundResource(R.drawable.kroom_top_song);
                viewHolder.singAnim.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The limits apply only outside pkMode. With 5 items, positions 1 to 5
                        // exist, position 2 is refused, and positions 3 to 5 open the dialog.
                        if (!pkMode) {
                            if (position >= items.size() + 1) {
                                //position is past the end of the list
                                return;
                            }

                            if(position <= 2) {
                                //the current and the next singer cannot be moved up
                                return;
                            }
                        }

                        // Uses the position captured when the row was bound, not the row's current
                        // adapter position.
                        showChangeOrderDialog(item.getId());
                    }
                });
                }
            } else {
                viewHolder.singStatus.setVisibility(View.GONE);
            }
        }

        // The cancel area is visible for the viewer's own entry or for viewers with role 400 or
        // 500; other viewers never see it.
        if (item.getUid() == HSingApplication.getInstance().getUid() || selfInfo.getRole() == 400 || selfInfo.getRole() == 500) {
            viewHolder.cancelLayout.setVisibility(View.VISIBLE);
            viewHolder.cancelOrder.setBackgroundResource(R.drawable.kroom_cancel);
        } else {
            viewHolder.cancelLayout.setVisibility(View.GONE);
        }

        viewHolder.cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same permission order as the PK cancel buttons: own entry or role 500 goes
                // straight to deletion, role 400 is still refused for entries owned by role 500 or
                // 400.
                if (item.getUid() == HSingApplication.getInstance().getUid() || selfInfo.getRole() == 500) {
                    showDeleteOrderDialog(item.getId(), (position != 1) ? 1 : 2);
                } else {
                    KRoomUserInfo userInfo = item.userInfo;
                    if (null == userInfo) {
                        return;
                    }
                    if (userInfo.getRole() == 500) {
                        showMessage(ResourceManager.getInstance().getString(R.string.can_not_del_owner));
                    } else if (userInfo.getRole() == 400) {
                        showMessage(ResourceManager.getInstance().getString(R.string.can_not_del_admin));
                    } else {
                        showDeleteOrderDialog(item.getId(), (position != 1) ? 1 : 2);
                    }
                }
            }
        });
    }

    /**
     * Takes effect only when rows are bound again, because no refresh is issued here.
     */
    public void setRemainTimeText(String remainTimeText) {
        this.remainTimeText = remainTimeText;
    }

    /**
     * Confirms removal of one PK entry and checks the item's flags at confirm time, using the item
     * object captured at bind.
     */
    private void showDeletePkOrderDialog(final int itemId, final int queueId, final KMicItem item) {
        ConfirmDialog msgDialog = new ConfirmDialog(context);
        msgDialog.setMessage(ResourceManager.getInstance().getString(R.string.delete_pk_sing_order));
        msgDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int which) {
                handle.dismiss();
            }
        });
        msgDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int which) {
                // A finished entry (finish 1) cannot be removed, so only the toast is shown and
                // the dialog stays open.
                if(item.getPropers().getFinish() == 1) {//0未完成1完成
                    Toast.makeText(context, ResourceManager.getInstance().getString(R.string.not_delete_pk_sing_isover), Toast.LENGTH_SHORT).show();
                    return;
                }

                // An entry already marked deleted is refused with the network-failure text.
                if(item.getPropers().getDelete() == 1) {//已删除不能再取消
                    Toast.makeText(context, ResourceManager.getInstance().getString(R.string.hsing_net_fail), Toast.LENGTH_SHORT).show();
                    return;
                }

                // As in showDeleteOrderDialog, the item id is stored even if the native call then
                // fails.
                selectedPosition = itemId;
                boolean result = KMicJNI.removeItem(selectedPosition, queueId);
                if(!result) {
                    Toast.makeText(context, ResourceManager.getInstance().getString(R.string.hsing_net_fail), Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(context, ResourceManager.getInstance().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                handle.dismiss();
                notifyDataSetChanged();
            }
        });
        msgDialog.show();
    }

    /**
     * Must run before any queue row is bound, because the bind code and click handlers read the
     * role from this object without a null check.
     */
    public void setSelfInfo(KRoomUserInfo selfInfo) {
        this.selfInfo = selfInfo;
        notifyDataSetChanged();
    }

    /**
     * Maps a roleType code to the display names of the roles allowed to order; for example 5 gives
     * the entries at indexes 0 and 1. Codes outside 0 to 6 give index 0 alone.
     */
    public String getRoleLabel(int roleType) {
        switch (roleType) {
            case 0: {//不限
                return joinNames(roleNames[4]);
            }
            case 1: {//房主/管理/VIP
                return joinNames(roleNames[0], roleNames[1], roleNames[2]);
            }
            case 2: {//房主/VIP/观众
                return joinNames(roleNames[0], roleNames[2], roleNames[3]);
            }
            case 3: {//房主/VIP
                return joinNames(roleNames[0], roleNames[2]);
            }
            case 4: {//房主/管理/观众
                return joinNames(roleNames[0], roleNames[1], roleNames[3]);
            }
            case 5: {//房主/管理
                return joinNames(roleNames[0], roleNames[1]);
            }
            case 6: {//房主/观众
                return joinNames(roleNames[0], roleNames[3]);
            }
            default:
                return joinNames(roleNames[0]);
        }
    }

    /**
     * Joins the names with a full-width comma and no trailing separator; for example "A", "B"
     * becomes "A，B", and a single name is returned as is.
     */
    private String joinNames(String... roles) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < roles.length; i++) {
            sb.append(roles[i]);
            if (i != roles.length - 1) {
                sb.append("，");
            }
        }
        return sb.toString();
    }

    /**
     * Holds the views for both halves of a PK row; each half is looked up inside its own
     * sub-layout because both halves use the same child ids.
     */
    public class PkViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout itemOneLayout;
        private RelativeLayout itemTwoLayout;
        private ImageView pkIcon1;
        private RoundImageView portrait1;
        private TextView songName1;
        private UserNickTextView userName1;
        private View cancelLayout1;
        private ImageView cancelOrder1;
        private ImageView singAnim1;
        private TextView remainTime1;
        private ImageView orderType1;
        private TextView pkCancel1;
        private RelativeLayout singStatus1;
        private ImageView pkIcon2;
        private RoundImageView portrait2;
        private TextView songName2;
        private UserNickTextView userName2;
        private View cancelLayout2;
        private ImageView cancelOrder2;
        private ImageView singAnim2;
        private TextView remainTime2;
        private ImageView orderType2;
        private TextView pkCancel2;
        private RelativeLayout singStatus2;

        public PkViewHolder(View viewItem) {
            super(viewItem);
            itemOneLayout = (RelativeLayout) viewItem.findViewById(R.id.kroom_orded_pk_rl_item1);
            itemTwoLayout = (RelativeLayout) viewItem.findViewById(R.id.kroom_orded_pk_rl_item2);

            pkIcon1 = (ImageView) itemOneLayout.findViewById(R.id.order_pk_icon);
            portrait1 = (RoundImageView) viewItem.findViewById(R.id.order_portrait_iv);
            songName1 = (TextView) itemOneLayout.findViewById(R.id.order_song_name_tv);
            userName1 = (UserNickTextView) itemOneLayout.findViewById(R.id.order_user_name_tv);
            cancelLayout1 = itemOneLayout.findViewById(R.id.cancel_layout);
            cancelOrder1 = (ImageView) itemOneLayout.findViewById(R.id.cancel_order);
            singAnim1 = (ImageView) itemOneLayout.findViewById(R.id.sing_anim_iv);
            remainTime1 = (TextView) itemOneLayout.findViewById(R.id.remain_time);
            orderType1 = (ImageView) itemOneLayout.findViewById(R.id.order_type);
            pkCancel1 = (TextView) itemOneLayout.findViewById(R.id.tv_pk_cancel);
            // The PK cancel label is set once here, and bind code only toggles its visibility.
            pkCancel1.setText(ResourceManager.getInstance().getString(R.string.kroom_pk_cancel));
            singStatus1 = (RelativeLayout) itemOneLayout.findViewById(R.id.rl_sing_status);

            pkIcon2 = (ImageView) itemTwoLayout.findViewById(R.id.order_pk_icon);
            portrait2 = (RoundImageView) itemTwoLayout.findViewById(R.id.order_portrait_iv);
            songName2 = (TextView) itemTwoLayout.findViewById(R.id.order_song_name_tv);
            userName2 = (UserNickTextView) itemTwoLayout.findViewById(R.id.order_user_name_tv);
            cancelLayout2 = itemTwoLayout.findViewById(R.id.cancel_layout);
            cancelOrder2 = (ImageView) itemTwoLayout.findViewById(R.id.cancel_order);
            singAnim2 = (ImageView) itemTwoLayout.findViewById(R.id.sing_anim_iv);
            remainTime2 = (TextView) itemTwoLayout.findViewById(R.id.remain_time);
            orderType2 = (ImageView) itemTwoLayout.findViewById(R.id.order_type);
            pkCancel2 = (TextView) itemTwoLayout.findViewById(R.id.tv_pk_cancel);
            pkCancel2.setText(ResourceManager.getInstance().getString(R.string.kroom_pk_cancel));
            singStatus2 = (RelativeLayout) itemTwoLayout.findViewById(R.id.rl_sing_status);
        }
    }

    /**
     * Holds the views for a single queue entry; singStatus groups the sing animation and
     * remaining-time views that bindOrderItem shows or hides.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder {
        private TextView orderNumText;
        private RoundImageView portrait;
        private TextView songName;
        private UserNickTextView userName;
        private View cancelLayout;
        private ImageView cancelOrder;
        private ImageView singAnim;
        private TextView remainTime;
        private ImageView orderType;
        private View singStatus;

        public OrderViewHolder(View viewItem) {
            super(viewItem);
            orderNumText = (TextView) viewItem.findViewById(R.id.order_num_tv);
            portrait = (RoundImageView) viewItem.findViewById(R.id.order_portrait_iv);
            songName = (TextView) viewItem.findViewById(R.id.order_song_name_tv);
            userName = (UserNickTextView) viewItem.findViewById(R.id.order_user_name_tv);
            cancelLayout = viewItem.findViewById(R.id.cancel_layout);
            cancelOrder = (ImageView) viewItem.findViewById(R.id.cancel_order);
            singAnim = (ImageView) viewItem.findViewById(R.id.sing_anim_iv);
            remainTime = (TextView) viewItem.findViewById(R.id.remain_time);
            orderType = (ImageView) viewItem.findViewById(R.id.order_type);
            singStatus = viewItem.findViewById(R.id.rl_sing_status);
        }
    }

    /**
     * Holds only the tip text that onBindViewHolder fills for position 0.
     */
    public class HeadViewHolder extends RecyclerView.ViewHolder {
        private TextView tipText;

        public HeadViewHolder(View viewItem) {
            super(viewItem);
            tipText = (TextView) viewItem.findViewById(R.id.tip_tv);
        }
    }
}
