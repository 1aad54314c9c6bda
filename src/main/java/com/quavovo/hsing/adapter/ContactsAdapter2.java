/*
 * Renders one flat list of ContactsUser entries as three row kinds, chosen by each entry's type: 1
 * is a section header, 2 is a friend row with avatar, nick, gender icon and a follow button, and 3
 * is a contact row with an invite button. onCreateViewHolder inflates the layout for the type, and
 * onBindViewHolder fills it. Friend rows go to bindFbFriend, or to bindPlaceholder when the entry
 * has no userInfo. Clickable views are tagged with their position and share this adapter as their
 * click listener, so onClick reads the tag and routes by view id to one of three optional
 * callbacks.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.ContactsUser;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.DrawableCenterTextView;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.UserNickTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * RecyclerView adapter showing section headers, friend items and contact items.
 */
public class ContactsAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

    /**
     * Comes from HSingApplication.getInstance(), not from a caller. It is used for the inflater,
     * resources and dip sizes.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so the caller's later changes show once a notify call makes
     * the RecyclerView read it again.
     */
    private ArrayList<ContactsUser> contacts;
    /**
     * All three callbacks are optional and stay null until their setter is called; a null one
     * means bind skips wiring its view.
     */
    private ItemClickListener itemClickListener;
    private FocusClickListener focusClickListener;
    private InviteClickListener inviteClickListener;

    public ContactsAdapter2(ArrayList<ContactsUser> contents) {
        context = HSingApplication.getInstance();
        inflater = LayoutInflater.from(context);
        this.contacts = contents;
    }

    @Override
    public int getItemCount() {
        // Counts every entry, headers included, since a header is itself a list entry of type 1.
        return contacts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns ContactsUser.type unchanged; onCreateViewHolder and onBindViewHolder only handle
        // 1, 2 and 3.
        return contacts.get(position).type;
    }

    @Override
    public void onClick(View view) {
        // The tag is the adapter position stored during bind. Every view wired to this listener is
        // tagged first, so the tag is always an Integer.
        int position = (Integer) view.getTag();
        // Routes by view id. The friend follow button and the contact invite button have their own
        // callbacks; anything else, which here is only a friend row's itemView, counts as an item
        // click.
        switch (view.getId()) {
            case R.id.fb_friend_item_action_tv:
                if (focusClickListener != null) {
                    focusClickListener.onFocusClick(view, position);
                }
                break;
            case R.id.list_item_contacts_action_tv:
                if (inviteClickListener != null) {
                    inviteClickListener.onInviteClick(view, position);
                }
                break;
            default:
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position);
                }
        }
    }

    // view types: 1 = section header, 2 = friend item, 3 = contact item
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactsUser contactsUser = contacts.get(position);
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case 1:
                // Headers carry only the section text and are made unclickable.
                SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                sectionViewHolder.sectionText.setText(contactsUser.section);
                sectionViewHolder.itemView.setClickable(false);
                break;
            case 2:
                FbFriendViewHolder fbFriendViewHolder = (FbFriendViewHolder) holder;
                // A friend entry without userInfo has no nick, gender or avatar to show, so its
                // possibly recycled row is blanked instead.
                if (contactsUser.userInfo != null) {
                    bindFbFriend(fbFriendViewHolder, contactsUser, position);
                } else {
                    bindPlaceholder(fbFriendViewHolder);
                }
                break;
            case 3:
                ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
                contactViewHolder.nameText.setText(contactsUser.name);
                // The invite button is tagged and wired only when an invite callback exists at
                // bind time; the row itself is made unclickable.
                if (inviteClickListener != null) {
                    contactViewHolder.actionText.setTag(position);
                    contactViewHolder.actionText.setOnClickListener(this);
                }
                contactViewHolder.itemView.setClickable(false);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        // Types 1, 2 and 3 map to the section, friend and contact layouts; any other value leaves
        // viewHolder null.
        switch(viewType) {
            case 1:
                view = inflater.inflate(R.layout.section, parent, false);
                viewHolder = new SectionViewHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.fb_friend_item, parent, false);
                viewHolder = new FbFriendViewHolder(view);
                break;
            case 3:
                view = inflater.inflate(R.layout.list_item_contacts, parent, false);
                viewHolder = new ContactViewHolder(view);
                break;
        }
        return viewHolder;
    }

    private void bindFbFriend(FbFriendViewHolder fbFriendViewHolder, ContactsUser user, int position) {
        // nick with vip state
        Drawable icon;
        UserInfo userInfo = user.userInfo;
        fbFriendViewHolder.nickView.setNickText(userInfo.nick, userInfo.isVip());
        // gender icon
        if (userInfo.sex == 0) {
            // sex 0 selects the man icon; every other value selects the woman icon.
            icon = context.getResources().getDrawable(R.drawable.ic_man_42);
        } else {
            icon = context.getResources().getDrawable(R.drawable.ic_woman_42);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so a 14dp square is set
        // first. Without bounds the icon would not show.
        icon.setBounds(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 14.0f), ScreenUtils.dipToPx(HSingApplication.getInstance(), 14.0f));
        // From API 17 the relative setter places the icon at the end side, following right-to-left
        // layouts; older versions put it on the right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            fbFriendViewHolder.nickView.setCompoundDrawablesRelative(null, null, icon, null);
        } else {
            fbFriendViewHolder.nickView.setCompoundDrawables(null, null, icon, null);
        }
        fbFriendViewHolder.nickView.setCompoundDrawablePadding(ScreenUtils.dipToPx(context, 4.0f));
        // fb name
        fbFriendViewHolder.fbNameText.setText(ResourceManager.getInstance().getString(R.string.fb_friend) + user.name);
        // action button
        fbFriendViewHolder.actionButton.setVisibility(View.VISIBLE);
        // Visibility is restored above because bindPlaceholder hides the button on rows that may
        // be recycled here. A followed user gets a gray outlined, centered label with no icon;
        // otherwise the button is orange with the add icon at its start.
        if (user.isFocus) {
            fbFriendViewHolder.actionButton.setGravity(Gravity.CENTER);
            fbFriendViewHolder.actionButton.setCompoundDrawables(null, null, null, null);
            fbFriendViewHolder.actionButton.setText(ResourceManager.getInstance().getString(R.string.already_focus));
            fbFriendViewHolder.actionButton.setBackgroundResource(R.drawable.shape_gray_stroke_4dp);
            fbFriendViewHolder.actionButton.setTextColor(context.getResources().getColor(R.color.gray));
        } else {
            fbFriendViewHolder.actionButton.setGravity(Gravity.CENTER_VERTICAL);
            // Each bind loads a fresh add icon and sizes it to an 11.67dp square before attaching
            // it.
            Drawable addFocusWhite = HSingApplication.getInstance().getResources().getDrawable(R.drawable.add_focus_white);
            addFocusWhite.setBounds(
                    new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 11.67f),
                            ScreenUtils.dipToPx(HSingApplication.getInstance(), 11.67f)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                fbFriendViewHolder.actionButton.setCompoundDrawablesRelative(addFocusWhite, null, null, null);
            } else {
                fbFriendViewHolder.actionButton.setCompoundDrawables(addFocusWhite, null, null, null);
            }
            fbFriendViewHolder.actionButton.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(), 4f));
            fbFriendViewHolder.actionButton.setText(ResourceManager.getInstance().getString(R.string.add_focus));
            fbFriendViewHolder.actionButton.setBackgroundResource(R.drawable.selector_orange_click_btn);
            fbFriendViewHolder.actionButton.setTextColor(context.getResources().getColor(R.color.pure_white));
        }
        // load image
        ImageLoader.getInstance().displayImage(userInfo.headImg, fbFriendViewHolder.avatar, HSingApplication.optionsDefault);
        // click listeners
        if (itemClickListener != null) {
            // The row and the button carry this bind's position for onClick, and each is wired
            // only if its callback is already set.
            fbFriendViewHolder.itemView.setTag(position);
            fbFriendViewHolder.itemView.setOnClickListener(this);
        }
        if (focusClickListener != null) {
            fbFriendViewHolder.actionButton.setTag(position);
            fbFriendViewHolder.actionButton.setOnClickListener(this);
        }
    }

    private void bindPlaceholder(FbFriendViewHolder fbFriendViewHolder) {
        // Resets every field bindFbFriend sets: default avatar, empty texts, no gender icon and a
        // hidden button. This keeps a recycled row from showing the previous friend.
        fbFriendViewHolder.avatar.setImageResource(R.drawable.ic_no_back);
        fbFriendViewHolder.nickView.setText("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            fbFriendViewHolder.nickView.setCompoundDrawablesRelative(null, null, null, null);
        } else {
            fbFriendViewHolder.nickView.setCompoundDrawables(null, null, null, null);
        }
        fbFriendViewHolder.fbNameText.setText("");
        fbFriendViewHolder.actionButton.setVisibility(View.GONE);
        fbFriendViewHolder.itemView.setClickable(false);
    }

    /**
     * Looks up the friend row's four views once per inflated layout; binding only writes into
     * them.
     */
    private class FbFriendViewHolder extends RecyclerView.ViewHolder {

        RoundImageView avatar;
        UserNickTextView nickView;
        TextView fbNameText;
        DrawableCenterTextView actionButton;

        public FbFriendViewHolder(View itemView) {
            super(itemView);
            avatar = (RoundImageView) itemView.findViewById(R.id.fb_friend_item_head);
            nickView = (UserNickTextView) itemView.findViewById(R.id.fb_friend_item_name);
            fbNameText = (TextView) itemView.findViewById(R.id.fb_friend_fbname_tv);
            actionButton = (DrawableCenterTextView) itemView.findViewById(R.id.fb_friend_item_action_tv);
        }
    }

    /**
     * Holds the header's single text view.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        TextView sectionText;

        public SectionViewHolder(View itemView) {
            super(itemView);
            sectionText = (TextView) itemView.findViewById(R.id.section_tv);
        }
    }

    static class ContactViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;

        TextView actionText;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.list_item_contacts_name_tv);
            actionText = (TextView) itemView.findViewById(R.id.list_item_contacts_action_tv);
            // The invite label is the same on every contact row, so it is set once here rather
            // than on each bind.
            actionText.setText(ResourceManager.getInstance().getString(R.string.invite));
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface FocusClickListener {
        void onFocusClick(View view, int position);
    }

    public interface InviteClickListener {
        void onInviteClick(View view, int position);
    }

    /**
     * Set listeners before rows are bound. Bind only wires views whose callback is non-null, so
     * rows already bound pick up a new listener only when bound again.
     */
    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setFocusClickListener(FocusClickListener listener) {
        focusClickListener = listener;
    }

    public void setInviteClickListener(InviteClickListener listener) {
        inviteClickListener = listener;
    }
}
