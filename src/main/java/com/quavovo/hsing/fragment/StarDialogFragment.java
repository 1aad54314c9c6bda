/*
 * A full-screen dialog that shows the current room's star level: the room picture, the level as
 * stars, a progress bar and a value/max text, all read from the arguments bundle. It also hosts
 * two StarRankingTabFragment children found by id, one given type 1 and one given type 2, plus a
 * rule dialog opened from the question icon. onActivityCreated must create the color spans and the
 * rule dialog before initViews and bindStarData run. onDestroy closes the rule dialog and removes
 * both ranking fragments. refresh rebinds from whatever the arguments bundle holds at that moment.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.RoundImageView1;
import com.quavovo.hsing.views.StarLayout;
import com.quavovo.hsing.views.StarView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;

public class StarDialogFragment extends LazyFragment implements View.OnClickListener{

	private TextView starValueText;
	private TextView addStarText;
	private StarLayout starLayout;
	private StarView starView;
	private ProgressBar starProgressBar;
	private RoundImageView1 avatarView;
	/**
	 * Orange span for the current value and gray span for the "/max" part; both are created in
	 * onActivityCreated before the first bind.
	 */
	private ForegroundColorSpan levelSpan;
	private ForegroundColorSpan maxSpan;
	private StarRankingTabFragment userRankingFragment;
	private StarRankingTabFragment roomRankingFragment;
	private StarRuleDialogFragment helpDialog;
	
	private void initViews() {
		getView().findViewById(R.id.title_layout_question_iv).setOnClickListener(this);
		getView().findViewById(R.id.title_layout_close_iv).setOnClickListener(this);
		getView().findViewById(R.id.close_view).setOnClickListener(this);
		((TextView)getView().findViewById(R.id.tv_star_fight)).setText(ResourceManager.getInstance().getString(R.string.star_fight));
		avatarView = (RoundImageView1) getView().findViewById(R.id.content_layout_iv);
		avatarView.setType(1);
		avatarView.setBorderRadius(2f);
		avatarView.setBorder(0.33f, getResources().getColor(R.color.bg_color));
		
		
		starLayout = (StarLayout) getView().findViewById(R.id.star_layout);
		starView = (StarView) getView().findViewById(R.id.star_view);
		starValueText = (TextView) getView().findViewById(R.id.star_value_tv);
		starProgressBar = (ProgressBar) getView().findViewById(R.id.star_bar);
		addStarText = (TextView) getView().findViewById(R.id.add_star_tv);
		addStarText.setText(ResourceManager.getInstance().getString(R.string.add_star));
		addStarText.setOnClickListener(this);
		
		Bundle args = new Bundle();
		args.putInt("type", 1);
		// Both ranking fragments are looked up by id in this fragment's FragmentManager, so they
		// must already be added there when initViews runs, or setArguments is called on null.
		roomRankingFragment = (StarRankingTabFragment) getFragmentManager().findFragmentById(R.id.star_ranking_room);
		roomRankingFragment.setArguments(args);
		
		args = new Bundle();
		args.putInt("type", 2);
		userRankingFragment = (StarRankingTabFragment) getFragmentManager().findFragmentById(R.id.star_ranking_user);
		userRankingFragment.setArguments(args);
		
		((TextView)getView().findViewById(R.id.tv_upgrade_tip)).setText(ResourceManager.getInstance().getString(R.string.upgrade_tip));
	}
	
	private void bindStarData() {
		Bundle args = getArguments();
		ImageLoader.getInstance().displayImage(KRoomHandler.getInstance().getRoom().getPic_url(), avatarView);
		// Any missing key reads as 0.
		int level = args.getInt("level");
		starLayout.setStar(level);
		starView.setStar(level);
		
		int max = args.getInt("starMax");
		int value = args.getInt("starProgress");
		starProgressBar.setMax(10000);
		// The bar runs on a 0 to 10000 scale, so value 250 with max 1000 gives 2500. With max 0
		// the float division gives infinity or NaN, which the cast turns into Integer.MAX_VALUE or
		// 0.
		starProgressBar.setProgress((int)((float)value / max * 10000));
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(String.valueOf(value));
		// The value digits are colored orange and the "/max" part gray, as in 250/1000.
		ssb.setSpan(levelSpan, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		int startlevel = ssb.length();
		ssb.append("/").append(String.valueOf(max));
		ssb.setSpan(maxSpan, startlevel, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		starValueText.setText(ssb);
	}
	
	public void refresh(){
		bindStarData();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		helpDialog = new StarRuleDialogFragment();
		levelSpan = new ForegroundColorSpan(getResources().getColor(R.color.orange));
		maxSpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));
		initViews();
		bindStarData();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_star_tv:
				EventBus.getInstance().post(new EventBus.EventMessage(6115));
				// Posts event 6115 and closes this dialog, leaving any follow-up to the event's
				// subscribers.
				dismissAllowingStateLoss();
				break;
			case R.id.title_layout_question_iv:
				// The rule dialog is shown only if it is not already added, on the support
				// FragmentManager of the activity that KRoomDialogManager reports, and not at all
				// when that activity is null.
				if (!helpDialog.isAdded()) {
					FragmentActivity activity = (AppCompatActivity) KRoomDialogManager.getInstance().getCurrentActivity();
				    if (activity != null) {
				    	helpDialog.show(activity.getSupportFragmentManager(),
								"mStartQuestionDialogFragment");
				    }
				}
				break;
			case R.id.title_layout_close_iv:
			case R.id.close_view:
				dismissAllowingStateLoss();
				break;
		}
	}
	
	
	@Override
	protected void onVisibleChanged(boolean isVisible) {
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style 0 with a translucent full-screen theme lets the layout fill the screen.
		setStyle(0, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A dialog must exist when the view is created, because the window animation is set on
		// that dialog's window.
		getDialog().getWindow().getAttributes().windowAnimations = R.style.popWindow_animation;
		return LayoutInflater.from(getActivity()).inflate(R.layout.dialog_star_fragment, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (helpDialog.isAdded()) {
			helpDialog.dismissAllowingStateLoss();
		}
		
		// Each ranking fragment is removed in its own transaction, and commitAllowingStateLoss
		// lets this run even after the state has been saved.
		FragmentTransaction trans1 = getFragmentManager().beginTransaction();
		trans1.remove(roomRankingFragment);
		trans1.commitAllowingStateLoss();
		
		FragmentTransaction trans2 = getFragmentManager().beginTransaction();
		trans2.remove(userRankingFragment);
		trans2.commitAllowingStateLoss();
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		try {
            // Resets the private mDismissed and mShownByMe flags of the androidx DialogFragment by
            // reflection; if either field cannot be found or set, the stack trace is printed and
            // showing continues.
            Class<?> dfClazz = Class.forName("androidx.fragment.app.DialogFragment");
            Object dialogFragment = this;
            Field dismissed = dfClazz.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(dialogFragment, false);
            Field shownByMe = dfClazz.getDeclaredField("mShownByMe");
            shownByMe.setAccessible(true);
            shownByMe.set(dialogFragment, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
		// Adds itself with commitAllowingStateLoss instead of a plain commit, so calling show
		// after the host has saved its state does not throw.
		FragmentTransaction trans = manager.beginTransaction();
		trans.add(this, tag);
		trans.commitAllowingStateLoss();
	}
	
	
}
