/*
 * Shows one of three avatar rank lists, chosen by the integer that setArguments reads. The values
 * 0, 1 and 2 pick the value icon and colour, the EventBus code to subscribe to, and the AvatarApi
 * request to send. onActivityCreated builds the views through initViews, then registers and fires
 * the request. The reply arrives in onEvent, which fills the header texts, refills the items list
 * in place and refreshes the adapter that holds that same list. The subscription ends in
 * onDestroy.
 */
package com.quavovo.hsing.fragment;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.AvatarRankAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.AvatarFriendsItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.AvatarApi;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;
import java.util.Locale;

public class AvatarRankFragment extends Fragment implements EventBus.EventSubscriber {

    /**
     * Only 0, 1 and 2 have an effect; any other value leaves the value icon unset and sends no
     * request, so the list stays empty.
     */
    private int rankType;
    private TextView rankNumView;
    private ImageView portraitView;
    private TextView rankLabelView;
    private TextView rankValueView;
    private ImageView rankValueIcon;
    private NoDataView2 noDataView;
    private RecyclerView recyclerView;
    private ArrayList<AvatarFriendsItem> items;
    private AvatarRankAdapter adapter;
    /**
     * Holds message.extra from the last successful event and is shown in rankNumView as the rank
     * position.
     */
    private int rankValue;
    /**
     * Holds message.arg from the last successful event; zero makes the header show no_rank instead
     * of a position and value.
     */
    private int rankCount;

    @Override
    public void setArguments(Bundle extars) {
        super.setArguments(extars);
        // A missing key gives 0 from Bundle.getInt, which selects the first rank type.
        rankType = extars.getInt("extar_type");
    }

    private void initViews() {
        // The adapter keeps this same list object, so onEvent edits it in place and only notifies;
        // replacing the reference would leave the adapter showing the old list.
        items = new ArrayList();
        adapter = new AvatarRankAdapter(getContext(), items, rankType);
        recyclerView = (RecyclerView) getView().findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Draws a divider under each row whose id is avatar_rank_rl, running from dipToPx(16f) to
        // the row's width and dipToPx(0.33f) tall.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            Paint paint = new Paint();

            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDrawOver(c, parent, state);
                paint.setColor(getResources().getColor(R.color.divider_color));
                // The bound stops one short of the child count, so the last visible child gets no
                // divider; with 5 children, only indices 0 to 3 are drawn under.
                for (int i = 0; i < parent.getChildCount() - 1; ++i) {
                    View v = parent.getChildAt(i);
                    if (v != null) {
                        if (v.getId() == R.id.avatar_rank_rl) {
                            c.drawRect(ScreenUtils.dipToPx(16f), v.getBottom(), v.getWidth(),
                                    v.getBottom() + ScreenUtils.dipToPx(0.33f), paint);
                        }
                    }
                }
            }
        });
        rankNumView = (TextView) getView().findViewById(R.id.avatar_rank_num);
        portraitView = (ImageView) getView().findViewById(R.id.avatar_rank_portrait);
        rankLabelView = (TextView) getView().findViewById(R.id.avatar_rank_name);
        rankValueView = (TextView) getView().findViewById(R.id.avatar_rank_value);
        rankValueIcon = (ImageView) getView().findViewById(R.id.avatar_rank_value_iv);

        // portrait
        UserInfo current = UserInfoManager.getInstance().getCurrentUser();
        // The portrait is loaded only when a current user exists; otherwise the view keeps its
        // layout default.
        if (current != null) {
            ImageLoader.getInstance().displayImage(
                    current.getSmallHeadImg(),
                    portraitView, HSingApplication.optionsDefault);
        }

        // value icon and colour by rank type
        if (rankType == 0) {
            rankValueIcon.setImageResource(R.drawable.list_fashion);
            rankValueView.setTextColor(getResources().getColor(R.color.avatar_rose_red));
        } else if (rankType == 1) {
            rankValueIcon.setImageResource(R.drawable.list_rare);
            rankValueView.setTextColor(getResources().getColor(R.color.avatar_blue3));
        } else if (rankType == 2) {
            rankValueIcon.setImageResource(R.drawable.list_flower);
            rankValueView.setTextColor(getResources().getColor(R.color.orange));
        }

        getView().findViewById(R.id.avatar_rank_rl).setClickable(true);
        noDataView = (NoDataView2) getView().findViewById(R.id.no_data);
        noDataView.setNoDataText(R.string.oh_no_load_failed);
    }

    @Override
    public void onEvent(EventBus.EventMessage message) {
        // A failed message skips the header and list update, but the empty check below still runs,
        // so a failure before any data shows the empty state.
        if (message.success) {
            switch (message.code) {
                // Each code matches the one registered for a rankType in onActivityCreated: 6716
                // for 0, 6715 for 1 and 6714 for 2.
                case 6716:
                    rankLabelView.setText(ResourceManager.getInstance().getString(R.string.my_fashion_value));
                    break;
                case 6715:
                    rankLabelView.setText(ResourceManager.getInstance().getString(R.string.my_rare_value));
                    break;
                case 6714:
                    rankLabelView.setText(ResourceManager.getInstance().getString(R.string.my_flower_num));
                    break;
            }

            // extra is shown as the rank position and arg as the value text. Position 37
            // is formatted into my_rank_num_d; 1001 shows beyond_1000.
            rankValue = (int) message.extra;
            rankCount = (int) message.arg;

            // When rankCount is zero, rankValueView keeps its previous text and rankNumView's
            // visibility is left as it was.
            if (rankCount != 0) {
                rankNumView.setVisibility(View.VISIBLE);
                if (rankValue > 1000) {
                    rankNumView.setText(ResourceManager.getInstance().getString(R.string.beyond_1000));
                } else {
                    rankNumView.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.my_rank_num_d), rankValue));
                }

                rankValueView.setText(String.valueOf(rankCount));
            } else {
                rankNumView.setText(ResourceManager.getInstance().getString(R.string.no_rank));
            }

            // The unchecked cast needs data to be a non-null ArrayList of AvatarFriendsItem, or
            // isEmpty below throws.
            ArrayList<AvatarFriendsItem> mine = (ArrayList) message.data;
            // An empty reply leaves the previously shown items in place.
            if (!mine.isEmpty()) {
                items.clear();
                items.addAll(mine);
                // A trailing null is appended, so three received items give a list of four, with
                // null as the adapter's last entry.
                items.add(null);
            }
        }

        // An empty list also overwrites rankNumView with no_rank, even if the success branch had
        // just set a position.
        if (items.isEmpty()) {
            noDataView.showAvatarEmpty();
            rankNumView.setText(ResourceManager.getInstance().getString(
                    R.string.no_rank));
        } else {
            noDataView.hide();
        }
        // Runs after both successful and failed messages.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views and adapter are created before subscribing and requesting, so onEvent has them to
        // fill.
        initViews();
        if (rankType == 0) {
            EventBus.getInstance().register(this, new int[]{6716});
            AvatarApi.getInstance().getFashionRank();
        } else if (rankType == 1) {
            EventBus.getInstance().register(this, new int[]{6715});
            AvatarApi.getInstance().getRareRank();
        } else if (rankType == 2) {
            EventBus.getInstance().register(this, new int[]{6714});
            AvatarApi.getInstance().getFlowerRank();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_avatar_rank, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

}
