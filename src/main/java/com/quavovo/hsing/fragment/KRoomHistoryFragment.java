/*
 * Lists K rooms in one of the modes chosen by key_from_where. Mode 0 shows the recently visited
 * rooms of the current room type, read from RecentRoomStore on a pool thread, and a long press
 * opens a delete dialog. Modes 1 and 2 use the search box of the host SearchKRoomActivity, send
 * the query through KRoomManager and get the rooms back in onRoomsSearched. roomList is shared
 * with the adapter and is rebuilt on the UI thread before each notifyDataSetChanged. Clicking a
 * room posts event 6601 carrying that room.
 */
package com.quavovo.hsing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.SearchKRoomActivity;
import com.quavovo.hsing.adapter.KRoomAdapter;
import com.quavovo.hsing.database.RecentRoomStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class KRoomHistoryFragment extends KRoomCallbackFragment implements View.OnClickListener, ItemClickListener,
        KRoomManager.RoomListener, View.OnLongClickListener {


    private NoDataView2 emptyView;
    private KRoomAdapter adapter;
    private NoDataView2 noDataView;
    private EditText searchInput;
    private RecyclerView recyclerView;
    private ConfirmDialog deleteDialog;
    private LoadingDialog loadingDialog = null;
    /**
     * selectedRoomId is set by a long press and read later by the single-room delete task.
     * roomType 0 means "ktv" and any other value means "radio".
     */
    private int selectedRoomId, roomType, fromWhere;
    private ArrayList<KRoom> roomList;

    /**
     * Called on a pool thread (see executeShort callers). It reads from the store at most 20 rooms
     * of the current type, and posts the roomList rebuild and adapter refresh to the UI thread.
     */
    private void loadVisitedRooms() {
        // This runs on a pool thread, so the fragment may already be finishing or detached by the
        // time it starts.
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }

        String strRoomType = roomType == 0 ? "ktv" : "radio";
        final ArrayList<KRoom> rooms = RecentRoomStore.getInstance().loadRooms(20, strRoomType);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is changed only inside this UI-thread runnable, because the adapter
                // reads roomList while drawing.
                roomList.clear();
                roomList.addAll(rooms);
                // The no-data view is shown when nothing is found but is not hidden here when
                // rooms exist.
                if (roomList.isEmpty() && noDataView != null) {
                    noDataView.showNoData();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showDeleteDialog(int type) {
        // The dialog and its cancel button are built once and then reused; the message and
        // positive button are replaced on every call.
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(getActivity());
            deleteDialog.setGravity(Gravity.CENTER);
            deleteDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel),
                    new ItemSelectListener() {
                        @Override
                        public void onItemSelected(DialogHandle window, int which) {
                            window.cancel();
                        }
                    });
        }

        // Type 1 deletes the single room selectedRoomId; any other type clears every stored room
        // of the current type.
        if (type == 1) {
            deleteDialog.setMessage(ResourceManager.getInstance().getString(R.string.delete_visited_kroom));
            deleteDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle window, int which) {
                    window.cancel();
                    // The store is written off the UI thread, and loadVisitedRooms then posts the
                    // refreshed list back.
                    ThreadPoolManager.getInstance().executeShort(new Runnable() {
                        @Override
                        public void run() {
                            // selectedRoomId is read when the task runs, so it holds the most
                            // recent long-pressed room.
                            RecentRoomStore.getInstance().deleteRoom(selectedRoomId);
                            loadVisitedRooms();
                        }
                    });
                }
            });
        } else {
            deleteDialog.setMessage(ResourceManager.getInstance().getString(R.string.delete_all_visited_kroom));
            deleteDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle window, int which) {
                    window.cancel();
                    ThreadPoolManager.getInstance().executeShort(new Runnable() {
                        @Override
                        public void run() {
                            String strRoomType = roomType == 0 ? "ktv" : "radio";
                            RecentRoomStore.getInstance().deleteByType(strRoomType);
                            loadVisitedRooms();
                        }
                    });
                }
            });
        }

        deleteDialog.show();
    }

    public void onDeleteAllClicked() {
        // No confirmation is offered when there is nothing to delete, or before initAdapter has
        // created roomList.
        if (roomList != null && roomList.size() > 0) {
            showDeleteDialog(2);
        }
    }

    public void initRecyclerView() {
        getView().findViewById(R.id.swipe_layout).setEnabled(false);

        noDataView = (NoDataView2) getView().findViewById(R.id.no_data_view);
        // Search modes 1 and 2 use the no-search-result text; history mode uses the
        // no-visit-record text.
        if (fromWhere == 1 || fromWhere == 2) {
            noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_search_result));
        } else {
            noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_visit_record));
        }
        noDataView.hide();

        recyclerView = (RecyclerView) getView().findViewById(R.id.kroom_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
    }

    public void initAdapter() {
        loadingDialog = new LoadingDialog(getActivity());
        roomList = new ArrayList<KRoom>();
        emptyView = new NoDataView2(HSingApplication.getInstance());
        emptyView.setNoDataText(ResourceManager.getInstance().getString(R.string.search_kroom_no_result));
        emptyView.setBackgroundImg(R.drawable.load_no_search);

        // Mode 0 is the only one that passes this fragment as the fourth adapter argument and
        // reads history. Any fromWhere other than 0, 1 or 2 creates no adapter at all.
        if (fromWhere == 1) {
            adapter = new KRoomAdapter(getActivity(), roomList, this, null, 1);
            recyclerView.setAdapter(adapter);
        } else if (fromWhere == 2) {
            adapter = new KRoomAdapter(getActivity(), roomList, this, null, 2);
            recyclerView.setAdapter(adapter);
        } else if (fromWhere == 0) {
            adapter = new KRoomAdapter(getActivity(), roomList, this, this, 3);
            recyclerView.setAdapter(adapter);
            ThreadPoolManager.getInstance().executeShort(new Runnable() {
                @Override
                public void run() {
                    loadVisitedRooms();
                }
            });
        }
    }

    public void search(boolean pg) {
        if (noDataView != null) {
            noDataView.hide();
        }

        // With no network the method stops before touching the list, so the previous results stay
        // on screen.
        if (!NetworkMonitor.isNetworkConnected()) {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance()
                    .getString(R.string.net_is_invalid_tip));
            return;
        }

        // The old results are cleared before the input is checked, so an empty query still empties
        // the list.
        if (roomList != null) {
            roomList.clear();
            adapter.notifyDataSetChanged();
        }
        String condition = searchInput.getText().toString().trim();
        if (condition.length() == 0) {
            ToastUtils.showCustom(HSingApplication.getInstance(), null, null, ResourceManager.getInstance()
                    .getString(R.string.input_kroom_id_or_name));
            return;
        }
        // The loading dialog stays up until onRoomsSearched accepts a reply.
        if (loadingDialog != null) loadingDialog.show();
        hideKeyboard(searchInput);
        // The last argument is true only in mode 2, the talk-room search.
        KRoomManager.getInstance().searchRooms(String.valueOf(condition), false, fromWhere == 2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        KRoomManager.getInstance().addListener(this);

        Bundle args = getArguments();
        // Missing keys read as 0, which means history mode with the "ktv" room type.
        fromWhere = args.getInt("key_from_where");
        roomType = args.getInt("extra_room_type");
        if (fromWhere == 1) {
            // Modes 1 and 2 assume the host activity is a SearchKRoomActivity and borrow its
            // search box.
            searchInput = ((SearchKRoomActivity) getActivity()).getSearchEditText();
            searchInput.setHint(ResourceManager.getInstance().getString(R.string.hint_search_kroom));
        } else if (fromWhere == 2) {
            searchInput = ((SearchKRoomActivity) getActivity()).getSearchEditText();
            searchInput.setHint(ResourceManager.getInstance().getString(R.string.input_talk_room_id_or_name));
        }

        // initRecyclerView has to come first because initAdapter attaches the adapter to
        // recyclerView.
        initRecyclerView();
        initAdapter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.fragment_base1, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Balances addListener in onActivityCreated, so search results stop reaching this
        // fragment.
        KRoomManager.getInstance().removeListener(this);

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.item_kroom_total_layout:
                // The adapter position is read from the view's tag under this same id and used as
                // an index into roomList.
                Integer position = (Integer) v.getTag(R.id.item_kroom_total_layout);
                KRoom kroom = roomList.get(position);
                selectedRoomId = kroom.getRid();
                showDeleteDialog(1);
                break;
            default:
                break;
        }

        // Returns true for every view, so each long press is treated as handled.
        return true;
    }

    protected void hideKeyboard(EditText edittext) {
        if (edittext == null) return;

        InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
    }

    @Override
    public void onItemClick(int viewType, int position) {
        if (viewType == R.id.item_kroom_total_layout) {
            KRoom kroom = roomList.get(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_kroom_info", kroom);
            // The room is sent both on its own and inside a bundle under "extra_kroom_info".
            EventBus.EventMessage event = new EventBus.EventMessage(6601);
            event.payloadH = kroom;
            event.payloadI = bundle;
            EventBus.getInstance().post(event);
        }
    }

    @Override
    public void onRoomsSearched(boolean success, int currentroom, ArrayList<KRoom> rooms) {
        // Drops stale replies: when a search box exists and currentroom is not 0, the trimmed
        // input has to equal currentroom as text. For example, input "123" with currentroom 456 is
        // ignored, while a reply with currentroom 0 is always kept.
        if (searchInput != null
                && !searchInput.getText().toString().trim().equals(String.valueOf(currentroom))
                && (currentroom != 0)) {
            return;
        }

        // A failed reply only closes the loading dialog, so the list that search cleared stays
        // empty.
        if (loadingDialog != null) loadingDialog.dismiss();
        if (success) {
            // On success with null rooms, the list keeps its contents, which search has already
            // cleared.
            if (rooms != null) {
                roomList.clear();
                roomList.addAll(rooms);
            }

            // An empty result shows the no-search view, whether it comes from an empty reply or
            // from a null room list.
            if (roomList.isEmpty()) {
                noDataView.showNoSearch();
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onVisibleChanged(boolean visible) {

    }
}
