/*
 * Rotates a banner through a list of charm items. Four animation sets run together, one on the
 * description block and one on each of the three rank avatars, and their end callbacks drive the
 * next state. When a child animation of a rank set ends, that rank's avatar is refreshed. When the
 * title animation ends, the index advances and the description text changes. When the first rank's
 * whole set ends, a handler message restarts all four after 3.8 seconds, and the player-count
 * reply arrives as event 7023 to update the people label.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.KTVCharmItem;
import com.quavovo.hsing.utils.GRoomJoinManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SpyApiClient;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class ScrollRelativeLayout extends RelativeLayout implements View.OnClickListener, EventBus.EventSubscriber
{
	/**
	 * Resource id last picked for the second rank, passed to the first rank so that the two
	 * differ.
	 */
	private int lastAvatarId;
	/**
	 * Holds the resource id returned for the third rank, which the first and second ranks then
	 * avoid.
	 */
	private int avatarIndex;
	/**
	 * When false, avatars come from the current item's image URLs; when true, they come from
	 * random spy_img drawables.
	 */
	private boolean useDrawableAvatars;

	private ArrayList<KTVCharmItem> charmItems;
	private Random random;
	/**
	 * Position in charmItems of the item shown; it wraps to 0 after the last item.
	 */
	private int currentIndex;
	
	private boolean paused;
	
	/**
	 * Number of startAnimations calls so far.
	 */
	private int playCount = 0;

	private LinearLayout descLayout;
	private GiftSenderView firstRankView;
	private GiftSenderView secondRankView;
	private GiftSenderView thirdRankView;
	
	private Animation titleAnimation;
	private Animation firstAnimation;
	private Animation secondAnimation;
	private Animation thirdAnimation;
	private AnimationSet titleAnimSet;
	private AnimationSet firstAnimSet;
	private AnimationSet secondAnimSet;
	private AnimationSet thirdAnimSet;
	
	private Handler handler;

	private TextView gameNameView;
	private TextView gameDescView;
	private TextView peopleNumView;
	
	/**
	 * Returns null for a null or empty list or a null entry, so callers skip their update;
	 * currentIndex must lie within the list.
	 */
	private KTVCharmItem getKtvCharmItem()
	{
		if (charmItems == null || charmItems.isEmpty())
		{
			return null;
		}
		
		KTVCharmItem ktvCharmItem =  charmItems.get(currentIndex);
		if (ktvCharmItem == null)
		{
			return null;
		}
		
		return ktvCharmItem;
	}
	
	/**
	 * A separate instance is attached to each animation, and onAnimationEnd tells them apart by
	 * identity against the fields, so each field must hold the exact object the listener was set
	 * on.
	 */
	public class AnimationSequencer implements Animation.AnimationListener
	{
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Only the first rank's whole set schedules the restart, so one cycle lasts that set's
			// duration plus 3.8 s.
			if (animation == firstAnimSet)
			{
				if (handler != null && !paused)
				{
					handler.sendEmptyMessageDelayed(1, 3800L);
				}
			}
			else if (animation == firstAnimation)
			{
				// Passes the ids last stored for the third and second ranks, so the first rank's
				// drawable differs from both.
				updateFirstAvatar(avatarIndex, lastAvatarId);
			}
			else if (animation == secondAnimation)
			{
				// The second rank avoids only the third rank's id; its own pick is kept for the
				// first rank to avoid.
				lastAvatarId = updateSecondAvatar(avatarIndex);
			}
			else if (animation == thirdAnimation)
			{
				// Passes 0 as the one id to avoid, because pickRandomAvatar reads at least one
				// entry.
				avatarIndex = updateThirdAvatar(0);
			}
			else if (animation == titleAnimation)
			{
				// Cyclic advance: with three items the index goes 0, 1, 2, 0.
				if (currentIndex == charmItems.size() - 1)
				{
					currentIndex = 0;
				}
				else
				{
					currentIndex++;
				}
				
				updateGameDesc();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
			
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	}

	public ScrollRelativeLayout(Context context)
	{
		super(context);
		initViews();
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		initViews();
	}

	/**
	 * The fragment's layout inflates a new instance with each of its views, and an instance that
	 * leaves its window is not attached again, so the registration made at inflate ends here.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		EventBus.getInstance().unregister(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			default:
				break;
		}
	}

	public void setData(ArrayList<KTVCharmItem> items)
	{
		charmItems = items;
	}

	/**
	 * Leaves setup to onFinishInflate, which runs after the XML children are added, so
	 * findViewById in initViews can find them.
	 */
	public ScrollRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private void initViews()
	{
		// Subscribes only to code 7023, the player-count reply handled in onEvent;
		// onDetachedFromWindow removes the subscription.
		EventBus.getInstance().register(this, new int[] {7023});
		
		LinearLayout descLayout = (LinearLayout) findViewById(R.id.game_desc_ll);
		
		gameNameView = (TextView) findViewById(R.id.game_name);
		gameNameView.setText(ResourceManager.getInstance().getString(R.string.who_is_spy));
		peopleNumView = (TextView) findViewById(R.id.people_num);
		gameDescView = (TextView) findViewById(R.id.game_desc);
		this.descLayout = (LinearLayout) findViewById(R.id.game_desc_ll);
		this.firstRankView = (GiftSenderView) findViewById(R.id.rank_first);
		this.secondRankView = (GiftSenderView) findViewById(R.id.rank_second);
		this.thirdRankView = (GiftSenderView) findViewById(R.id.rank_third);
		
		// Gives all three rank views the same border; 0xffffffff is opaque white.
		firstRankView.setAvatarBorder(2, 0xffffffff);
		secondRankView.setAvatarBorder(2, 0xffffffff);
		thirdRankView.setAvatarBorder(2, 0xffffffff);

		this.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				GRoomJoinManager.getInstance().joinRoom(1, false, 0);
			}
		});

		// Each loaded animation is cast to AnimationSet and its first child is taken, so every
		// resource needs a set at its root with at least one child.
		firstAnimSet = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.spy_game_first);
		// Only this set gets a listener on the set itself, because its end is what schedules the
		// next cycle.
		firstAnimSet.setAnimationListener(new AnimationSequencer());

		firstAnimation = firstAnimSet.getAnimations().get(0);
		firstAnimation.setAnimationListener(new AnimationSequencer());
		
		secondAnimSet = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.spy_game_second);
		
		secondAnimation = secondAnimSet.getAnimations().get(0);
		secondAnimation.setAnimationListener(new AnimationSequencer());
		
		thirdAnimSet = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.spy_game_third);
		thirdAnimation = thirdAnimSet.getAnimations().get(0);
		thirdAnimation.setAnimationListener(new AnimationSequencer());

		titleAnimSet = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.spy_game_title);
		titleAnimation = titleAnimSet.getAnimations().get(0);
		titleAnimation.setAnimationListener(new AnimationSequencer());
		
		// Created on the thread running initViews, the UI thread during inflation, so the delayed
		// message and startAnimations both run there.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 1:
						// Checked again here because paused can change during the 3.8 s delay.
						if (!paused)
						{
							startAnimations();
						}
						break;
				}
			}
		};
	}

	private void updateGameDesc()
	{
		KTVCharmItem ktvCharmItem = getKtvCharmItem();
		if (ktvCharmItem == null)
		{
			return;
		}
		
		if (gameDescView != null)
		{
			gameDescView.setText(ktvCharmItem.charmName);
		}
	}
	
	public void startAnimations()
	{
		// Requests the player total only when the count is even before the increment, so on calls
		// 1, 3, 5 and so on.
		if (playCount % 2 == 0)
		{
			SpyApiClient.getInstance().requestTotalPlayers();
		}

		playCount ++;
		
		// Clears paused so that both the end callback and the handler will schedule and run the
		// next cycle.
		paused = false;
		
		if (descLayout != null)
		{
			descLayout.startAnimation(titleAnimSet);
		}
		
		if (firstRankView != null)
		{
			firstRankView.startAnimation(firstAnimSet);
		}
		
		if (secondRankView != null)
		{
			secondRankView.startAnimation(secondAnimSet);
		}
		
		if (thirdRankView != null)
		{
			thirdRankView.startAnimation(thirdAnimSet);
		}
	}

	/**
	 * Returns the drawable id it set, or 0 when URLs are used or no item exists, so the caller's
	 * stored avoid id falls back to 0.
	 */
	private int updateSecondAvatar(int... avoidResourceIds)
	{
		KTVCharmItem ktvCharmItem = getKtvCharmItem();
		if (ktvCharmItem == null)
		{
			return 0;
		}
		
		int avoidResourceId = 0;

		if (secondRankView != null)
		{
			if (useDrawableAvatars)
			{
				avoidResourceId = pickRandomAvatar(avoidResourceIds);
				secondRankView.setAvatarUrl("drawable://" + avoidResourceId);
			}
			else
			{
				secondRankView.setAvatarUrl(ktvCharmItem.secondImgUrl);
			}
		}

		return avoidResourceId;
	}
	
	/**
	 * The caller does not store this return value.
	 */
	private int updateFirstAvatar(int... avoidResourceIds)
	{
		KTVCharmItem ktvCharmItem = getKtvCharmItem();
		if (ktvCharmItem == null)
		{
			return 0;
		}
		
		int avoidResourceId = 0;

		if (firstRankView != null)
		{
			if (useDrawableAvatars)
			{
				avoidResourceId = pickRandomAvatar(avoidResourceIds);
				firstRankView.setAvatarUrl("drawable://" + avoidResourceId);
			}
			else
			{
				firstRankView.setAvatarUrl(ktvCharmItem.firstImgUrl);
			}
		}

		return avoidResourceId;
	}

	private int updateThirdAvatar(int... avoidResourceIds)
	{
		KTVCharmItem ktvCharmItem = getKtvCharmItem();
		if (ktvCharmItem == null)
		{
			return 0;
		}
		
		int avoidResourceId = 0;
		
		if (thirdRankView != null)
		{
			if (useDrawableAvatars)
			{
				avoidResourceId = pickRandomAvatar(avoidResourceIds);
				thirdRankView.setAvatarUrl("drawable://" + avoidResourceId);
			}
			else
			{
				this.thirdRankView.setAvatarUrl(ktvCharmItem.thirdImgUrl);
			}
		}
		
		return avoidResourceId;
	}

	// Picks a spy_img drawable whose resource id differs from the given ones
	private int pickRandomAvatar(int... avoidResourceIds)
	{
		if (random == null)
		{
			random = new Random();
		}
		
		int avatarId = 0;

		do
		{
			// The first pass takes a random number from 1 to 30; later passes step to the next
			// number and wrap 31 to 1, so a clash is resolved by probing neighbours, for example
			// 30 clashing moves to 1.
			if (avatarId == 0)
			{
				avatarId = random.nextInt(30) + 1;
			}
			else
			{
				avatarId ++;
			}
			
			if (avatarId > 30)
			{
				avatarId = 1;
			}
		}
		// Compares resolved resource ids, not the numbers: the name is looked up each pass and
		// checked against the first avoid id and, when given, the second.
		while (getContext().getResources().getIdentifier("spy_img" + avatarId, "drawable", getContext().getPackageName())
				== avoidResourceIds[0]
					|| (avoidResourceIds.length > 1 && getContext().getResources().getIdentifier("spy_img" + avatarId, "drawable", getContext().getPackageName())
					== avoidResourceIds[1]));

		// The name is resolved again for the result; getIdentifier returns 0 when no drawable of
		// that name exists.
		return getContext().getResources().getIdentifier("spy_img" + avatarId, "drawable",
				getContext().getPackageName());
	}

	@Override
	public void onEvent(EventBus.EventMessage msg)
	{
		switch (msg.code)
		{
		case 7023:
			if (msg.success)
			{
				// data is cast to Integer, so any sender of 7023 with success true must put an
				// Integer there.
				int num = (Integer) msg.data;
				// people_is_play is used as a format pattern with the count as its single
				// argument, formatted with Locale.US.
				peopleNumView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.people_is_play), num));
			}
			break;
		}
	}
}
