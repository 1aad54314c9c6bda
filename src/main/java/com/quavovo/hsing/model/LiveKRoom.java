package com.quavovo.hsing.model;

import org.json.JSONObject;

/**
 * A room that is live now, as listed for followed anchors: the room and its anchor.
 */
public class LiveKRoom {
    private KRoom kRoom;
    private String radioLiveCover;

    public KRoom getKRoom() {
        return kRoom;
    }

    public String getNick() {
        return kRoom.getAnchorNick();
    }

    public String getHeadImg() {
        return kRoom.getAnchorAvatar();
    }

    public long getUsers() {
        return kRoom.getUsers();
    }

    public boolean isRadio() {
        return kRoom.isRadio();
    }

    /**
     * Cover of a radio live: liveinfo's "cover", else the room picture.
     */
    public String getRadioLiveCover() {
        return radioLiveCover;
    }

    /**
     * The room is read like any room list entry (KRoom.parseToKRoom), the anchor from its
     * "liveinfo".
     */
    public static LiveKRoom parseLiveKRoomFromJson(JSONObject json) {
        LiveKRoom room = new LiveKRoom();
        room.kRoom = KRoom.parseToKRoom(json);
        room.radioLiveCover = room.kRoom.getPic_url();
        JSONObject liveinfo = json.optJSONObject("liveinfo");
        if (liveinfo != null && liveinfo.has("cover")) {
            room.radioLiveCover = liveinfo.optString("cover");
        }
        return room;
    }
}
