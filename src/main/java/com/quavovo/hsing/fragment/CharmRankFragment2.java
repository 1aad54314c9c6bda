/*
 * Shows one ranking list, either of users or of rooms, together with a header strip for the
 * viewer's own rank and a reward header. The list is driven by the shared RankManager.
 * loadRankData starts a request, and results come back through the four RankCallback methods. Each
 * callback first checks that the request Bundle matches this fragment's own arguments. The
 * "Replaced" callbacks fill the lists and, when the device is online, issue requestRank. The
 * "Appended" callbacks refill the lists and choose the no-data text. Reward data arrives
 * separately as EventBus code 6503, and the inner CharmRankAdapter renders the three shared lists,
 * switching between users and rooms through its mode.
 */
package com.quavovo.hsing.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.RankRewardHistoryActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.CharmUserItem;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.RankReward;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.CountryManager;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.PageMath;
import com.quavovo.hsing.utils.RankManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.HSingSwipeRefreshLayout;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.RoundImageView1;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.UserNickTextView;
import com.quavovo.hsing.views.card.KRoomUserCardDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The rank callbacks compare the incoming request with rankType.equals, so the fragment needs a
 * "type" argument. Without it rankType stays null. The click listener handles the no-data retry
 * and the refresh listener handles pull-to-refresh.
 */
