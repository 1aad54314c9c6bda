/*
 * Renders one clan's home page: the announcement with a three-line collapse, the level, an
 * optional rank block, the member count and a single row of member avatars sized to fit the
 * screen. The clan and the viewer's clan info come in through setArguments. onActivityCreated then
 * registers on the event bus, looks up views and binds data, and binding asks FamilyApi for the
 * first members. Those return asynchronously on code 6804 and fill the avatar row, other bus codes
 * update the notice and counts in place, and returning from the member list reloads the row.
 */
package com.quavovo.hsing.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.ClanPeopleActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.model.ClanPeople;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.views.ClanLeaderView;
import com.quavovo.hsing.views.DividerView;
import com.quavovo.hsing.views.StrokeTextView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ClanPageFragment extends BaseFragment implements View.OnClickListener, EventBus.EventSubscriber
{
	public static final int avatarSize = ScreenUtils.dipToPx(40);
	private static final int avatarMargin = ScreenUtils.dipToPx(10);
	/**
	 * Padding for both sides of the avatar row, converted once and doubled; it is subtracted from
	 * the screen width when counting columns.
	 */
	private static final int horizontalPadding = ScreenUtils.dipToPx(9.33f) * 2;
	/**
	 * Must be set through setArguments before onActivityCreated, since binding and the click
	 * handlers read it without a null check.
	 */
	private Clan clan;
	private Clan.ClanUserInfo userInfo;
	private TextView announcementView;

	private TextView showAllView;
	private StrokeTextView levelView;

	private View rankDivider;
	private View rankLayout;
	private TextView rankNumView;
	private TextView hotView;

	private TextView onlineView;

	private LinearLayout memberLayout;

	private DividerView divider;


	/**
	 * Looks up and keeps the views, sets the fixed titles and wires the three click targets; it
	 * must run before bindData, which writes into these fields.
	 */
	private void initViews()
	{
		((TextView)getView().findViewById(R.id.clan_page_announcement_title_tv)).setText(R.string.clan_announcement);
		((TextView)getView().findViewById(R.id.clan_page_level_title_tv)).setText(R.string.clan_level);
		((TextView)getView().findViewById(R.id.clan_page_num_title_tv)).setText(R.string.clan_rank);
		((TextView)getView().findViewById(R.id.clan_page_num_text_tv)).setText(R.string.num);
		((TextView)getView().findViewById(R.id.clan_page_member_title_tv)).setText(R.string.clan_member);

		announcementView = (TextView)getView().findViewById(R.id.clan_page_announcement_tv);
		showAllView = (TextView)getView().findViewById(R.id.clan_page_total_tv);
		showAllView.setText(ResourceManager.getInstance().getString(R.string.show_all_desc));
		showAllView.setOnClickListener(this);

		levelView = (StrokeTextView)getView().findViewById(R.id.clan_page_level_tv);
		levelView.setStrokeWidth(ScreenUtils.dipToPx(0.33f));
		levelView.setStrokeColor(0xFFFF8A37);

		rankDivider = getView().findViewById(R.id.clan_rank_divider);
		rankLayout = getView().findViewById(R.id.clan_rank_layout);
		rankNumView = (TextView)rankLayout.findViewById(R.id.clan_page_num_tv);
		hotView = (TextView)rankLayout.findViewById(R.id.clan_page_hot_tv);

		onlineView = (TextView)getView().findViewById(R.id.clan_page_online_tv);
		memberLayout = (LinearLayout)getView().findViewById(R.id.clan_page_member_layout);
		divider = (DividerView)getView().findViewById(R.id.divider_view1);
		divider.hideTopLine();

		getView().findViewById(R.id.clan_page_member_ll).setOnClickListener(this);
		getView().findViewById(R.id.clan_page_level_rl).setOnClickListener(this);
	}

	private int columnCount;

	private void bindData()
	{
		// Each avatar takes its width plus its start margin. For example, with horizontalPadding
		// at 56 px and 120 + 30 px per avatar, a 1080 px wide screen gives (1080 - 56) / 150 = 6
		// columns, the remainder dropped by integer division.
		columnCount = (ScreenUtils.getScreenWidth() - horizontalPadding) / (avatarSize + avatarMargin);
		// Requests offset 0 with columnCount as the count, so only one row's worth of members is
		// asked for; the reply is handled in onEvent.
		FamilyApi.getInstance().loadFamilyMembers(clan.fid, 0, columnCount,1);
		updateNotice();

		levelView.setText(String.format(Locale.US, getStringRes(R.string.level_d), clan.levelInfo.level));
		// A clan with no rank hides both the rank block and its divider; otherwise both are set
		// visible again, because the views keep whatever state they had before.
		if (clan.familyRank == null)
		{
			rankDivider.setVisibility(View.GONE);
			rankLayout.setVisibility(View.GONE);
		}
		else
		{
			rankDivider.setVisibility(View.VISIBLE);
			rankLayout.setVisibility(View.VISIBLE);
			rankNumView.setText(String.valueOf(clan.familyRank.rank));
			hotView.setText(String.valueOf(clan.familyRank.rankScore));
		}
		onlineView.setText(String.valueOf(clan.memberNum));
	}

	private void updateNotice()
	{
		// Posting defers the work until the view has been laid out, so the wrapping and the line
		// count below use its real width.
		announcementView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Lifts any earlier three-line cap so that getLineCount below counts the whole
				// text, not just the capped lines.
				announcementView.setMaxLines(Integer.MAX_VALUE);
				if (TextUtils.isEmpty(clan.notice))
					announcementView.setText(ResourceManager.getInstance().getString(R.string.clan_no_notice));
				else
					announcementView.setText(clan.notice);
				// The text is replaced with the wrapped form produced for this view before its
				// lines are counted.
				announcementView.setText(StringUtils.wrapTextToView(announcementView));

				// More than three lines collapses the text to three and shows the show-all toggle
				// with its label reset; three or fewer lines hide the toggle.
				if (announcementView.getLineCount() > 3)
				{
					showAllView.setVisibility(View.VISIBLE);
					showAllView.setText(ResourceManager.getInstance().getString(R.string.show_all_desc));
					announcementView.setMaxLines(3);
				}
				else
					showAllView.setVisibility(View.GONE);
			}
		});
	}

	private void showMembers(ArrayList<ClanPeople> members)
	{
		// Fills at most columnCount avatars, the count computed in bindData.
		fillMembers(columnCount, members);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The four codes handled in onEvent; the subscription lasts until onDestroy.
		EventBus.getInstance().register(this, new int[]{6804, 6807, 6812, 6811});
		initViews();
		bindData();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.clan_page_total_tv:
				// The current max-line value serves as the toggle state: 3 means collapsed, so a
				// tap expands and relabels to hide, and any other value collapses back to three
				// lines.
				if (announcementView.getMaxLines() == 3)
				{
					announcementView.setMaxLines(Integer.MAX_VALUE);
					showAllView.setText(ResourceManager.getInstance().getString(R.string.hide_desc));
				}
				else
				{
					announcementView.setMaxLines(3);
					showAllView.setText(ResourceManager.getInstance().getString(R.string.show_all_desc));
				}
				break;
			case R.id.clan_page_member_ll:
				// Read by onResume, which reloads the avatar row when this fragment comes back to
				// the front.
				memberPageOpened = true;
				Intent intent = new Intent(getActivity(), ClanPeopleActivity.class);
				intent.putExtra(ClanPeopleActivity.EXTRA_CLAN, clan);
				intent.putExtra(ClanPeopleActivity.EXTRA_CLAN_USER_INFO, userInfo);
				startActivity(intent);
				break;
			case R.id.clan_page_level_rl:
				Intent intentGrade = new Intent(getActivity(), BaseWebViewActivity.class);
                intentGrade.putExtra("extra_clan_name",clan.familyName);
                intentGrade.putExtra("extra_clan_grade",clan.levelInfo.level);
                intentGrade.putExtra("extra_clan_integral",clan.levelInfo.score);
                // The timestamp is appended with "&", so familyGradeUrl must already carry a query
                // string; it also makes each opened URL different.
                intentGrade.putExtra("base_webview_url",ApiConfig.familyGradeUrl + "&t=" + System.currentTimeMillis());
				startActivity(intentGrade);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_clan_page, container, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Ends the subscription made in onActivityCreated.
		EventBus.getInstance().unregister(this);
	}

	private boolean memberPageOpened;

	@Override
	public void onResume()
	{
		super.onResume();
		if (NetworkMonitor.isNetworkConnected())
		{
			// The flag is cleared only after a reload is sent. When offline it stays set, so the
			// next resume with a connection still reloads.
			if (memberPageOpened)
			{
				FamilyApi.getInstance().loadFamilyMembers(clan.fid, 0, columnCount,1);
				memberPageOpened = false;
			}
		}
		else
		{
			ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
		}
	}

	@Override
	public void setArguments(Bundle args)
	{
		super.setArguments(args);
		// args is dereferenced directly, so it must not be null; both objects are read as soon as
		// arguments are set, before any view exists.
		userInfo = (Clan.ClanUserInfo)args.getSerializable("extra_clan_user_info");
		clan = (Clan)args.getSerializable("extra_clan");
	}

	private void fillMembers(int size, ArrayList<ClanPeople> members)
	{
		// Views already in the row are reused and rebound before any new one is created.
		int count = memberLayout.getChildCount();
		// A null list clears the row entirely.
		if (members == null)
		{
			memberLayout.removeAllViews();
			return;
		}
		// Fewer members than columns shrinks the row: with 6 columns and 4 members, only 4 views
		// are filled and the rest are removed below.
		if (members.size() < size)
			size = members.size();
		for (int i = 0; i < size; i++)
		{
			ClanPeople member = members.get(i);
			ClanLeaderView leaderView;
			if (i < count)
				leaderView = (ClanLeaderView)memberLayout.getChildAt(i);
			else
			{
				leaderView = createLeaderView(HSingApplication.getInstance());
				// Only a view newly created at index 0 gets a zero start margin, so the row starts
				// flush with its padding; a reused view keeps the margin it already has.
				if (i == 0)
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					{
						((LinearLayout.LayoutParams)leaderView.getLayoutParams()).setMarginStart(0);
					}
					else
						((LinearLayout.LayoutParams)leaderView.getLayoutParams()).leftMargin = 0;
				memberLayout.addView(leaderView);
			}
			// Every view, reused or new, is rebound with the member's role and avatar.
			leaderView.setClanRole(member.getType());
			
			ImageLoader.getInstance().displayImage(member.getHeadImg(), leaderView.getImageView(), HSingApplication.optionsDefault);
		}
		// Example: 6 views from an earlier list and 4 members now leaves size at 4, so the view at
		// index 4 is removed twice, re-reading the child count each time, until 4 remain.
		count = memberLayout.getChildCount();
		// drop views left over from a longer member list
		for (; size < count; count = memberLayout.getChildCount())
			memberLayout.removeViewAt(size);
	}

	private static ClanLeaderView createLeaderView(Context context)
	{
		ClanLeaderView leaderView = new ClanLeaderView(context);
		// Width is fixed at avatarSize, so each column takes avatarSize plus avatarMargin,
		// matching the column count in bindData.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(avatarSize, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMarginStart needs API level 17 (JELLY_BEAN_MR1); older versions set the left margin
		// instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			lp.setMarginStart(avatarMargin);
		}
		else
			lp.leftMargin = avatarMargin;
		leaderView.setLayoutParams(lp);
		return leaderView;
	}

	@Override
	public void onEvent(EventBus.EventMessage msg)
	{
		switch (msg.code)
		{
			case 6804:
				// Only responses with arg (the offset) of 0 are used. This fragment always passes 0
				// as the second argument of loadFamilyMembers.
				if (msg.success && (Integer)msg.arg == 0)
				{
					ArrayList<ClanPeople> members = (ArrayList<ClanPeople>)msg.data;
					showMembers(members);
				}
				break;
			case 6807:
				if (msg.success)
				{
					String notice = (String)msg.data;
					// The notice is applied only when extra (the field type) is 2.
					if ((Integer)msg.extra == 2)
					{
						// Stored on the clan so that updateNotice reads the new text.
						clan.notice = notice;
						updateNotice();
					}
				}
				break;
			case 6811:
			case 6812:
	        // data must be 1. For 6811, extraArg of 0 decrements adminNum, 1 increments it, and other
	        // values change nothing. For 6812, memberNum drops by one and the count view is
	        // refreshed.
	        if (msg.success && (Integer)msg.data == 1)
	        {	
				if (msg.code == 6811)
				{
					int adminState = (Integer)msg.extraArg;
					if (adminState == 0)
						clan.adminNum--;
					else if (adminState == 1)
						clan.adminNum++;
				}
				else
				{
					clan.memberNum--;
					onlineView.setText(String.valueOf(clan.memberNum));
				}
	        }
			break;
		}
	}



}
