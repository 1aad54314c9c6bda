/*
 * Lists friends in a RecyclerView, each row showing the friend's head image and nick next to a
 * give button. Each button carries its row's AvatarFriendsItem as a tag, and the adapter itself
 * handles every click. A click sends the adapter's single clothes item to that friend through one
 * AvatarClothesDialog. The dialog is created on the first click and reused after that. release()
 * tears the dialog down and clears the activity reference.
 */
package com.quavovo.hsing.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.AvatarFriendsItem;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.Clothes;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.AvatarClothesDialog;
import com.quavovo.hsing.views.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AvatarFriendsAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private Activity activity;
    private ArrayList<AvatarFriendsItem> friends;
    private Clothes clothes;
    private int roomType;
    private AvatarClothesDialog sendDialog;

    public AvatarFriendsAdapter(Activity activity, ArrayList<AvatarFriendsItem> friends,
                                Clothes clothes, int roomType) {
        this.activity = activity;
        this.friends = friends;
        this.clothes = clothes;
        this.roomType = roomType;
    }

    /**
     * Releases the dialog only if a click has created one. Clearing sendDialog means the next
     * click would build a new dialog from the current activity field.
     */
    public void release() {
        if (sendDialog != null) {
            sendDialog.release();
            sendDialog = null;
        }
        activity = null;
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(
                R.layout.item_avatar_friends, parent, false);
        return new AvatarFriendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AvatarFriendViewHolder friendViewHolder = (AvatarFriendViewHolder) holder;
        AvatarFriendsItem item = friends.get(position);
        // The image loads asynchronously with the default options. Rebinding a recycled holder
        // replaces the previous friend's image.
        ImageLoader.getInstance().displayImage(item.mUserInfo.headImg, friendViewHolder.friendImage, HSingApplication.optionsDefault);
        friendViewHolder.friendName.setText(item.mUserInfo.nick);
        // The tag is reset on every bind, so a recycled button always points at the item now shown
        // in its row. onClick therefore needs no position lookup.
        friendViewHolder.sendButton.setOnClickListener(this);
        friendViewHolder.sendButton.setTag(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_friends_send:
                AvatarFriendsItem item = (AvatarFriendsItem) v.getTag();
                AvatarUserInfo userInfo = new AvatarUserInfo();
                userInfo.setLevel(item.avatarLevel);
                userInfo.setGender(item.gender);
                // The dialog is built once, with the level and gender of the first friend clicked.
                // Later clicks reuse it and pass the new friend only through setupSend.
                if (sendDialog == null) {
                    sendDialog = new AvatarClothesDialog(activity,
                            3, roomType, userInfo);
                }
                if (!sendDialog.isShowing()) {
                    sendDialog.show();
                }
                // This runs after show() on every click, so the clothes item and the target friend
                // are refreshed even when the dialog is already on screen.
                sendDialog.setupSend(clothes, item);
                break;
        }

    }

    class AvatarFriendViewHolder extends RecyclerView.ViewHolder {
        RoundImageView friendImage;
        TextView friendName;
        TextView sendButton;

        public AvatarFriendViewHolder(View itemView) {
            super(itemView);
            friendImage = itemView.findViewById(R.id.item_friends_image);
            friendName = itemView.findViewById(R.id.item_friends_name);
            sendButton = itemView.findViewById(R.id.item_friends_send);
            // The label is set once when the holder is created, because binding never changes it.
            sendButton.setText(ResourceManager.getInstance().getString(R.string.give));
        }
    }
}
