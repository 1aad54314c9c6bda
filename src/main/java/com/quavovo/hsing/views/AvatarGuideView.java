package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

public class AvatarGuideView extends RelativeLayout {

	private TextView guideText;
	private TextView iKnowButton;
	private ImageView fingerImage;
	private RelativeLayout bottomCard;
	private OnClickListener clickListener;
	private int strId;

	public AvatarGuideView(Context context) {
		super(context);
	}

	public void hideFinger() {
		fingerImage.setVisibility(View.GONE);
	}

	public void showBottomCard() {
		bottomCard.setVisibility(View.VISIBLE);
	}

	public int getStrId() {
		return strId;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		guideText = (TextView) findViewById(R.id.avatar_guide_text);
		iKnowButton = (TextView) findViewById(R.id.avatar_guide_iknow);
		// The label comes from ResourceManager rather than from the layout, the same source
		// setText uses for the guide text.
		iKnowButton.setText(ResourceManager.getInstance().getString(
				R.string.i_know));
		iKnowButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});
		fingerImage = (ImageView) findViewById(R.id.avatar_guide_finger);
		fingerImage.setVisibility(View.GONE);
		// The frame animation starts while the finger is still GONE, so it is already cycling
		// whenever showFingerAt reveals it.
		AnimationDrawable anim = (AnimationDrawable) fingerImage.getDrawable();
		anim.start();
		bottomCard = (RelativeLayout) findViewById(R.id.avatar_guide_bottom_card);
	}

	public void setBtState(boolean flag) {
		if (flag) {
			iKnowButton.setVisibility(View.VISIBLE);
		} else {
			iKnowButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}

	public void setText(int strId) {
		// Keeping the id lets callers ask through getStrId which guide step is on screen.
		this.strId = strId;
		guideText.setText(ResourceManager.getInstance().getString(strId));
	}

	public AvatarGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Places the animated finger over the centre of the given view after a short delay
	public void showFingerAt(final View v) {
		postDelayed(new Runnable() {

			@Override
			public void run() {
				// The position is read only when the delayed task runs, 500 ms after the call, not
				// at call time.
				int[] position = new int[2];
				v.getLocationOnScreen(position);
				int x = position[0];
				int y = position[1];
				// For example, a target at screen x 100 that is 80 wide gives the finger an x of
				// 100 + 40 - dipToPx(7).
				fingerImage.setX(x + v.getWidth() / 2 - ScreenUtils.dipToPx(7.0f));
				fingerImage.setY(y + v.getHeight() / 2
						- ScreenUtils.dipToPx(7.0f));
				fingerImage.setVisibility(View.VISIBLE);
			}
		}, 500);
	}

	public void hideBottomCard() {
		bottomCard.setVisibility(View.GONE);
	}

	public void showGuide(boolean showBt, int strId) {
		setVisibility(View.VISIBLE);
		setText(strId);
		setBtState(showBt);
		showBottomCard();
	}

	public void hideGuide() {
		setVisibility(View.GONE);
		// The finger is shown on its own by showFingerAt, so hiding the overlay also hides it
		// here.
		fingerImage.setVisibility(View.GONE);
		hideBottomCard();
	}
}
