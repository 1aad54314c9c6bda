/*
 * A text label for a clan name that, when tapped, opens the clan space screen with the clan's id.
 * bind sets the text, color and id, and onFinishInflate attaches the click listener and pressed
 * background after inflation from XML.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.ClanSpaceActivity;
import com.quavovo.hsing.utils.ActivityNavigator;

public class ClanTagView extends AppCompatTextView implements View.OnClickListener {

	private int clanId = 0;

	public ClanTagView(Context context) {
		super(context);
	}

	public ClanTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(String name, int color, int id) {
		setTextColor(color);
		setText(name);
		clanId = id;
	}

	@Override
	public void onClick(View v) {
		// Id 0 means no clan is bound, so the tap is ignored, as it also is when the text is
		// empty.
		if (clanId == 0 || TextUtils.isEmpty(getText())) {
			return;
		}
		Intent intent = new Intent(getContext(), ClanSpaceActivity.class);
		intent.putExtra("extra_clan_id", clanId);
		ActivityNavigator.startActivitySafely(getContext(), intent);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setOnClickListener(this);
		setBackgroundResource(R.drawable.selector_list_item_transparent);
	}
}
