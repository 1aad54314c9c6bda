/*
 * Shows the users of one room role list, chosen by operateType, each with an avatar, a nickname,
 * title and level icons, and an action area. Tapping the action area opens an ActionMenu that
 * holds a revoke entry and a cancel entry. Picking revoke calls KRoomJNI.setRole(uid, 10) right
 * away, or for type 3 only after a ConfirmDialog is confirmed. Tapping the user row forwards the
 * view id and position to the ItemClickListener. The context is only captured in
 * onCreateViewHolder, so binding and the menu depend on a holder having been created first, and
 * release() drops the dialog references.
 */
package com.quavovo.hsing.adapter;

import JNI.pack.KRoomJNI;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.PageMath;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.RoundImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class KRoomUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The value selects the revoke entry's title in showActionMenu and decides whether the action
     * area ignores canOperate.
     */
    private int operateType;
    private ArrayList<KRoomUserInfo> users;
    private Activity activity;
    private ConfirmDialog confirmDialog;

    /**
     * The context is assigned in onCreateViewHolder and stays null until then, yet
     * onBindViewHolder and showActionMenu both use it.
     */
    private Context context;
    private Boolean canOperate;
    private ItemClickListener listener;
    private int userRole = 0; //用戶角色
    private BaseDialog2 actionDialog;

    public KRoomUserAdapter(ArrayList<KRoomUserInfo> users, boolean canOperate, int operateType, ItemClickListener listener,Activity activity) {
        this.users = users;
        this.canOperate = canOperate;
        this.operateType = operateType;
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * The action menu reference is dropped without dismissing it, and the confirm dialog is closed
     * only when it is showing.
     */
    public void release() {
        actionDialog = null;
        dismissConfirmDialog();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        KRoomUserInfo info = users.get(position);
        KRoomUserViewHolder userViewHolder = (KRoomUserViewHolder) holder;
        userViewHolder.portraitImage.setRing(0.33f, HSingApplication.getResColor(R.color.bg_color)); //描边
        ImageLoader.getInstance().displayImage(info.getSmallHeadImg(), userViewHolder.portraitImage, HSingApplication.optionsDefault);
        userViewHolder.nameText.setText(info.getNick());
        //歌星头衔图标
        String singerTitleImageName = "song_friends_" + info.getSingerTitleLv();
        int singerTitleImageId = context.getResources().getIdentifier(singerTitleImageName, "drawable", context.getPackageName());
        if (singerTitleImageId != 0) {
            userViewHolder.singerTitleImage.setBackgroundResource(singerTitleImageId);
            userViewHolder.singerTitleImage.setVisibility(View.VISIBLE);
        } else {
            userViewHolder.singerTitleImage.setVisibility(View.INVISIBLE);
        }
        //歌手等级图标
        String levelImageName = "song_friends_o" + PageMath.pageCount(info.getSingerLv());
        int levelImageId = context.getResources().getIdentifier(levelImageName, "drawable", context.getPackageName());
        if (levelImageId != 0) {
            userViewHolder.levelImage.setBackgroundResource(levelImageId);
            userViewHolder.levelImage.setVisibility(View.VISIBLE);
        } else {
            userViewHolder.levelImage.setVisibility(View.INVISIBLE);
        }
        // For types 2 and 3 the action area always shows; for the other types it shows only when
        // canOperate is true.
        if (operateType == 2|| operateType == 3){
            userViewHolder.cancelLayout.setVisibility(View.VISIBLE);
        }else {
            if (canOperate) {
                userViewHolder.cancelLayout.setVisibility(View.VISIBLE);
            } else {
                userViewHolder.cancelLayout.setVisibility(View.INVISIBLE);
            }
        }
        // The position is stored at bind time and later used to index users, so the adapter must
        // be notified whenever the list changes, or the menu will act on the wrong user.
        userViewHolder.cancelLayout.setTag(position);
        userViewHolder.cancelLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showActionMenu((int)v.getTag());
            }
        });
        userViewHolder.userLayout.setTag(position);
        userViewHolder.userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v.getId(), (Integer) v.getTag());
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.kroom_adminvip_user_item, parent, false);
        return new KRoomUserViewHolder(view);
    }

    public class KRoomUserViewHolder extends RecyclerView.ViewHolder {
        private View userLayout;
        private RoundImageView portraitImage;
        private TextView nameText;
        private ImageView singerTitleImage;
        private ImageView levelImage;
        //解禁的父布局
        private View cancelLayout;

        public KRoomUserViewHolder(View convertView) {
            super(convertView);
            userLayout = convertView.findViewById(R.id.user_layout);
            portraitImage = (RoundImageView) convertView.findViewById(R.id.user_portrait_iv);
            nameText = (TextView) convertView.findViewById(R.id.user_name_tv);
            singerTitleImage = (ImageView) convertView.findViewById(R.id.user_singer_title_iv);
            levelImage = (ImageView) convertView.findViewById(R.id.user_level_iv);
            cancelLayout = convertView.findViewById(R.id.cancel_layout);
            ImageView cancelOrder_ = (ImageView) convertView.findViewById(R.id.cancel_order);
        }
    }

    private void showActionMenu(int position) {
        final KRoomUserInfo info = users.get(position);
        // The role of the user whose menu was opened last is remembered here and returned by
        // getUserRole.
        userRole = info.getRole();

        // 0: 管理员, 1: VIP, 2: 黑名单, 3: 锁定
        int titleRes = 0;
        if (operateType == 0) {
            titleRes = R.string.cancel_manager;
        } else if (operateType == 1) {
            titleRes = R.string.cancel_vip;
        } else if (operateType == 2) {
            titleRes = R.string.cancel_black;
        } else if (operateType == 3) {
            titleRes = R.string.cancel_lock;
        }

        final List<ActionMenu.ActionMenuItem> listItem = new ArrayList<>();
        if (titleRes != 0) {
            listItem.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(titleRes), false, 0));
        }
        listItem.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel), false, 0));

        actionDialog = ActionMenu.create(context, listItem, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the revoke entry and position 1 is the cancel entry, matching the
                // order in which listItem was built.
                switch (position) {
                    case 0:
                        // Type 3 defers the role change until the user confirms; every other type
                        // applies it at once through the branches below.
                        if(operateType == 3){
                            showConfirmDialog(info.getUid());
                            //弹出确认框
                        }else{
                            if (operateType == 2||operateType == 1 || operateType == 0) {
                                KRoomJNI.setRole(info.getUid(), 10);
                            } else {
                                KRoomJNI.setRole(info.getUid(), 10);
                            }
                        }
                        // The menu closes in both paths; the confirm dialog, when one is shown, is
                        // a separate window that outlives it.
                        actionDialog.dismiss();

                        break;
                    case 1: //取消
                        actionDialog.dismiss();
                        break;
                }
            }
        });
        actionDialog.show();
    }

    public int getUserRole() {
        return userRole;
    }

    private ConfirmDialog buildConfirmDialog(final int uid) {
        // A new dialog is built on each call and replaces the previous field value. Because it
        // cannot be cancelled by the back key or by touching outside, only its two buttons close
        // it.
        confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setGravity(Gravity.CENTER);
        confirmDialog.setCancelable(false);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int index) {
                handle.cancel();
            }
        });
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int index) {
                handle.cancel();
                // The uid captured when the dialog was built is applied only after the dialog is
                // closed by this button.
                KRoomJNI.setRole(uid, 10);
            }
        });

        confirmDialog.setMessage(ResourceManager.getInstance().getString(R.string.kroom_set_who_to_unlock_tip));
        return confirmDialog;
    }

    /**
     * 展示确认框
     */
    public void showConfirmDialog(int uid) {
        // Each call creates a fresh dialog bound to this uid and stores it in confirmDialog, where
        // dismissConfirmDialog can later find it.
        confirmDialog = buildConfirmDialog(uid);
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * 销毁确认框
     */
    public void dismissConfirmDialog() {
        // The field is cleared only when the dialog was showing, so a dialog that is already
        // hidden stays referenced.
        if(confirmDialog !=null){
            if(confirmDialog.isShowing()){
                confirmDialog.dismiss();
                confirmDialog=null;
            }
        }

    }

}
