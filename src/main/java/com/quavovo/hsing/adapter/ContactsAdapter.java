/*
 * Feeds a RecyclerView with a contacts list that mixes three row kinds, picked per row from
 * ContactsUser.type: section titles, contacts who already have an account (avatar, nickname and a
 * follow button) and contacts offered an invite button. onCreateViewHolder inflates the layout for
 * the kind and onBindViewHolder fills it; an account row whose userInfo is null is drawn as a
 * blank placeholder. The adapter itself is the click listener for every clickable view. Binding
 * stores the row position in the view's tag, and onClick sends the click by view id to one of
 * three optional callbacks set through the setters.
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
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.NickLayout;

import java.util.ArrayList;
import java.util.Locale;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{
	
	private ArrayList<ContactsUser> users;
	/**
	 * The application instance supplies resources and the inflater, so nothing here holds on to a
	 * screen's context.
	 */
	private Context context = HSingApplication.getInstance();
	private LayoutInflater inflater = LayoutInflater.from(context);

	private ItemClickListener itemClickListener;
	private HsingActionListener hsingActionListener;
	private ContactsActionListener contactsActionListener;
	
	
	/**
	 * The list is kept by reference, so the caller's later changes show up here once the adapter
	 * is notified.
	 */
	public ContactsAdapter(ArrayList<ContactsUser> users) {
		this.users = users;
	}
	
	@Override
	public int getItemCount() {
		return users.size();
	}
	
	/** 1：分组标题，2：已注册用户，3：邀请联系人 */
	@Override
	public int getItemViewType(int position) {
		// The row kind comes straight from the model; a type other than 1, 2 or 3 gets a null
		// holder from onCreateViewHolder.
		return users.get(position).type;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ContactsUser user = users.get(position);
		int itemViewType = getItemViewType(position);
		switch (itemViewType) {
		case 1:
			SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
			sectionViewHolder.titleView.setText(user.section);
			// Section rows get no click listener and are marked not clickable, so taps on them do
			// nothing.
			sectionViewHolder.itemView.setClickable(false);
			break;
		case 2:
			HsingViewHolder hsingViewHolder = (HsingViewHolder) holder;
			// A registered row without userInfo still takes its slot but is blanked by
			// bindEmptyUser instead of showing stale data from a recycled holder.
			if(user.userInfo != null){
				bindUser(hsingViewHolder, user, position);
			}else{
				bindEmptyUser(hsingViewHolder);
			}
			break;
		case 3:
			InviteViewHolder inviteViewHolder = (InviteViewHolder) holder;
			inviteViewHolder.nameView.setText(user.name);
			// The invite button is wired only if a listener exists at bind time; rows bound before
			// setContactsActionListener stay unwired until they are bound again.
			if(contactsActionListener != null){
				inviteViewHolder.actionView.setTag(position);
				inviteViewHolder.actionView.setOnClickListener(this);
			}
			inviteViewHolder.itemView.setClickable(false);
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void bindUser(HsingViewHolder holder, ContactsUser user, int position){
		final UserInfo userInfo = user.userInfo;

		holder.nickLayout.setNickText(userInfo.nick, userInfo.isVip());
		holder.nickLayout.setIdentity(userInfo.mIdentity);
		Drawable drawable;
		// A sex value of 0 picks the man icon; any other value, including unexpected ones, picks
		// the woman icon.
		if (userInfo.sex == 0) {
            drawable = context.getResources().getDrawable(R.drawable.ic_man_42);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.ic_woman_42);
        }
		// setCompoundDrawables draws with the drawable's own bounds, so the icon is sized to 14dp
		// square here or it would not show at the intended size.
		drawable.setBounds(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 14), ScreenUtils.dipToPx(HSingApplication.getInstance(), 14));
		// From API 17 the icon goes on the end side, so it follows the layout direction; older
		// releases fall back to the right side.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { //API LEVEL >= 17
			holder.nickLayout.getNickTextView().setCompoundDrawablesRelative(null, null, drawable, null);
		}else {
			holder.nickLayout.getNickTextView().setCompoundDrawables(null, null, drawable, null);
		}
		holder.nickLayout.getNickTextView().setCompoundDrawablePadding(ScreenUtils.dipToPx(context, 4));
		// Locale.US keeps the format's number handling fixed, whatever the device language; the
		// contact's phone-book name is inserted into the contacts_friend text.
		holder.nameView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.contacts_friend), user.name));

		// Undoes the GONE that bindEmptyUser may have set on this recycled holder.
		holder.actionView.setVisibility(View.VISIBLE);
		// Both branches set gravity, icon, text, background and color, so switching a recycled row
		// between followed and not followed leaves no leftover styling.
		if(user.isFocus){
			holder.actionView.setGravity(Gravity.CENTER);
			holder.actionView.setCompoundDrawables(null, null, null, null);
			holder.actionView.setText(ResourceManager.getInstance().getString(R.string.already_focus));
			holder.actionView.setBackgroundResource(R.drawable.shape_gray_stroke_4dp);
			holder.actionView.setTextColor(context.getResources().getColor(R.color.gray));
		}else{
			holder.actionView.setGravity(Gravity.CENTER_VERTICAL);
			Drawable drawable2 = HSingApplication.getInstance().getResources().getDrawable(R.drawable.add_focus_white);
			// The follow icon is sized to 11.67dp square; without bounds the compound drawable
			// would not be drawn at that size.
			drawable2.setBounds(new Rect(0, 0, ScreenUtils.dipToPx(HSingApplication.getInstance(), 11.67F), ScreenUtils.dipToPx(HSingApplication.getInstance(), 11.67F)));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API LEVEL >= 17
				holder.actionView.setCompoundDrawablesRelative(drawable2, null, null, null);
			}else {
				holder.actionView.setCompoundDrawables(drawable2, null, null, null);
			}
			holder.actionView.setCompoundDrawablePadding(ScreenUtils.dipToPx(HSingApplication.getInstance(), 4));
			holder.actionView.setText(ResourceManager.getInstance().getString(R.string.add_focus));
			holder.actionView.setBackgroundResource(R.drawable.selector_orange_click_btn);
			holder.actionView.setTextColor(context.getResources().getColor(R.color.pure_white));
		}
		// Restores the portrait that bindEmptyUser hides.
		holder.portraitView.setVisibility(View.VISIBLE);
		holder.portraitView.setAvatarUrl(userInfo.headImg);
		holder.portraitView.setVipInfo(userInfo.isVip(), userInfo.mVipLevel, userInfo.mIdentity);
		if(itemClickListener != null){
			// The tag is the position at bind time; onClick reads it back to tell the callback
			// which row was tapped.
			holder.itemView.setTag(position);
			holder.itemView.setOnClickListener(this);
		}
		if(hsingActionListener != null){
			holder.actionView.setTag(position);
			holder.actionView.setOnClickListener(this);
		}
	}
	
	/**
	 * Blanks a recycled account row. The portrait is made INVISIBLE so the row keeps its height
	 * and layout, while the follow button is GONE.
	 */
	private void bindEmptyUser(HsingViewHolder holder){
		holder.nickLayout.setNick("");
		holder.nickLayout.getNickTextView().setCompoundDrawables(null, null, null, null);
		holder.portraitView.setVisibility(View.INVISIBLE);
		holder.nameView.setText("");
		holder.actionView.setVisibility(View.GONE);
		// setOnClickListener from an earlier bind makes the view clickable; this turns that off so
		// a blank row ignores taps.
		holder.itemView.setClickable(false);
	}
	
	@Override
	public void onClick(View v) {
		// Every view this adapter listens to had an Integer position set as its tag during
		// binding.
		int position = (Integer) v.getTag();
		// The follow button and the invite button have their own ids; any other id can only be a
		// registered row's itemView, which falls to the default branch.
		switch (v.getId()) {
		case R.id.list_item_contacts_hsing_action_tv:
			if(hsingActionListener != null){
				hsingActionListener.onHsingAction(v, position);
			}
			break;
		case R.id.list_item_contacts_action_tv:
			if(contactsActionListener != null){
				contactsActionListener.onContactsAction(v, position);
			}
			break;
		default:
			if(itemClickListener != null){
				itemClickListener.onItemClick(v, position);
			}
			break;
		}
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Stays null for a view type outside 1 to 3.
		RecyclerView.ViewHolder viewHolder = null;
		View itemView = null;
		switch (viewType) {
		case 1:
			itemView = inflater.inflate(R.layout.section, viewGroup, false);
			viewHolder = new SectionViewHolder(itemView);
			break;
		case 2:
			itemView = inflater.inflate(R.layout.list_item_contacts_encore, viewGroup, false);
			viewHolder = new HsingViewHolder(itemView);
			break;
		case 3:
			itemView = inflater.inflate(R.layout.list_item_contacts, viewGroup, false);
			viewHolder = new InviteViewHolder(itemView);
			break;
		}
		
		return viewHolder;
	}
	
	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
	
	public void setHsingActionListener(HsingActionListener hsingActionListener) {
		this.hsingActionListener = hsingActionListener;
	}
	
	public void setContactsActionListener(ContactsActionListener contactsActionListener) {
		this.contactsActionListener = contactsActionListener;
	}
	
	public static class SectionViewHolder extends RecyclerView.ViewHolder{
		TextView titleView;
		public SectionViewHolder(View itemView) {
			super(itemView);
			// The section layout is expected to hold a TextView with id section_tv.
			titleView = (TextView) itemView.findViewById(R.id.section_tv);
		}
	}
	
	/**
	 * Holds the views of an account row; actionView is the follow button whose id onClick checks.
	 */
	public static class HsingViewHolder extends RecyclerView.ViewHolder{
		GiftSenderView portraitView;
		NickLayout nickLayout;
		TextView nameView;
		DrawableCenterTextView actionView;
		public HsingViewHolder(View itemView) {
			super(itemView);
			portraitView = (GiftSenderView) itemView.findViewById(R.id.list_item_contacts_hsing_portrait_iv);
			nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
			nameView = (TextView) itemView.findViewById(R.id.list_item_contacts_hsing_name_tv);
			actionView = (DrawableCenterTextView) itemView.findViewById(R.id.list_item_contacts_hsing_action_tv);
		}
	}
	
	public static class InviteViewHolder extends RecyclerView.ViewHolder{
		TextView nameView;
		TextView actionView;
		public InviteViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.list_item_contacts_name_tv);
			actionView = (TextView) itemView.findViewById(R.id.list_item_contacts_action_tv);
			// The invite label never changes per row, so it is set once here instead of in each
			// bind.
			actionView.setText(ResourceManager.getInstance().getString(R.string.invite));
		}
	}
	/**
	 * Gets taps on a whole account row with its adapter position.
	 */
	public interface ItemClickListener{
		void onItemClick(View view, int position);
	}
	
	/**
	 * Gets taps on the follow button of an account row.
	 */
	public interface HsingActionListener{
		void onHsingAction(View view, int position);
	}
	
	/**
	 * Gets taps on the invite button of a contact row.
	 */
	public interface ContactsActionListener{
		void onContactsAction(View view, int position);
	}

}