public class CharmRankFragment2 extends ReportingFragment implements  View.OnClickListener
        , RankManager.RankCallback, EventBus.EventSubscriber, SwipeRefreshLayout.OnRefreshListener {
    /** UI component */

    private RecyclerView recyclerView;
    /**
     * Holds the singleton from RankManager.getInstance. The fragment adds itself as a listener in
     * initData and removes itself in onDestroy. Because the manager is shared, results requested
     * by other screens reach these callbacks too, and the key match in each callback filters them
     * out.
     */
    private RankManager charmManager;
    /** data model */
    private ArrayList<CharmUserItem> charmUsers;
    /**
     * Room results fill this list. The adapter reads it while its mode is MODE_CHARM_ROOMS.
     */
    private ArrayList<KRoom> rooms;
    /**
     * Filled only by onEvent for code 6503, and drawn by bindRewards in the adapter's position-0
     * header.
     */
    private ArrayList<RankReward> rewards;

    private HSingSwipeRefreshLayout refreshLayout;
    private LoadingDialogView loadingView;
    private NoDataView2 noDataView;
    /**
     * Set when a 6503 reward event fails. The next time the page becomes visible, onVisibleChanged
     * reloads the rank.
     */
    private boolean needsReload;

    /**
     * rankType, charmFrom and roomId are read from the arguments. Together with firstTap and
     * singerId they form the key that each rank callback compares against the request Bundle.
     */
    private String rankType;
    /**
     * Read from "charm_from" with a default of 0. It decides whether the header strip is bound
     * (values 1 to 5), where the top card appears (1 or 4), which value icon is used (heart for 4
     * or 5) and, when it is 0, page analytics.
     */
    private int charmFrom;
    private int roomId;

    private CharmRankAdapter adapter;
    /**
     * Read from "extra_singer". A value of -1 makes bindHeader show the current user instead of
     * looking up another user.
     */
    private int singerId;
    /** my data bind view */
    private RelativeLayout myDataLayout;
    private RoundImageView1 myAvatar;
    private TextView myCharmValue;
    private TextView myRankNumber;
    private ImageView myCharmValueIcon;
    private TextView myRoomName;
    private ImageView myRankTitleIcon;
    private ImageView myRankLevelIcon;
    private ImageView myRichLevelIcon;
    private TextView myNobleIcon;
    private NickLayout nickLayout;
    /**
     * Read from "extra_first_tap" with a default of 0. Together with charmFrom it chooses header
     * visibility, the value icon and the empty-list text. It is also sent to the reward history
     * screen as "extra_index".
     */
    private int firstTap;


    /**
     * No setup happens here, because the view lookups need getView, which exists only after
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        charmManager = RankManager.getInstance();
        // Subscribes only to code 6503, the reward list event handled in onEvent.
        EventBus.getInstance().register(this, new int[]{6503});
        initData();
        initViews();
    }

    private void initData() {
        charmManager.addListener(this);
        charmUsers = new ArrayList<>();
        rooms = new ArrayList<>();
        rewards = new ArrayList<>();
        // The adapter gets the activity as its inflation context, and it shares the fragment's
        // three list instances.
        adapter = new CharmRankAdapter(getActivity(), charmUsers, rooms, rewards);
        // When there are no arguments, all key fields keep their Java defaults: null for rankType
        // and 0 for the ints.
        if (getArguments() != null) {
            rankType = getArguments().getString("type");
            charmFrom = getArguments().getInt("charm_from", 0);
            firstTap = getArguments().getInt("extra_first_tap", 0);
            // No default is given, so a missing "extra_rid" or "extra_singer" reads as 0. That 0
            // then also has to match the "rid" and "singer" values in each request Bundle.
            roomId = getArguments().getInt("extra_rid");
            singerId = getArguments().getInt("extra_singer");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_child_charm, container, false);
    }

    @Override
    public void onDestroy() {
        // Unregistering from the bus and the manager stops later results and events from touching
        // views after the fragment is gone.
        EventBus.getInstance().unregister(this);
        charmManager.removeListener(this);
        if (popup != null) {
            popup.unregister();
            popup.dismiss();
            popup = null;
        }
        super.onDestroy();
    }

    /**
     * getView is non-null here because this runs from onActivityCreated, after onCreateView has
     * returned the layout.
     */
    private void initViews() {
        refreshLayout = (HSingSwipeRefreshLayout) getView().findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        loadingView = (LoadingDialogView) getView().findViewById(R.id.loading_view);
        noDataView = (NoDataView2) getView().findViewById(R.id.no_data_view);
        initMyDataViews();
        // Registers the fragment as the no-data view's listener. onClick treats a tap on
        // no_data_root_layout as a retry.
        noDataView.setOnClickListener(this);
        recyclerView = (RecyclerView) getView().findViewById(R.id.charm_rv);
        recyclerView.setHasFixedSize(true);
        // With no item animator, notifyItemChanged(0) from a reward update redraws the header
        // without a change animation.
        recyclerView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onVisibleChanged(boolean isVisible) {
        super.onVisibleChanged(isVisible);

        if (isVisible) {
            // && binds tighter than ||, so this reads as (both lists empty) || needsReload. For
            // example, with 20 users loaded and needsReload false, nothing is requested. With both
            // lists empty, or after a failed reward event, a new load starts and the flag is
            // cleared first.
            if (rooms.size() == 0 && charmUsers.size() == 0 || needsReload) {
                needsReload = false;
                loadRankData();
            }
        }
    }

    @Override
    public void onRefresh() {
        loadRankData();
    }

    @Override
    protected void reportPageIn() {
        // Page-in analytics are sent only for charmFrom 0, with one event name per rankType. Any
        // other rankType value sends nothing.
        if (charmFrom == 0) {
            switch (rankType) {
                case "daily":
                    Analytics.reportTypedEvent("home_rank_chm_day_access", "");
                    break;
                case "weekly":
                    Analytics.reportTypedEvent("home_rank_chm_week_access", "");
                    break;
                case "monthly":
                    Analytics.reportTypedEvent("home_rank_chm_mon_access", "");
                    break;
            }
        }
    }

    @Override
    protected void reportPageOut() {

    }

    private KRoomUserCardDialog popup;

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // A tap on the view with id no_data_root_layout hides the no-data view and starts a new
        // load. All other ids are ignored.
        if (i == R.id.no_data_root_layout) {
            noDataView.hide();
            loadRankData();
            return;
        }
    }

    private void loadRankData() {
        // These arguments are the same fields each callback later compares with the request
        // Bundle's "type", "fromType", "isFirstTap", "rid" and "singer" keys.
        charmManager.loadRank(rankType, charmFrom, firstTap, roomId, singerId);
        loadingView.show();
    }

    /**
     * Handles the first user rank result and refreshes it when the network is available.
     *
     * @param success
     *            - operation success or not.
     * @param userData
     *            - updated user data.
     * @param context
     *            - rank request param.
     * @param extra
     *            - rank extra info.
     */
    @Override
    public void onCharmUsersReplaced(boolean success, ArrayList<CharmUserItem> userData, Object context,
                                     Bundle extra) {
        // The context object is cast to a Bundle. It carries the keys of the request that produced
        // this result.
        Bundle params = (Bundle) context;
        String type = params.getString("type");
        int fromType = params.getInt("fromType");
        int isFirstTap = params.getInt("isFirstTap");
        int roomId = params.getInt("rid");
        int singerId = params.getInt("singer");
        // All five keys must match this fragment's fields. For example, a result whose Bundle
        // holds type "weekly" is ignored by a fragment created with "daily", even though both
        // fragments listen to the same manager.
        if (rankType.equals(type) && this.charmFrom == fromType && firstTap == isFirstTap && this.singerId == singerId && this.roomId == roomId) {
            // The mode is switched before the success check, so even a failed result moves the
            // adapter to the user list.
            adapter.setMode(CharmRankAdapter.MODE_CHARM_USERS);
            if (success) {
                charmUsers.clear();
                charmUsers.addAll(userData);
                adapter.notifyDataSetChanged();
                loadingView.hide();
                // The header strip is bound only for charmFrom 1 to 5. For any other value
                // initMyDataViews has already hidden it.
                if (charmFrom == 1 || charmFrom == 2 || charmFrom == 3 || charmFrom == 4
                        || charmFrom == 5) {
                    bindHeader(extra, params);
                }
            }

            // refresh when the network is available
            if (NetworkMonitor.isNetworkConnected()) {
                // After the first result, a second request is sent with the fragment's own key
                // fields, so that newer data can follow what was just shown.
                charmManager.requestRank(rankType, charmFrom, firstTap, this.roomId, this.singerId);
            } else {
                // network unavailable; show the failure view if nothing was loaded
                ToastUtils.showText(HSingApplication.getInstance(),
                        ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));

                // Offline, no further request is made, so the pull-to-refresh spinner is stopped
                // here.
                refreshLayout.setRefreshing(false);
                // The failure view appears only when this result failed. A successful but offline
                // result keeps its data on screen.
                if (!success) {
                    noDataView.showLoadFail();
                    loadingView.hide();
                }
            }
        }
    }

    /**
     * Handles a refreshed user rank result.
     *
     * @param success
     *            - operation success or not.
     * @param userData
     *            - updated user data.
     * @param context
     *            - rank request param.
     * @param extra
     *            - rank extra info.
     */
    @Override
    public void onCharmUsersAppended(boolean success, ArrayList<CharmUserItem> userData, Object context,
                                     Bundle extra) {
        // The loading view is hidden before the key check, so a result for any request hides it,
        // including results meant for other screens.
        loadingView.hide();
        Bundle params = (Bundle) context;
        String type = params.getString("type");
        int fromType = params.getInt("fromType");
        int isFirstTap = params.getInt("isFirstTap");
        int roomId = params.getInt("rid");
        int singerId = params.getInt("singer");
        // A matching failed result only stops the pull-to-refresh spinner and changes nothing
        // else.
        if (!success && rankType.equals(type) && this.charmFrom == fromType && firstTap == isFirstTap && this.singerId == singerId && this.roomId == roomId) {
            refreshLayout.setRefreshing(false);
        }
        // Only a matching success replaces the list. Key match also means fromType equals
        // charmFrom and isFirstTap equals firstTap in the rest of this block.
        if (success && rankType.equals(type) && this.charmFrom == fromType && firstTap == isFirstTap && this.singerId == singerId && this.roomId == roomId) {
            refreshLayout.setRefreshing(false);
            adapter.setMode(CharmRankAdapter.MODE_CHARM_USERS);
            charmUsers.clear();
            charmUsers.addAll(userData);
            adapter.notifyDataSetChanged();
            // The empty text is chosen in this order: isFirstTap 0 gives list_empty; fromType 2
            // gives no_rank_room; fromType 3 or charmFrom 5 gives no_rank_fans; anything else
            // gives list_empty. For example, fromType 2 with isFirstTap 1 and no users shows
            // no_rank_room.
            if (charmUsers.size() == 0) {
                if (isFirstTap == 0) {
                    noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.list_empty));
                } else if (fromType == 2) {
                    noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_rank_room));
                }else if (fromType == 3 || charmFrom == 5) {
                    noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_rank_fans));
                }else {
                    noDataView.setNoDataText((ResourceManager.getInstance().getString(R.string.list_empty)));

                }
                noDataView.showNoData();
            } else {
                noDataView.hide();
            }
            if (charmFrom == 1 || charmFrom == 2 || charmFrom == 3 || charmFrom == 4
                    || charmFrom == 5) {
                bindHeader(extra, params);
            }
        }
    }

    /**
     * Callers reach this only after the key match, so params "fromType" equals charmFrom and
     * "isFirstTap" equals firstTap. The value, rank and room names are read from the extra Bundle
     * that came with the result.
     */
    private void bindHeader(Bundle extra, Bundle params) {
        String charmValue = extra.getString("charmValue");
        String rankNumber = extra.getString("rank");
        String roomName = extra.getString("rname");
        int ownerId = extra.getInt("owner");
        String ownerNick = extra.getString("owner_nick");
        String pic_url = extra.getString("pic_url");
        int fromType = params.getInt("fromType");
        int isFirstTap = params.getInt("isFirstTap");
        UserInfo userInfo = null;
        // Avatar choice: fromType 2 with isFirstTap 0 shows the room picture with type 1 and no
        // corner radius. fromType 2 with any other isFirstTap shows the current user's avatar with
        // type 0 and a radius of 10.
        if (fromType == 2) {
            if (isFirstTap == 0) {
                myAvatar.setType(1);
                myAvatar.setBorderRadius(0);
                ImageLoader.getInstance().displayImage(pic_url, myAvatar,
                        HSingApplication.optionsRoomBg);
            } else {
                myAvatar.setType(0);
                myAvatar.setBorderRadius(10.0f);
                ImageLoader.getInstance().displayImage(UserInfoManager.getInstance().getCurrentUser().getMiddleHeadImg(), myAvatar, HSingApplication.optionsDefault);
            }
        } else if ((fromType == 3 || charmFrom == 5) && firstTap == 0 && (singerId != -1)) {
            // The lookup's return value is used at once when it is non-null. The callback then
            // sets the avatar and calls bindUserInfo, but only when the activity exists and is not
            // finishing, the fragment is not detached, and the lookup succeeded with a user.
            userInfo = UserInfoManager.getInstance().getUserInfoAsync(singerId, new UserInfoManager.UserInfoCallback() {
                @Override
                public void onResult(boolean success, UserInfo user, Object context) {
                    if (!(CharmRankFragment2.this.getActivity() == null
                            || (CharmRankFragment2.this.getActivity().isFinishing())
                            || CharmRankFragment2.this.isDetached()
                            || !success || user == null)) {
                        ImageLoader.getInstance().displayImage(user.getMiddleHeadImg(), myAvatar,
                                HSingApplication.optionsDefault);
                        bindUserInfo(user);
                    }
                }
            },null);
            if (userInfo != null) {
                ImageLoader.getInstance().displayImage(userInfo.getMiddleHeadImg(), myAvatar,
                        HSingApplication.optionsDefault);
            }

        } else {
            // the current user's own avatar
            ImageLoader.getInstance().displayImage(UserInfoManager.getInstance().getCurrentUser().getMiddleHeadImg(), myAvatar, HSingApplication.optionsDefault);
        }
        myCharmValue.setText(charmValue);
        if (fromType == 2) {
            if (isFirstTap == 0) {
                // The room header puts the room name in the nick slot, hides the icons row and
                // shows the owner's nickname beneath it.
                nickLayout.setNick( roomName);
                getView().findViewById(R.id.icons_ll).setVisibility(View.GONE);
                myRoomName.setVisibility(View.VISIBLE);
                myRoomName.setText(ownerNick);
            } else {
                bindUserInfo(UserInfoManager.getInstance().getCurrentUser());
            }
        } else if ((fromType == 3 || charmFrom == 5) ) {
            // For fromType 3 or charmFrom 5 with isFirstTap 0: singerId -1 binds the current user.
            // Otherwise the looked-up user is bound only if the lookup returned one immediately,
            // and if not, the async callback binds it later.
            if (isFirstTap == 0) {
                if (singerId == -1)
                    bindUserInfo(UserInfoManager.getInstance().getCurrentUser());
                else if (userInfo != null)
                    bindUserInfo(userInfo);
            } else {
                bindUserInfo(UserInfoManager.getInstance().getCurrentUser());
            }
        } else if (fromType == 1 || charmFrom == 4) {
            bindUserInfo(UserInfoManager.getInstance().getCurrentUser());
        }
        myRankNumber.setText(rankNumber);
    }

    /**
     * Handles the first room rank result and refreshes it when the network is available.
     *
     * @param success
     *            - operation success or not.
     * @param roomData
     *            - updated room data.
     * @param context
     *            - rank request param.
     * @param extra
     *            - rank extra info.
     */
    @Override
    public void onRoomsReplaced(boolean success, ArrayList<KRoom> roomData, Object context, Bundle extra) {
        // Same key check and flow as the user variant, but it fills the room list and puts the
        // adapter into MODE_CHARM_ROOMS.
        Bundle params = (Bundle) context;
        String type = params.getString("type");
        int fromType = params.getInt("fromType");
        int isFirstTap = params.getInt("isFirstTap");
        int roomId = params.getInt("rid");
        int singerId = params.getInt("singer");
        if (rankType.equals(type) && this.charmFrom == fromType && firstTap == isFirstTap && this.singerId == singerId && this.roomId == roomId) {
            // The mode is set before the success check, so a failed room result still switches the
            // adapter to rooms.
            adapter.setMode(CharmRankAdapter.MODE_CHARM_ROOMS);
            if (success) {
                rooms.clear();
                rooms.addAll(roomData);
                adapter.notifyDataSetChanged();
                loadingView.hide();
                if (charmFrom == 1 || charmFrom == 2 || charmFrom == 3 || charmFrom == 4
                        || charmFrom == 5) {
                    bindHeader(extra, params);
                }
            }

            // refresh when the network is available
            if (NetworkMonitor.isNetworkConnected()) {
                // When online, the first room result is followed by requestRank with the
                // fragment's own key fields.
                charmManager.requestRank(rankType, charmFrom, firstTap, this.roomId, this.singerId);
            } else {
                // network unavailable; show the failure view if nothing was loaded
                ToastUtils.showText(HSingApplication.getInstance(),
                        ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));

                // The failure view is shown only when the offline result also failed. Otherwise
                // the loaded rooms stay visible.
                if (!success) {
                    noDataView.showLoadFail();
                    loadingView.hide();
                }
            }
        }
    }

    /**
     * Handles a refreshed room rank result.
     *
     * @param success
     *            - operation success or not.
     * @param roomData
     *            - updated room data.
     * @param context
     *            - rank request param.
     * @param extra
     *            - rank extra info.
     */
    @Override
    public void onRoomsAppended(boolean success, ArrayList<KRoom> roomData, Object context, Bundle extra) {
        // Hidden before any key check, just like onCharmUsersAppended.
        loadingView.hide();
        Bundle params = (Bundle) context;
        String type = params.getString("type");
        int fromType = params.getInt("fromType");
        int isFirstTap = params.getInt("isFirstTap");
        int roomId = params.getInt("rid");
        int singerId = params.getInt("singer");
        // Only a matching success updates anything here. A failed matching result leaves the views
        // unchanged.
        if (success && rankType.equals(type) && this.charmFrom == fromType && firstTap == isFirstTap && this.singerId == singerId && this.roomId == roomId) {
            refreshLayout.setRefreshing(false);
            adapter.setMode(CharmRankAdapter.MODE_CHARM_ROOMS);
            rooms.clear();
            rooms.addAll(roomData);
            adapter.notifyDataSetChanged();
            // An empty room list always uses the list_empty text, whatever fromType is.
            if (rooms.size() == 0) {
                noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.list_empty));
                noDataView.showNoData();
            } else {
                noDataView.hide();
            }
            if (charmFrom == 1 || charmFrom == 2 || charmFrom == 3 || charmFrom == 4
                    || charmFrom == 5) {
                bindHeader(extra, params);
            }
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        // The 6503 Bundle carries only "type", "fromType" and "isFirstTap". Rewards are therefore
        // matched on those three keys, without room or singer.
        if (event.code == 6503) {
            Bundle extra = (Bundle) event.extra;
            String type = extra.getString("type");
            int fromType = extra.getInt("fromType");
            int isFirstTap = extra.getInt("isFirstTap");
            if (rankType.equals(type) && this.charmFrom == fromType && firstTap == isFirstTap) {
                if (event.success) {
                    ArrayList<RankReward> rankRewards =
                            (ArrayList<RankReward>) event.data;
                    // An empty success list keeps the rewards already shown. A non-empty list
                    // replaces them, and only adapter position 0, the reward header, is redrawn.
                    if (!rankRewards.isEmpty()) {
                        rewards.clear();
                        rewards.addAll(rankRewards);
                        adapter.notifyItemChanged(0);
                    }
                } else {
                    // After the error is handled, needsReload makes the next visible state run
                    // loadRankData again.
                    event.handleError();
                    needsReload = true;
                }
            }
        }
    }

    /**
     * Initializes the header views that show the current user's own rank.
     */
    private void initMyDataViews() {
        myNobleIcon=(TextView)getView().findViewById(R.id.iv_child_noble);
        myDataLayout = (RelativeLayout) getView().findViewById(R.id.my_data_rl);
        View divideLine= getView().findViewById(R.id.divide_line);
        myAvatar = (RoundImageView1) getView().findViewById(R.id.my_avatar_riv);
        myCharmValue = (TextView) getView().findViewById(R.id.charm_value_tv);
        myCharmValueIcon=(ImageView) getView().findViewById(R.id.charm_rank_charm_value_icon);
        nickLayout=(NickLayout) getView().findViewById(R.id.charm_name_tv);
        // Header nicknames use 15.33dip text limited to 8 ems, the same sizing that the list rows
        // apply.
        nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
        nickLayout.setMaxEms(8);
        myRoomName = (TextView) getView().findViewById(R.id.room_name);
        myRankNumber = (TextView) getView().findViewById(R.id.rank_number_tv);
        myRankTitleIcon = (ImageView) getView().findViewById(R.id.charm_rank_title_iv);
        myRichLevelIcon = (ImageView) getView().findViewById(R.id.charm_rich_level_iv);
        myRankLevelIcon = (ImageView) getView().findViewById(R.id.charm_rank_level_iv);
        LinearLayout iconLayout= (LinearLayout) getView().findViewById(R.id.charm_rank_medals_layout);
        // For charmFrom 1 or 4, the strip is shown for firstTap 0 or 2 and hidden for any other
        // value, and the value icon changes with it.
        if (charmFrom == 1 || charmFrom == 4){
            if ((firstTap == 2 || firstTap == 0) ) {
                myDataLayout.setVisibility(View.VISIBLE);
                divideLine.setVisibility(View.VISIBLE);
                // Inside this branch charmFrom is 1 or 4, so the test picks the heart icon for 4
                // and the admire icon for 1.
                myCharmValueIcon.setImageResource(charmFrom == 5 || charmFrom == 4 ? R.drawable.heart_s_radio : R.drawable.icn_admire_38);
            }else {
                myDataLayout.setVisibility(View.GONE);
                divideLine.setVisibility(View.GONE);
                myCharmValueIcon.setImageResource(R.drawable.hot1);
            }
        }else if (charmFrom == 3 || charmFrom == 5) {
            // Inside this branch charmFrom is 3 or 5, so charmFrom 5 gets the heart icon and 3
            // gets the admire icon.
            myCharmValueIcon.setImageResource(charmFrom == 5 || charmFrom == 4 ? R.drawable.heart_s_radio : R.drawable.icn_admire_38);
            if (firstTap == 0) {
                myDataLayout.setVisibility(View.VISIBLE);
                divideLine.setVisibility(View.VISIBLE);
            } else {

                // When firstTap is not 0, the strip is hidden only when the viewed singer is the
                // logged-in user. For example, singerId equal to the app's uid hides it, and any
                // other singerId shows it.
                if (singerId == HSingApplication.getInstance().getUid()) {
                    myDataLayout.setVisibility(View.GONE);
                    divideLine.setVisibility(View.GONE);
                }else{
                    myDataLayout.setVisibility(View.VISIBLE);
                    divideLine.setVisibility(View.VISIBLE);
                }
            }
        }else if (charmFrom == 2){
            myCharmValueIcon.setImageResource(R.drawable.hot1);
            if (firstTap == 0) {
                // For charmFrom 2 with firstTap 0, the strip is hidden when KRoomHandler's
                // sPendingCount equals 1 and shown otherwise. With any other firstTap, visibility
                // is left as the layout set it.
                if(KRoomHandler.getInstance().sPendingCount==1){
                    myDataLayout.setVisibility(View.GONE);
                    divideLine.setVisibility(View.GONE);
                }else {
                    myDataLayout.setVisibility(View.VISIBLE);
                    divideLine.setVisibility(View.VISIBLE);
                }
            }
        }else {
            // charmFrom 0, and any value outside 1 to 5, hides the strip. This matches the
            // callbacks, which skip bindHeader for those values.
            myDataLayout.setVisibility(View.GONE);
            divideLine.setVisibility(View.GONE);
        }
    }

    /**
     * Maps nb_type 100, 200, 300, 400, 500 and 600 to six badge drawables. Every other value
     * returns 0.
     */
    public int getNobleResId(int nbType) {
        switch (nbType) {
            case 100:
                return R.drawable.nanjue;
            case 200:
                return R.drawable.zijue;
            case 300:
                return R.drawable.bojue;
            case 400:
                return R.drawable.houjue;
            case 500:
                return R.drawable.gongjue;
            case 600:
                return R.drawable.huangdi;
            default:
                return 0;
        }
    }
    /**
     * Fills the header's nick, identity and level icons from one user. The rank callbacks and the
     * async lookup in bindHeader can both call it.
     */
    private void bindUserInfo(UserInfo user) {
        nickLayout.setNickText(user.nick,user.isVip());
        nickLayout.applyNickStyle(user.isNoble(),user.nb_type);
        nickLayout.setIdentity(user.mIdentity);
        // The title icon is found by name. For example, singerTitleLv 3 looks up the drawable
        // "song_friends_3". getIdentifier returns 0 when there is no such drawable, and
        // setBackgroundResource(0) removes the background.
        int resId = getResources().getIdentifier("song_friends_" + user.singerTitleLv, "drawable",
                getContext().getPackageName());
        myRankTitleIcon.setBackgroundResource(resId);
        // The level icon name is "song_friends_o" followed by PageMath.pageCount of singerLv.
        myRankLevelIcon.setBackgroundResource(getResources().getIdentifier(
                "song_friends_o" + PageMath.pageCount(user.singerLv),
                "drawable", getContext().getPackageName()));
        // The rich level badge appears only when ApiConfig.isSpecialChannel is true and richLv is
        // non-zero. Otherwise it is hidden.
        if (ApiConfig.isSpecialChannel() && user.richLv != 0) {
            myRichLevelIcon.setBackgroundResource(UserInfo.getRichLvResIdS(user.richLv));
            myRichLevelIcon.setVisibility(View.VISIBLE);
        } else {
            myRichLevelIcon.setVisibility(View.GONE);
        }

        // Noble users of any type except 100 get an enlarged avatar, at 1.21 times scale, with a
        // frame for their nb_type.
        if(user.isNoble() && user.nb_type!= 100) {
            myAvatar.setScaleX(1.21f);
            myAvatar.setScaleY(1.21f);
            myAvatar.setFrame(true, user.nb_type);
        }

        // Noble users get the badge matching their nb_type. An nb_type outside 100 to 600 makes
        // the badge visible without setting a background.
        if(user.isNoble()){
            myNobleIcon.setVisibility(View.VISIBLE);
            switch (user.nb_type){
                case 100:
                    myNobleIcon.setBackgroundResource(R.drawable.nanjue);
                    break;
                case 200:
                    myNobleIcon.setBackgroundResource(R.drawable.zijue);
                    break;
                case 300:
                    myNobleIcon.setBackgroundResource(R.drawable.bojue);
                    break;
                case 400:
                    myNobleIcon.setBackgroundResource(R.drawable.houjue);
                    break;
                case 500:
                    myNobleIcon.setBackgroundResource(R.drawable.gongjue);
                    break;
                case 600:
                    myNobleIcon.setBackgroundResource(R.drawable.huangdi);
                    break;
            }
        }

    }

    /**
     * Holder for the last row. bindFooter fills it with the "no more" text.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        ImageView loadMoreIcon;
        TextView loadMoreTip;

        public FooterViewHolder(View itemView) {
            super(itemView);

            loadMoreIcon = (ImageView) itemView.findViewById(R.id.footer_load_more_iv);
            loadMoreTip = (TextView) itemView.findViewById(R.id.footer_load_more_tip);
        }
    }

    /**
     * One holder serves both user rows and room rows. User rows show portrait and hide portrait2,
     * and room rows do the reverse.
     */
    public class CharmItemViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        TextView positionText;
        GiftSenderView portrait;
        ImageView portrait2;
        NickLayout nickLayout;
        ImageView roomFlag;
        TextView roomNameText;
        ImageView  charmValueIcon;
        TextView charmValueText;
        ImageView titleIcon;
        ImageView richLevelIcon;
        ImageView levelIcon;
        LinearLayout medalsLayout;
        LinearLayout iconsLayout;

        public CharmItemViewHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.charm_item_rlayout);
            positionText = (TextView) itemView.findViewById(R.id.charm_rank_position_tv);
            portrait = (GiftSenderView) itemView.findViewById(R.id.charm_rank_portrait_iv);
            nickLayout = (NickLayout)itemView.findViewById(R.id.nick_layout);
            roomFlag = (ImageView) itemView.findViewById(R.id.room_flag);
            titleIcon = (ImageView) itemView.findViewById(R.id.charm_rank_title_iv);

            richLevelIcon = (ImageView) itemView.findViewById(R.id.charm_rich_level_iv);
            levelIcon = (ImageView) itemView.findViewById(R.id.charm_rank_level_iv);
            medalsLayout = (LinearLayout) itemView.findViewById(R.id.charm_rank_medals_layout);
            charmValueText = (TextView) itemView.findViewById(R.id.charm_rank_charm_value);
            iconsLayout = (LinearLayout) itemView.findViewById(R.id.icons_ll);
            roomNameText= (TextView) itemView.findViewById(R.id.room_name);
            charmValueIcon=(ImageView) itemView.findViewById(R.id.charm_rank_charm_value_icon);
            portrait2 = (ImageView) itemView.findViewById(R.id.charm_rank_portrait_iv2);
        }
    }

    /**
     * Holder for the card at position 1, which only the charmFrom 1 and 4 layouts use. It shows
     * either the first user or the first room.
     */
    public class Top3ViewHolder extends RecyclerView.ViewHolder {
        RoundImageView1 top3Icon;
        UserNickTextView top3Name;
        TextView top3Value;
        ImageView top3ValueIcon;
        ImageView top3RoomFlag;
        TextView top3RoomName;
        ImageView top3Background;
        LinearLayout medalsLayout;
        ImageView richLevelIcon;
        ImageView levelIcon;
        ImageView titleIcon;
        LinearLayout iconsLayout;

        public Top3ViewHolder(View itemView) {
            super(itemView);

            top3Icon = (RoundImageView1) itemView.findViewById(R.id.charm_rank_item_top3_icon);
            top3Name = (UserNickTextView) itemView.findViewById(R.id.charm_rank_item_top3_name);
            top3RoomName = (TextView) itemView.findViewById(R.id.charm_rank_item_top3_room_name);
            top3RoomFlag = (ImageView) itemView.findViewById(R.id.charm_rank_item_top3_room_flag);
            top3Value = (TextView) itemView
                    .findViewById(R.id.charm_rank_item_top3_value);
            top3ValueIcon=(ImageView)itemView.findViewById(R.id.charm_rank_item_top3_value_ic);
            top3Background = (ImageView) itemView.findViewById(R.id.charm_rank_item_top3_bg);
            iconsLayout = (LinearLayout) itemView.findViewById(R.id.icons_ll);
            titleIcon = (ImageView) itemView.findViewById(R.id.charm_rank_title_iv);
            richLevelIcon = (ImageView) itemView.findViewById(R.id.charm_rich_level_iv);
            levelIcon = (ImageView) itemView.findViewById(R.id.charm_rank_level_iv);
            medalsLayout = (LinearLayout) itemView.findViewById(R.id.charm_rank_medals_layout);

        }
    }

    /**
     * Holds the three fixed reward slots. Each slot caches its icon and text views in a RewardTag
     * stored with setTag, so bindRewards can read them back through getTag.
     */
    public class RewardViewHolder extends RecyclerView.ViewHolder {
        View firstReward;
        View secondReward;
        View thirdReward;

        public class RewardTag {
            ImageView icon;
            TextView valueText;
            TextView nameText;
        }

        TextView listButton;

        public RewardViewHolder(View itemView) {
            super(itemView);

            firstReward = itemView.findViewById(R.id.reward_first);
            final RewardTag rewardTag1 = new RewardTag();
            rewardTag1.icon = (ImageView) firstReward.findViewById(R.id.reward_iv);
            rewardTag1.valueText = (TextView) firstReward.findViewById(R.id.reward_tv);
            rewardTag1.nameText = (TextView) firstReward.findViewById(R.id.reward_name_tv);
            firstReward.setTag(rewardTag1);
            secondReward = itemView.findViewById(R.id.reward_second);
            RewardTag rewardTag2 = new RewardTag();
            rewardTag2.icon = (ImageView) secondReward.findViewById(R.id.reward_iv);
            rewardTag2.valueText = (TextView) secondReward.findViewById(R.id.reward_tv);
            rewardTag2.nameText = (TextView) secondReward.findViewById(R.id.reward_name_tv);
            secondReward.setTag(rewardTag2);
            thirdReward = itemView.findViewById(R.id.reward_third);
            RewardTag rewardTag3 = new RewardTag();
            rewardTag3.icon = (ImageView) thirdReward.findViewById(R.id.reward_iv);
            rewardTag3.valueText = (TextView) thirdReward.findViewById(R.id.reward_tv);
            rewardTag3.nameText = (TextView) thirdReward.findViewById(R.id.reward_name_tv);
            thirdReward.setTag(rewardTag3);
            listButton = (TextView) itemView.findViewById(R.id.reward_list_tv);
            listButton.setText(HSingApplication.getResString(R.string.last_reward_list));
            // Opens the reward history screen through ActivityNavigator, using the application
            // context and passing charmFrom as "extra_type" and firstTap as "extra_index".
            listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HSingApplication.getInstance(), RankRewardHistoryActivity.class);
                    intent.putExtra("extra_type", charmFrom);
                    intent.putExtra("extra_index", firstTap);
                    ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
                }
            });
        }

    }

    /**
     * Positions are laid out like this: 0 is the reward header and size+1 is the footer. With
     * charmFrom 1 or 4, position 1 is the top card for list index 0, and rows from position 2 show
     * list index position-1. For example, with 5 users there are 7 items, positions 2 to 5 show
     * indexes 1 to 4, and 6 is the footer.
     */
    public class CharmRankAdapter extends RecyclerView.Adapter {

        /**
         * These view type values are far above the 0 that super.getItemViewType returns, so plain
         * rows take type 0 and never collide with these types.
         */
        private static final int TYPE_FOOTER = 10000;
        private static final int TOP_3_NOBEL = 10001;
        public static final int TOP_3_REWARDS = 10002;
        private static final int MODE_CHARM_USERS = 0;
        private static final int MODE_CHARM_ROOMS = 1;

        public ArrayList<CharmUserItem> charmUsers;
        public ArrayList<KRoom> rooms;
        public ArrayList<RankReward> rewards;
        /** Badges for the top three positions. */
        private int[] giftIcons = new int[] {R.drawable.gift_list_1, R.drawable.gift_list_2,
                R.drawable.gift_list_3};
        /**
         * Decides which list getItemCount and the bind methods read. setMode does not notify, so
         * callers notify after they change the lists.
         */
        private int mode = MODE_CHARM_USERS;
        public Context context;

        public CharmRankAdapter(Context context, ArrayList<CharmUserItem> charmUsers,
                                ArrayList<KRoom> rooms, ArrayList<RankReward> rewards) {
            this.context = context;
            this.charmUsers = charmUsers;
            this.rooms = rooms;
            this.rewards = rewards;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

         @Override
        public int getItemCount() {
            // An empty list yields 0 items, so the reward header and footer disappear along with
            // the rows.
            int size = 0;
            if (mode == MODE_CHARM_USERS) {
                size = charmUsers.size();
            } else {
                size = rooms.size();
            }
            if(size==0){
                return  0;
            }
            // rewards header and footer item.
            return size + 2;
        }

        @Override
        public int getItemViewType(int position) {

            // Position 0 is always the reward header, whatever the mode or charmFrom.
            if (position == 0) {
                return TOP_3_REWARDS;
            }

            if (charmFrom == 1 || charmFrom == 4) {
                if (position == 1) {
                    return TOP_3_NOBEL;
                }

                if (mode == MODE_CHARM_USERS) {
                    if (position == charmUsers.size() + 1) {
                        return TYPE_FOOTER;
                    }
                } else {
                    if (position == rooms.size() + 1) {
                        return TYPE_FOOTER;
                    }
                }

            } else {
                // Outside charmFrom 1 and 4 there is no top card, so positions 1 to size are all
                // item rows.
                if (mode == MODE_CHARM_USERS && position == charmUsers.size()+1) {
                    return TYPE_FOOTER;
                }

                if (mode == MODE_CHARM_ROOMS && position == rooms.size()+1) {
                    return TYPE_FOOTER;
                }
            }
            return super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the same view type that onCreateViewHolder used, so each cast matches
            // the holder created for that type.
            int type = getItemViewType(position);
            if (type == TYPE_FOOTER) {
                bindFooter((FooterViewHolder) holder);
            } else if (type == TOP_3_NOBEL) {
                if (mode == MODE_CHARM_USERS) {
                    // TOP3
                    bindTop3User((Top3ViewHolder) holder);
                } else {
                    bindTop3Room((Top3ViewHolder) holder);
                }
            } else if (type == TOP_3_REWARDS) {
                bindRewards((RewardViewHolder) holder);
            } else {
                if (mode == MODE_CHARM_USERS) {
                    // Subtracting 1 skips the reward header, so position 1 maps to list index 0.
                    bindUserItem((CharmItemViewHolder) holder, position - 1);
                } else {
                    bindRoomItem((CharmItemViewHolder) holder, position- 1);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                // The footer's tip text is set to load_more when the view is inflated, and
                // bindFooter then replaces it.
                View view = LayoutInflater.from(context).inflate(R.layout.footer_load_more, parent, false);
                ((TextView) view.findViewById(R.id.footer_load_more_tip)).setText(ResourceManager.getInstance().getString(R.string.load_more));
                return new FooterViewHolder(view);
            }
            if (viewType == TOP_3_NOBEL) {
                View view = LayoutInflater.from(context).inflate(R.layout.charm_rank_item_top3, parent, false);
                return new Top3ViewHolder(view);
            }
            if (viewType == TOP_3_REWARDS) {
                View view = LayoutInflater.from(context).inflate(R.layout.charm_rank_rewrad, parent, false);
                return new RewardViewHolder(view);
            }
            View view = LayoutInflater.from(context).inflate(R.layout.charm_rank_item, parent, false);
            return new CharmItemViewHolder(view);
        }

        /**
         * position is a list index. Indexes 0 to 2 show a badge with empty text, and later indexes
         * show a 1-based number, for example index 3 shows "4".
         */
        private void bindRoomItem(CharmItemViewHolder holder, int position) {
            KRoom room = rooms.get(position);
            Country country = CountryManager.getInstance()
                    .getCountry(room.getCountryZone());

            if (position < 3) {
                holder.positionText.setText("");
                holder.positionText.setBackgroundResource(giftIcons[position]);
            } else {
                holder.positionText.setText(String.valueOf((position+1)));
                holder.positionText.setBackgroundDrawable(null);
            }

            // The room picture goes into portrait2 and the gift sender portrait is hidden.
            // bindUserItem swaps these back when the holder is recycled for a user.
            holder.portrait.setVisibility(View.GONE);
            holder.portrait2.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(room.getPic_url(), holder.portrait2,
                    HSingApplication.optionsRoomBg);
            holder.nickLayout.setNick(room.getRname());
            holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
            holder.nickLayout.setMaxEms(8);

            holder.roomFlag.setVisibility(View.VISIBLE);
            // The flag comes from the room's country zone and is loaded only when CountryManager
            // knows that zone.
            if (country != null) {
                ImageLoader.getInstance().displayImage(country.url,
                        holder.roomFlag);
            }
            holder.roomNameText.setText(room.getOwner_nick());
            holder.charmValueText.setText(String.valueOf(room.getScore()));
            // The tag stores the list index at bind time, and the listener reads it back when
            // tapped. The click posts code 6601 with the room serialized under "extra_kroom_info",
            // then posts code -102.
            holder.itemLayout.setTag(position);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    Bundle roomExtra = new Bundle();
                    roomExtra.putSerializable("extra_kroom_info", rooms.get(position));
                    EventBus.EventMessage msg = new EventBus.EventMessage(6601);
                    msg.payloadI = roomExtra;
                    EventBus.getInstance().post(msg);
                    EventBus.getInstance().post(new EventBus.EventMessage(-102));
                }
            });
            // The value icon and owner line follow the same charmFrom and firstTap rules as the
            // header. For example, charmFrom 2 with firstTap 0 shows the owner's nickname and the
            // hot1 icon.
            if (charmFrom == 1 || charmFrom == 4) {
                if (firstTap == 0 || firstTap == 2) {
                    holder.roomNameText.setVisibility(View.GONE);
                    holder.charmValueIcon.setImageResource(charmFrom == 5 || charmFrom == 4?R.drawable.heart_s_radio:R.drawable.icn_admire_38);
                } else {
                    holder.roomNameText.setVisibility(View.VISIBLE);
                    holder.roomNameText.setText(room.getOwner_nick());
                    holder.charmValueIcon.setImageResource(R.drawable.hot1);
                }

            } else if (charmFrom == 2) {
                if(firstTap ==0){
                    holder.roomNameText.setVisibility(View.VISIBLE);
                    holder.roomNameText.setText(room.getOwner_nick());
                    holder.charmValueIcon.setImageResource(R.drawable.hot1);
                }else {
                    holder.roomNameText.setVisibility(View.GONE);
                    holder.charmValueIcon.setImageResource(R.drawable.hot1);
                }
            } else if (charmFrom == 3 || charmFrom == 5) {
                holder.roomNameText.setVisibility(View.GONE);
                holder.charmValueIcon.setImageResource(charmFrom == 5 || charmFrom == 4?R.drawable.heart_s_radio:R.drawable.icn_admire_38);
            }else if (charmFrom == 0){
                holder.roomNameText.setVisibility(View.GONE);
                holder.charmValueIcon.setImageResource(charmFrom == 5 || charmFrom == 4?R.drawable.heart_s_radio:R.drawable.icn_admire_38);
            }

        }

        private void bindRewards(RewardViewHolder holder) {
            // reward header.
            if (CharmRankFragment2.this.rewards.isEmpty()) {
                // With no rewards, the header shrinks to a 0.33dp strip, so it still holds
                // position 0 without showing slots.
                holder.itemView.getLayoutParams().height = ScreenUtils.dipToPx(0.33f);
            } else {
                holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Rewards at index 0 and 1 go to the first and second slots. Every later index
                // writes into the third slot, so with four rewards the fourth one is what the
                // third slot ends up showing.
                for (int i = 0; i < rewards.size(); i++) {
                    RankReward reward = rewards.get(i);
                    RewardViewHolder.RewardTag tag;

                    if (i == 0) {
                        holder.firstReward.setVisibility(View.VISIBLE);
                        tag = (RewardViewHolder.RewardTag) holder.firstReward.getTag();
                        tag.valueText.setText(HSingApplication.getResString(R.string.reward_first));
                    } else if (i == 1) {
                        holder.secondReward.setVisibility(View.VISIBLE);
                        tag = (RewardViewHolder.RewardTag) holder.secondReward.getTag();
                        tag.valueText.setText(HSingApplication.getResString(R.string.reward_second));
                    } else {
                        holder.thirdReward.setVisibility(View.VISIBLE);
                        tag = (RewardViewHolder.RewardTag) holder.thirdReward.getTag();
                        tag.valueText.setText(HSingApplication.getResString(R.string.reward_third));
                    }

                    ImageLoader.getInstance().displayImage(reward.mImg, tag.icon);
                    tag.nameText.setText(reward.getName());
                }
            }

            // The height was changed on the existing LayoutParams object, so a layout pass is
            // requested to apply it.
            holder.itemView.requestLayout();
        }

        private void bindFooter(FooterViewHolder holder) {
            // The footer always shows the load_no_more text with its icon hidden.
            holder.loadMoreIcon.setVisibility(View.GONE);
            holder.loadMoreTip.setText(ResourceManager.getInstance().getString(R.string.load_no_more));
        }

        private void bindUserItem(CharmItemViewHolder holder, int position) {
            CharmUserItem item = charmUsers.get(position);
            UserInfo user = item.mUserInfo;
            // Rows whose item has no user info return before any view is bound.
            if (user == null) {
                return;
            }

            if (position < 3) {
                holder.positionText.setText("");
                holder.positionText.setBackgroundResource(giftIcons[position]);
            } else {
                holder.positionText.setText(String.valueOf(position + 1));
                holder.positionText.setBackgroundDrawable(null);
            }

            // Clears medals that a recycled row may have added earlier.
            holder.medalsLayout.removeAllViews();
            holder.nickLayout.setNick(user.nick);
            // The text color is set in both branches so a recycled VIP row does not pass its red
            // color to a regular user.
            if (user.isVip()) {
                holder.nickLayout.getNickTextView().setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.red));
            }else {
                holder.nickLayout.getNickTextView().setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.black));
            }
            holder.nickLayout.applyNickStyle(user.isNoble(),user.nb_type);
            holder.nickLayout.setNobleIcon(item.mUserInfo.isNoble(),item.mUserInfo.nb_type);
            holder.iconsLayout.setVisibility(View.VISIBLE);
            holder.portrait2.setVisibility(View.GONE);
            holder.portrait.setNobleScale(item.mUserInfo.isNoble(),user.nb_type);
            holder.portrait.setAvatarUrl(user.getMiddleHeadImg());
            holder.portrait.setVipInfo(user.isVip(),user.mVipLevel,user.mIdentity);
            holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
            holder.nickLayout.setMaxEms(8);
            holder.nickLayout.setIdentity(user.mIdentity);
            // The title and level icons are found by drawable name, as in bindUserInfo. A missing
            // name resolves to 0 and clears the background.
            int resId = context.getResources().getIdentifier("song_friends_" + user.singerTitleLv, "drawable",
                    context.getPackageName());
            holder.titleIcon.setBackgroundResource(resId);
            holder.levelIcon.setBackgroundResource(context.getResources().getIdentifier("song_friends_o"+ PageMath.pageCount(user.singerLv), "drawable", context.getPackageName()));
            // The rich level badge is shown only when ApiConfig.isSpecialChannel is true and
            // richLv is non-zero.
            if (ApiConfig.isSpecialChannel() && user.richLv!=0) {
                holder.richLevelIcon.setBackgroundResource(UserInfo.getRichLvResIdS(user.richLv));
                holder.richLevelIcon.setVisibility(View.VISIBLE);
            } else {
                holder.richLevelIcon.setVisibility(View.GONE);
            }
            holder.charmValueText.setText(String.valueOf(item.mValue));
            // The tag keeps the list index, and the click reads it back to open UserSpaceActivity
            // with that user's uid.
            holder.itemLayout.setTag(position);
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    Intent intent = new Intent(getActivity(), UserSpaceActivity.class);
                    intent.putExtra("uid", charmUsers.get(position).mUserInfo.uid);
                    startActivity(intent);
                }
            });
            // Uses the same charmFrom and firstTap rules as bindRoomItem. charmFrom 4 gets the
            // heart icon and charmFrom 1 the admire icon.
            if (charmFrom == 1 || charmFrom == 4) {
                if (firstTap == 0 || firstTap == 2) {
                    holder.roomNameText.setVisibility(View.GONE);
                    holder.charmValueIcon.setImageResource(charmFrom == 5 || charmFrom == 4?R.drawable.heart_s_radio:R.drawable.icn_admire_38);
                } else {
                    holder.roomNameText.setVisibility(View.VISIBLE);
                    holder.roomNameText.setText("123");
                    holder.charmValueIcon.setImageResource(R.drawable.hot1);
                }
            } else if (charmFrom == 2) {
               if(firstTap ==0){
                    holder.roomNameText.setVisibility(View.VISIBLE);
                    holder.roomNameText.setText("123");
                   holder.charmValueIcon.setImageResource(R.drawable.hot1);
                }else {
                    holder.roomNameText.setVisibility(View.GONE);
                   holder.charmValueIcon.setImageResource(R.drawable.hot1);
                }
            } else if (charmFrom == 3 || charmFrom == 5) {
                holder.roomNameText.setVisibility(View.GONE);
                holder.charmValueIcon.setImageResource(charmFrom == 5 || charmFrom == 4?R.drawable.heart_s_radio:R.drawable.icn_admire_38);
            }else if (charmFrom == 0){
                holder.roomNameText.setVisibility(View.GONE);
                holder.charmValueIcon.setImageResource(charmFrom == 5 || charmFrom == 4?R.drawable.heart_s_radio:R.drawable.icn_admire_38);
            }

        }

        /**
         * Bind top3 user to card view.
         *
         * @param holder
         *            - view holder.
         */
        private void bindTop3User(Top3ViewHolder holder) {
            // The top card always uses list index 0. In this layout, item rows start at index 1.
            final CharmUserItem topUser = charmUsers.get(0);
            UserInfo user = topUser.mUserInfo;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserSpaceActivity.class);
                    intent.putExtra("uid", topUser.mUserInfo.uid);
                    startActivity(intent);
                }
            });
            ImageLoader.getInstance().displayImage(user.getMiddleHeadImg(), holder.top3Icon,
                    HSingApplication.optionsDefault);
            holder.medalsLayout.removeAllViews();
            // Noble users get one 21.34dp medal with a 4dp left margin, using the drawable from
            // getNobleResId.
            if (user.isNoble()) {
                ImageView medalsView = new ImageView(getActivity());
                LinearLayout.LayoutParams medalsLP = new  LinearLayout.LayoutParams(ScreenUtils.dipToPx(21.34f),
                        ScreenUtils.dipToPx(21.34f));
                medalsLP.leftMargin = ScreenUtils.dipToPx(4.0f);
                medalsView.setImageResource(getNobleResId(topUser.mUserInfo.nb_type));
                holder.medalsLayout.addView(medalsView,medalsLP);
            }
            holder.top3Name.setText(user.nick);
            if (user.isVip()) {
                holder.top3Name.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.red));
            }else {
                holder.top3Name.setTextColor(HSingApplication.getInstance().getResources().getColor(R.color.black));
            }
            holder.top3Name.setNobleLevel(user.isNoble(),user.nb_type);
            holder.iconsLayout.setVisibility(View.VISIBLE);
            holder.top3Value.setText("" + topUser.mValue);
            // The heart icon is used for charmFrom 4 or 5, and the admire icon for every other
            // value.
            holder.top3ValueIcon.setImageResource(charmFrom != 5 && charmFrom != 4?R.drawable.icn_admire_38:R.drawable.heart_s_radio);
            holder.top3RoomName.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("drawable://2131231739", holder.top3Background);
            int resId = context.getResources().getIdentifier("song_friends_" + user.singerTitleLv, "drawable",
                    context.getPackageName());
            holder.titleIcon.setBackgroundResource(resId);
            holder.levelIcon.setBackgroundResource(context.getResources().getIdentifier("song_friends_o"+ PageMath.pageCount(user.singerLv), "drawable", context.getPackageName()));
            // The rich level badge follows the same rule as the rows: special channel and non-zero
            // richLv.
            if (ApiConfig.isSpecialChannel() && user.richLv!=0) {
                holder.richLevelIcon.setBackgroundResource(UserInfo.getRichLvResIdS(user.richLv));
                holder.richLevelIcon.setVisibility(View.VISIBLE);
            } else {
                holder.richLevelIcon.setVisibility(View.GONE);
            }
        }

        private void bindTop3Room(Top3ViewHolder holder) {
            final KRoom room = rooms.get(0);
            Country country = CountryManager.getInstance()
                    .getCountry(room.getCountryZone());
            // Tapping the top room posts code 6601 with the room under "extra_kroom_info". Unlike
            // the row click, it does not also post -102.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extra = new Bundle();
                    extra.putSerializable("extra_kroom_info", room);
                    EventBus.EventMessage msg = new EventBus.EventMessage(6601);
                    msg.payloadI = extra;
                    EventBus.getInstance().post(msg);
                }
            });
            ImageLoader.getInstance().displayImage(room.getPic_url(), holder.top3Icon,
                    HSingApplication.optionsDefault);
            holder.top3Name.setText(room.getRname());
            holder.top3Value.setText("" + room.getScore());
            // Room values use the hot1 icon. The owner's nickname and country flag are shown under
            // the room name.
            holder.top3ValueIcon.setImageResource(R.drawable.hot1);
            holder.top3RoomName.setVisibility(View.VISIBLE);
            holder.top3RoomName.setText(room.getOwner_nick());
            holder.top3RoomFlag.setVisibility(View.VISIBLE);
            if (country != null) {
                ImageLoader.getInstance().displayImage(country.url,
                        holder.top3RoomFlag);
            }

            ImageLoader.getInstance().displayImage("drawable://2131231739",
                    holder.top3Background);
        }
    }

}
