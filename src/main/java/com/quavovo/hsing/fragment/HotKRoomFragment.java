/*
 * Shows the hot-room list for one room type in a two-column grid and keeps it in step with
 * KRoomManager callbacks. onActivityCreated registers as a manager listener, reads the type and
 * builds the views. requestRooms asks the manager for cached rooms, and both callbacks replace the
 * shown list when non-empty rooms arrive for this type. After an update, fresh rooms are requested
 * when a network connection exists; otherwise a toast is shown. The listener is removed in
 * onDestroy. SpacingDecoration gives the grid its column gaps and is also used by the per-country
 * grid.
 */
package com.quavovo.hsing.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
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
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.RecyclerScrollListener;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class HotKRoomFragment extends KRoomCallbackFragment implements KRoomManager.RoomListener, View.OnClickListener {

    private LoadingDialogView loadingView;
    private NoDataView2 noDataView;
    private RecyclerView recyclerView;
    private ArrayList<KRoom> rooms;
    private KRoomAdapter2 adapter;
    /**
     * Room type from the "extra_type_room" argument, default 0; callbacks for any other type are
     * ignored.
     */
    private int type = 0;

    private void setupViews() {
        loadingView = getView().findViewById(R.id.loading_view);
        noDataView = getView().findViewById(R.id.hot_kroom_no_data);
        noDataView.setNoDataText(HSingApplication.getResString(R.string.no_data));
        // Tapping the empty or failed view hides it and asks for rooms again.
        noDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noDataView.hide();
                requestRooms();
            }
        });

        rooms = new ArrayList<>();
        adapter = new KRoomAdapter2(rooms, getContext(), type);
        // This list has no paging; each callback delivers the whole list.
        adapter.setHasMore(false);
        recyclerView = getView().findViewById(R.id.hot_kroom_rv);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new SpacingDecoration());
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(new RecyclerScrollListener());
    }

    /**
     * The null checks let this run before setupViews. The spinner only covers an empty list, so
     * rooms already shown stay visible during a reload.
     */
    public void requestRooms() {
        if (rooms == null || rooms.isEmpty()) {
            if (loadingView != null) {
                loadingView.show();
            }
        }

        KRoomManager.getInstance().loadCachedHotRooms(type);
    }

    @Override
    public void onHotRoomsLoaded(boolean success, ArrayList<KRoom> newRooms, int theType) {
        if (theType != type) {
            return;
        }

        // Posts an event with code -50 and the type as extra for every load result of this type,
        // successful or not.
        EventBus.EventMessage eventMessage = new EventBus.EventMessage(-50);
        eventMessage.extra = type;
        EventBus.getInstance().post(eventMessage);
        if (success) {
            if (newRooms != null && newRooms.size() > 0) {
                noDataView.hide();
                rooms.clear();
                rooms.addAll(newRooms);
                adapter.notifyDataSetChanged();
            } else {
                // An empty or failed result keeps any rooms already shown and only marks an empty
                // list.
                if (rooms.isEmpty()) {
                    noDataView.showNoData();
                }
            }
        } else {
            if (rooms.isEmpty()) {
                noDataView.showLoadFail();
            }
        }
    }

    @Override
    public void onHotRoomsUpdated(boolean success, ArrayList<KRoom> newRooms, int theType) {
        if (theType != type) {
            return;
        }

        // Non-empty rooms replace the list, while an empty result leaves it untouched.
        loadingView.hide();
        if (newRooms != null && newRooms.size() > 0) {
            rooms.clear();
            rooms.addAll(newRooms);
            adapter.notifyDataSetChanged();
        }

        // With a connection, fresh rooms are requested for this type. Offline, only a toast is
        // shown, plus the load-fail view when the update failed and the list is empty.
        if (NetworkMonitor.isNetworkConnected()) {
            KRoomManager.getInstance().requestHotRooms(type);
        } else {
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
            if (success == false && rooms.isEmpty()) {
                noDataView.showLoadFail();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        KRoomManager.getInstance().addListener(this);
        Bundle arguments = getArguments();
        if (arguments != null) {
            type = arguments.getInt("extra_type_room", 0);
        }

        setupViews();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hot_kroom, container, false);
    }

    @Override
    public void onDestroy() {
        KRoomManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
    }

    /**
     * Column gaps for a two-column StaggeredGridLayoutManager, converted once from dp to pixels
     * with the application's display metrics.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        protected int smallGap;
        protected int largeGap;
        protected int verticalGap;

        public SpacingDecoration() {
            Context context = HSingApplication.getInstance();
            // The casts truncate. At density 2.0, 5.33dp gives 10px and 14.67dp gives 29px; the
            // vertical gap is 0.
            smallGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.33f, context.getResources().getDisplayMetrics());
            largeGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.67f, context.getResources().getDisplayMetrics());
            verticalGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, context.getResources().getDisplayMetrics());
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            // In a two-span grid, span index 0 is the left column and 1 is the right.
            int columnIndex = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            int bottom = verticalGap;
            int left;
            int right;
            // the outer edge of each column gets the larger gap
            if (columnIndex % 2 != 0) {
                left = smallGap;
                right = largeGap;
            } else {
                left = largeGap;
                right = smallGap;
            }

            // Example at density 2.0: a left-column card gets 29px outside and 10px inside, so the
            // columns sit 20px apart with 29px at each screen edge. The top is always 0.
            outRect.set(left, 0, right, bottom);
        }
    }
}
