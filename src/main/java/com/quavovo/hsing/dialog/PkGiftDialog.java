/*
 * Shows a full-width popup that lets the user pick one of two PK participants as a gift target,
 * then reports the choice to a CardMuteListener. Each showAtLocation clears both slots and refills
 * them from the PK mic items returned by KMicJNI, looking up each user through KRoomJNI. A tapped
 * head passes the user stored in its tag to the listener, and the popup closes. setSelectListener
 * must be called before the popup is shown, because both the empty-list path and the clicks call
 * the listener directly.
 */
package com.quavovo.hsing.dialog;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.card.BasePopupWindow;
import com.quavovo.hsing.listener.CardMuteListener;

import java.util.List;

public class PkGiftDialog extends BasePopupWindow implements View.OnClickListener{

	private RoundImageView giftHead1, giftHead2;
	private TextView nameText1, nameText2;
	
	private CardMuteListener selectListener;
	
	public PkGiftDialog(Context context) {
		super(context);
		setContentView(LayoutInflater.from(context).inflate(R.layout.pop_pk_gift, null));
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Passing -1 as the style turns off the popup's show/hide animation.
		setAnimationStyle(-1);
		setDimBackground(false);
		initViews();
	}

	private void initViews() {

		((TextView)getContentView().findViewById(R.id.tv_pk_gift_select)).setText(ResourceManager.getInstance().getString(R.string.pk_gift_select));
		
		giftHead1 = (RoundImageView)getContentView().findViewById(R.id.pk_gift_head_iv1);
		giftHead1.setRing(0.67f, HSingApplication.getResColor(R.color.bg_color));
		giftHead1.setOnClickListener(this);
		giftHead2 = (RoundImageView)getContentView().findViewById(R.id.pk_gift_head_iv2);
		giftHead2.setRing(0.67f, HSingApplication.getResColor(R.color.bg_color));
		giftHead2.setOnClickListener(this);
		
		nameText1 = (TextView)getContentView().findViewById(R.id.pk_gift_name_tv1);
		nameText2 = (TextView)getContentView().findViewById(R.id.pk_gift_name_tv2);
		
	}
	
	private void fillUserInfo() {
		List<KMicItem> list = KMicJNI.fetchPkMicItems();
		// With no PK mic items, the listener still gets the first head's id with a null user, and
		// the popup closes instead of showing empty slots.
		if (list == null || list.size() == 0) {
			selectListener.onAction(R.id.pk_gift_head_iv1, null);
			dismiss();
			return;
		}

		// Index 0 fills the first head and name, and index 1 fills the second.
		KMicItem kMicItem1 = list.get(0);
		KMicItem kMicItem2 = list.get(1);
		
		if (kMicItem1 != null) {
			KRoomUserInfo kUser = KRoomJNI.fetchKRoomUserInfo(kMicItem1.getUid());
			if (kUser != null) {
				ImageLoader.getInstance().displayImage(kUser.getSmallHeadImg(), giftHead1, HSingApplication.optionsDefault);
				// The tag carries the user object to onClick. A slot whose item or user lookup is
				// null keeps the null tag set by clearViews, so tapping it reports a null user.
				giftHead1.setTag(kUser);
				nameText1.setText(kUser.getNick());
			}
		}
		if (kMicItem2 != null) {
			KRoomUserInfo kUser = KRoomJNI.fetchKRoomUserInfo(kMicItem2.getUid());
			if (kUser != null) {
				ImageLoader.getInstance().displayImage(kUser.getSmallHeadImg(), giftHead2, HSingApplication.optionsDefault);
				giftHead2.setTag(kUser);
				nameText2.setText(kUser.getNick());
			}
		}
	}
	
	private void clearViews() {
		// Resets both slots so data from an earlier showing cannot linger if a lookup now returns
		// null.
		giftHead1.setImageDrawable(null);
		giftHead1.setTag(null);
		nameText1.setText("");
		giftHead2.setImageDrawable(null);
		giftHead2.setTag(null);
		nameText2.setText("");
	}
	
	public void setSelectListener(CardMuteListener selectListener) {
		this.selectListener = selectListener;
	}

	@Override
	public void onClick(View v) {
		KRoomUserInfo kUser = null;
		switch (v.getId()) {
		case R.id.pk_gift_head_iv1:
		case R.id.pk_gift_head_iv2:
			kUser = (KRoomUserInfo) v.getTag();
			selectListener.onAction(v.getId(), kUser);
			dismiss();
			break;
		}
	}
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// Clearing and refilling happen after the popup is shown, so each showing reflects the
		// current PK mic list.
		clearViews();
		fillUserInfo();
	}
}
