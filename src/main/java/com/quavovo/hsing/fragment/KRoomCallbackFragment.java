/*
 * Empty implementations of every KRoomManager.RoomListener callback, so lazy fragments extending
 * this class override only the room events they use.
 */
package com.quavovo.hsing.fragment;

import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.utils.KRoomManager;

import java.util.ArrayList;

public abstract class KRoomCallbackFragment extends LazyFragment implements KRoomManager.RoomListener {

    /**
     * Each callback here ignores its arguments, so a subclass that does not override one silently
     * drops that result.
     */
    @Override
    public void onSongsLoaded(boolean success, ArrayList<Song> songs, int page, int total) {
    }

    @Override
    public void onRoomsSearched(boolean success, int page, ArrayList<KRoom> rooms) {
    }

    @Override
    public void onRoomGroupsLoaded(boolean success, ArrayList<KRoom> mixedRooms, ArrayList<KRoom> newRooms, ArrayList<KRoom> hotRooms, ArrayList<KRoom> happyRooms) {

    }

    @Override
    public void onLimitLoaded(boolean success, int limit) {

    }

    @Override
    public void onHotRoomsLoaded(boolean success, ArrayList<KRoom> rooms, int total) {

    }

    @Override
    public void onHotRoomsUpdated(boolean success, ArrayList<KRoom> rooms, int total) {

    }

    @Override
    public void onRoomPicUpdated(boolean success, int code, KRoom room) {
    }

    @Override
    public void onRoomCreated(boolean success, String code, KRoom info) {
    }

    @Override
    public void onStatusChanged(boolean onlyWiFi, int level) {

    }
}
