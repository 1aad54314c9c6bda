/*
 * Shows one wealth rank list, chosen by the "extra_type" argument, followed by a closing footer
 * row. onActivityCreated fetches the WealthRankManager instance, registers this fragment as its
 * rank listener, builds the list and hides the current user's row. Loading starts through
 * LazyFragment's onVisibleChanged when the page becomes visible with an empty list. Results come
 * back through onRankLoaded and onRankRefreshed, and both are checked against this fragment's
 * type. RankAdapter shares the items list with the fragment, so the fragment fills that list in
 * place and notifies the adapter.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.model.RichItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.WealthRankManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.GiftSenderView;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NickLayout;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.card.KRoomCardDialog;
import com.quavovo.hsing.views.RoundImageView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class RichChildFragment extends LazyFragment implements View.OnClickListener, WealthRankManager.RankListener {

    /**
     * The same list object the adapter reads; it is cleared and refilled in place, never replaced.
     */
    private ArrayList<RichItem> items;
    private RecyclerView charmRecyclerView;
    private RankAdapter rankAdapter;
    /**
     * Rank type from the arguments; callbacks for other types are ignored.
     */
    private int type;
    private NoDataView2 noDataView;
    private LoadingDialogView loadingView;
    private WealthRankManager richManager;
    private RoundImageView myAvatar;//我的头像
    private RelativeLayout myDataLayout;//我的数据
    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
        // Requests only when nothing has been loaded, so switching back to the page keeps the old
        // list.
        if (isVisibleToUser) {
            if (items == null || items.isEmpty()) {
                loadData();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the rank callbacks that initData registered.
        richManager.removeRankListener(this);
        if(dialog != null){
            dialog.dismiss();
            dialog.unregister();
            dialog = null;
        }

    }

    @Override
    public void onRankRefreshed(boolean b, ArrayList<RichItem> richItems, final int type, String key, String time) {
        // The listener stays registered until onDestroy, so a callback can arrive when there is no
        // live activity or the fragment is detached.
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }
        // The type parameter shadows the field, so the field is named through
        // RichChildFragment.this.
        if (RichChildFragment.this.type != type) {
            return;
        }
        // A failed refresh keeps the current list.
        if (b) {
            items.clear();
            items.addAll(richItems);
            rankAdapter.notifyDataSetChanged();
            loadingView.hide();
        }

        // Further requests are made only while LazyFragment reports this page as visible.
        if (!getUserVisibleHint()) {
            return;
        }

        // With a connection, the rank is requested again for this type. Offline, a failed refresh
        // shows the load-fail view.
        if (NetworkMonitor.isNetworkConnected()) {
            richManager.requestRank(RichChildFragment.this.type);
        } else {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            if (!b) {
                noDataView.showLoadFail();
                loadingView.hide();
            }
        }
    }

    private KRoomCardDialog dialog;

    @Override
    public void onRankLoaded(boolean success, ArrayList<RichItem> richItems, int type, String mapKey, String ts) {
        // Hidden for any result, including one for another type.
        loadingView.hide();
        if (success && RichChildFragment.this.type == type) {
            items.clear();
            items.addAll(richItems);
            rankAdapter.notifyDataSetChanged();
            // The empty-list text is set only here, replacing the generic no-data text.
            if(items.size() == 0){
                noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.list_empty));
                noDataView.showNoData();

            }
        }
    }

    private void initData() {
        // Uses richManager, so onActivityCreated assigns it before calling this method.
        richManager.addRankListener(this);
        items = new ArrayList<>();
        rankAdapter = new RankAdapter(getActivity(), items);
        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives type 0.
            type = args.getInt("extra_type");
            args.getBoolean("extra_show_my_data");
        }
    }

    private void setupMyData() {
        myDataLayout = (RelativeLayout) getView().findViewById(R.id.my_data_rl);
        View divideLine = getView().findViewById(R.id.divide_line);
        myAvatar = (RoundImageView) getView().findViewById(R.id.my_avatar_riv);
        TextView charmValueText = (TextView) getView().findViewById(R.id.charm_value_tv);
        TextView charmNameText = (TextView) getView().findViewById(R.id.charm_name_tv);
        TextView rankNumberText = (TextView) getView().findViewById(R.id.rank_number_tv);

        // The current user's row and its divider are always hidden here.
        myDataLayout.setVisibility(View.GONE);
        divideLine.setVisibility(View.GONE);

        ImageLoader.getInstance().displayImage(UserInfoManager.getInstance().getCurrentUser().getSmallHeadImg(), myAvatar, HSingApplication.optionsDefault);
    }

    private void setupViews() {

        loadingView = (LoadingDialogView) getView().findViewById(R.id.loading_view);
        noDataView = (NoDataView2) getView().findViewById(R.id.no_data_view);
        setupMyData();
        // onClick acts only on a view whose id is no_data_root_layout.
        noDataView.setOnClickListener(this);
        charmRecyclerView = getView().findViewById(R.id.charm_rv);
        charmRecyclerView.setHasFixedSize(true);
        charmRecyclerView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        charmRecyclerView.setLayoutManager(layoutManager);
        // The adapter was built in initData, which must run before this method.
        charmRecyclerView.setAdapter(rankAdapter);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        richManager = WealthRankManager.getInstance();
        initData();
        setupViews();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rich_child, container, false);
    }

    /**
     * Retry: hides the empty view and requests the rank again.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.no_data_root_layout) {
            noDataView.hide();
            loadData();
        }
    }

    private void loadData() {
        richManager.requestRank(type);
    }

    /**
     * Rows are the rank entries followed by one footer. View type 10000 marks the footer, and
     * every other position uses the default type.
     */
    public class RankAdapter extends RecyclerView.Adapter {
        public Context context;
        public ArrayList<RichItem> items;
        private int[] giftResIds = new int[]{R.drawable.gift_list_1, R.drawable.gift_list_2, R.drawable.gift_list_3};

        public RankAdapter(Context context, ArrayList<RichItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // Adds one row for the footer, so an empty list still shows it. For example, 5 items
            // give 6 rows, with the footer at position 5.
            return items.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            // Dispatches on getItemViewType, so each holder cast matches the holder that
            // onCreateViewHolder built for that type.
            if (type == 10000) {
                bindFooter((FooterHolder) holder);
            } else {
                bindItem((RankHolder) holder, position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 10000) {
                View view = LayoutInflater.from(context).inflate(R.layout.footer_load_more, parent, false);
                TextView tipView = (TextView) view.findViewById(R.id.footer_load_more_tip);
                tipView.setText(ResourceManager.getInstance().getString(R.string.load_more));
                holder = new FooterHolder(view);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.rich_rank_item, parent, false);
                holder = new RankHolder(view);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // the extra last position is the footer
            if (position == items.size()) {
                return 10000;
            }
            return super.getItemViewType(position);
        }

        private void bindItem(RankHolder holder, int position) {

            final RichItem item = items.get(position);
            final UserInfo info = item.mUserInfo;
            // The first three places show a badge image instead of a number: position 0 uses
            // gift_list_1, and position 3 shows "4". Each branch resets both the text and the
            // background because holders are recycled.
            if (position < 3) {
                holder.rankText.setText("");
                holder.rankText.setBackgroundResource(giftResIds[position]);
            } else {
                holder.rankText.setText(String.valueOf(position + 1));
                holder.rankText.setBackgroundDrawable(null);
            }
            holder.portrait.setAvatarUrl(info.getSmallHeadImg());
            holder.portrait.setVipInfo(info.isVip(),info.mVipLevel,info.mIdentity);
            holder.portrait.setNobleScale(item.mUserInfo.isNoble(),info.nb_type);
            holder.nickLayout.setNickText(info.nick, info.isVip());
            // The text size and width limit are reapplied on every bind.
            holder.nickLayout.getNickTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.33f);
            holder.nickLayout.setMaxEms(8);
            holder.nickLayout.setIdentity(info.mIdentity);
            // A value of -101 hides the wealth value row.
            if (item.mValue != -101) {
                holder.richLayout.setVisibility(View.VISIBLE);
                holder.richText.setText(String.valueOf(item.mValue));
            } else {
                holder.richLayout.setVisibility(View.GONE);
            }

            // A level of 0 or below hides the level icon.
            if (info.richLv > 0) {
                holder.richLevelIcon.setVisibility(View.VISIBLE);
                holder.richLevelIcon.setBackgroundResource(UserInfo.getRichLvResIdM(info.richLv));
            } else {
                holder.richLevelIcon.setVisibility(View.GONE);
            }

            holder.itemLayout.setTag(position);
            // A new listener on each bind captures this row's user, so a recycled row opens the
            // user it now shows.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserSpaceActivity.class);
                    intent.putExtra("uid", info.uid);
                    startActivity(intent);
                }
            });
        }

        /**
         * The footer only ever says there is nothing more, and its load icon stays hidden.
         */
        private void bindFooter(FooterHolder holder) {
            holder.loadMoreIcon.setVisibility(View.GONE);
            holder.loadMoreTip.setText(ResourceManager.getInstance().getString(R.string.load_no_more));
        }
    }

    /**
     * Holds the row views, looked up once for each inflated row.
     */
    public class RankHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        TextView rankText;
        GiftSenderView portrait;
        NickLayout nickLayout;
        TextView richText;
        View richLayout;

        ImageView richLevelIcon;
        public RankHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.charm_item_rlayout);
            rankText = itemView.findViewById(R.id.charm_rank_position_tv);
            portrait = (GiftSenderView) itemView.findViewById(R.id.charm_rank_portrait_iv);
            nickLayout = (NickLayout) itemView.findViewById(R.id.nick_layout);
            ImageView richIcon = (ImageView) itemView.findViewById(R.id.charm_rank_coin_iv);
            richText = itemView.findViewById(R.id.charm_rank_rich_tv);
            richLayout = itemView.findViewById(R.id.charm_rank_rich_layout);
            richLevelIcon = itemView.findViewById(R.id.charm_rank_rich_level_iv);
        }
    }

    /**
     * Views of the footer_load_more layout. Its tip text is first set to the load-more string in
     * onCreateViewHolder and then replaced on bind.
     */
    public class FooterHolder extends RecyclerView.ViewHolder {
        ImageView loadMoreIcon;
        TextView loadMoreTip;

        public FooterHolder(View itemView) {
            super(itemView);
            loadMoreIcon = itemView.findViewById(R.id.footer_load_more_iv);
            loadMoreTip = itemView.findViewById(R.id.footer_load_more_tip);
        }
    }
}
