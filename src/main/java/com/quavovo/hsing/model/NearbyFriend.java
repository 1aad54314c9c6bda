package com.quavovo.hsing.model;

/**
 * A user near the current one: uid, distance text (e.g. "2.4km"), when his place was last
 * reported, and his info once loaded.
 */
public class NearbyFriend {
    public int uid;
    public String distance;
    public int refresh_time;
    public UserInfo userInfo;
}
