/*
 * Lists the user's own rooms for one room type: 0 selects the "ktv" recent rooms and the created
 * and read room groups, and any other value selects the "radio" recent rooms and the talk-room
 * groups. items is a mixed list holding an optional recent-visit module, a header tip, then rooms
 * or a no-room tip. Refreshes are requested from KRoomManager while the fragment is visible, and
 * results come back through onRoomGroupsLoaded because the fragment registers as its listener.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.KRoomListAdapter;
import com.quavovo.hsing.database.RecentRoomStore;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KroomModule;
import com.quavovo.hsing.model.TipString;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class MyKroomFragment extends KRoomCallbackFragment implements KRoomManager.RoomListener, ItemClickListener
{

	private ArrayList<Object> items;

	private KRoomListAdapter adapter;

	private RecyclerView recyclerView;


	/**
	 * Read from the arguments before initRecycler, since the adapter is created with it; it
	 * defaults to 0.
	 */
	private int roomType;

	private void initRecycler()
	{
		NoDataView2 mNoDataView = (NoDataView2)getView().findViewById(R.id.my_kroom_no_data);
		items = new ArrayList<Object>();
		adapter = new KRoomListAdapter(items, getContext(), this, roomType);
		recyclerView = (RecyclerView)getView().findViewById(R.id.my_kroom_rv);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setItemAnimator(null);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * When offline, no request is made and the list is rebuilt from recent rooms alone, so loaded
	 * rooms disappear until the next refresh with a connection.
	 */
	public void refreshRooms()
	{
		if (NetworkMonitor.isNetworkConnected())
		{
			if (roomType == 0)
				KRoomManager.getInstance().requestMyRooms(false);
			else
				KRoomManager.getInstance().requestMyRooms(true);
		}
		else
		{
			ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
			items.clear();
			addRecentRooms();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Appends only when the store returns rooms; callers clear items first so the module is not
	 * duplicated.
	 */
	public void addRecentRooms()
	{
		ArrayList<KRoom> recentRooms = RecentRoomStore.getInstance().loadRooms(3, roomType == 0 ? "ktv" : "radio");
		if (recentRooms != null && !recentRooms.isEmpty())
		{
			KroomModule module = new KroomModule();
			module.setModuleName(ResourceManager.getInstance().getString(R.string.recent_visit));
			module.setHasMore(true);
			module.setKroomList(recentRooms);
			items.add(module);
		}
	}

	/**
	 * A loaded value of false leaves the list as it is. Otherwise the list is rebuilt in this
	 * order: the recent module, a header with the create option, then created rooms followed by
	 * read rooms for the selected type, or a type-1 tip when there are none. Null groups are
	 * skipped.
	 */
	@Override
	public void onRoomGroupsLoaded(boolean loaded, ArrayList<KRoom> my_create_rooms, ArrayList<KRoom> my_read_room, ArrayList<KRoom> my_create_troom, ArrayList<KRoom> my_read_troom)
	{
		if (loaded)
		{
			items.clear();
			addRecentRooms();
			TipString header = new TipString();
			header.desc = ResourceManager.getInstance().getString(roomType == 0 ? R.string.my_kroom : R.string.my_talk_room);
			header.type = 0;
			header.isShowCreate = true;
			header.roomType = roomType;
			items.add(header);
			ArrayList<KRoom> rooms = new ArrayList<KRoom>();
			if (roomType == 0)
			{
				if (my_create_rooms != null)
					rooms.addAll(my_create_rooms);
				if (my_read_room != null)
					rooms.addAll(my_read_room);
			}
			else
			{
				if (my_create_troom != null)
					rooms.addAll(my_create_troom);
				if (my_read_troom != null)
					rooms.addAll(my_read_troom);
			}
			if (rooms.size() > 0)
				items.addAll(rooms);
			else
			{
				TipString noCreateAndManagerRoom = new TipString();
				noCreateAndManagerRoom.desc = ResourceManager.getInstance().getString(roomType == 0 ? R.string.no_create_and_manager_kroom : R.string.no_create_and_manager_troom);
				noCreateAndManagerRoom.type = 1;
				items.add(noCreateAndManagerRoom);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null)
			roomType = bundle.getInt("extra_room_type", 0);
		// Paired with removeListener in onDestroy.
		KRoomManager.getInstance().addListener(this);
		initRecycler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_my_kroom, container, false);
	}

	@Override
	public void onDestroy()
	{
		KRoomManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes only when the last visibility report said visible, so a hidden tab sends no
		// request on resume.
		if (visible)
			refreshRooms();
	}

	private boolean visible;

	@Override
	protected void onVisibleChanged(boolean isVisible)
	{
		this.visible = isVisible;
		if (isVisible)
			refreshRooms();
	}

	@Override
	public void onItemClick(int id, int position)
	{
		switch (id)
		{
			case R.id.item_kroom_total_layout:
				// Only KRoom entries open a room; header and module entries are ignored.
				Object item = items.get(position);
				if (item instanceof KRoom)
				{
					KRoom room = (KRoom)item;
					Bundle bundle = new Bundle();
					bundle.putSerializable("extra_kroom_info", room);
					// The room is opened by posting event 6601, with the room in arg1 and the
					// bundle in payloadI, where KRoomHandler reads it.
					EventBus.EventMessage event = new EventBus.EventMessage(6601);
					event.arg1 = room;
					event.payloadI = bundle;
					EventBus.getInstance().post(event);
					// Rooms the user created also record an analytics event.
					if (room.isMyCreate())
						Analytics.reportTypedEvent("radio_join_mine", "");
				}
				break;
		}
	}
}
