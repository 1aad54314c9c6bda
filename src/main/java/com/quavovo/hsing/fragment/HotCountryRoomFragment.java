/*
 * Shows the hot rooms for one type and country as a two-column grid, paging in room details ten at
 * a time. onActivityCreated subscribes to the event bus, builds the views and asks KRoomManager
 * for the full list of room ids. The reply with code 6131 stores those ids and requests details
 * for the first ten. Each reply with code 6132 is appended to rooms, and the adapter's load-more
 * callback asks for the next slice of ids, starting at rooms.size(). Both replies are matched
 * against this fragment's type and country before use.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.KRoomAdapter2;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;
import java.util.List;

public class HotCountryRoomFragment extends LazyFragment implements EventBus.EventSubscriber, LoadMoreListener {
    /**
     * Visibility is not used; loading starts once, in onActivityCreated.
     */
    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
    }

    /**
     * Every room id for this type and country, in order; each 6131 reply replaces it.
     */
    private ArrayList<Integer> roomIds;
    private KRoomAdapter2 adapter;
    /**
     * Details loaded so far; its size is the offset of the next id slice to request.
     */
    private ArrayList<KRoom> rooms;
    /**
     * Both are set in setArguments and compared against the tag bundle of each reply.
     */
    private int country = 0;
    private int type = 0;
    private LoadingDialogView loadingView;
    private NoDataView2 noDataView;
    private RecyclerView recyclerView;

    private void setupViews() {
        roomIds = new ArrayList<>();
        rooms = new ArrayList<>();
        adapter = new KRoomAdapter2(rooms, getContext(), type);
        adapter.setLoadMoreListener(this);
        // Needs the inflated view, so it is only called from onActivityCreated.
        loadingView = getView().findViewById(R.id.loading_view);
        noDataView = getView().findViewById(R.id.no_data);
        noDataView.setNoDataText(HSingApplication.getResString(R.string.no_data));
        recyclerView = getView().findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        // Shares the hot-room grid's column spacing.
        recyclerView.addItemDecoration(new HotKRoomFragment.SpacingDecoration());
        recyclerView.setAdapter(adapter);
    }

    private void requestRooms() {
        loadingView.show();
        KRoomManager.getInstance().requestCountryHotRooms(type, country);
    }

    /**
     * Example: with 25 ids and 20 rooms, start is 20 and end 30 is clamped to 25, so ids 20 to 24
     * are requested. With 25 rooms, start equals end, so the spinner is hidden and nothing is
     * sent.
     */
    private void loadNextPage() {
        loadingView.show();
        int start = rooms.size();
        int end = rooms.size() + 10;
        if (end > roomIds.size()) {
            end = roomIds.size();
        }
        if (start >= end) {
            loadingView.hide();
            return;
        }

        // subList is a view backed by roomIds, not a copy.
        List<Integer> items = roomIds.subList(start, end);
        KRoomManager.getInstance().requestRoomsInfo(items, type, country);
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        switch (msg.code) {
            case 6132:
                Bundle data = (Bundle) msg.tag;
                // Drops replies on the shared bus that were meant for another type and country
                // pair.
                if (type != data.getInt("type") || country != data.getInt("country")) {
                    return;
                }

                loadingView.hide();
                if (msg.success && msg.data != null) {
                    ArrayList<KRoom> items = (ArrayList<KRoom>) msg.data;
                    rooms.addAll(items);
                    // A full batch of ten keeps load-more on. For example, 25 ids arrive as
                    // batches of 10, 10 and 5, and the batch of 5 turns it off.
                    adapter.setHasMore(items.size() >= 10);
                    adapter.notifyDataSetChanged();
                }

                // Checked after every details reply, so a failed first page shows the no-data
                // view.
                if (rooms.isEmpty()) {
                    noDataView.showNoData();
                } else {
                    noDataView.hide();
                }
                break;
            case 6131:
                Bundle bundle = (Bundle) msg.tag;
                if (type != bundle.getInt("type") || country != bundle.getInt("country")) {
                    return;
                }

                loadingView.hide();
                if (msg.success && msg.data != null) {
                    ArrayList<Integer> ritems = (ArrayList<Integer>) msg.data;
                    roomIds.clear();
                    roomIds.addAll(ritems);
                    if (roomIds.isEmpty()) {
                        noDataView.showNoData();
                    } else {
                        noDataView.hide();
                        // A non-empty id list starts the first details page right away.
                        loadNextPage();
                    }
                }
                break;
        }
    }

    @Override
    public void onLoadMore() {
        loadNextPage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered before requestRooms so its reply cannot arrive unheard. setupViews must also
        // come first, because requestRooms shows loadingView.
        EventBus.getInstance().register(this, new int[]{6131, 6132});
        setupViews();
        requestRooms();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hot_country_room, container, false);
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            // Missing keys fall back to 0. These values must be set before onActivityCreated,
            // where the adapter is built with type.
            type = args.getInt("extra_type_room", 0);
            country = args.getInt("extra_country", 0);
        }
    }
}
