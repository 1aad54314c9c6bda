// Stands in for one row of the backend's user table.
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Account {
    public final int uid;
    /** Mobile country code, e.g. 886. */
    public int countryCode;
    /** Local number without leading zeros, or null when no phone is bound. */
    public String phone;
    /** Lower-case SHA-1 hex of the password, the form the app sends at login. */
    public String passwordHash;
    /** Token of the open session, or null. */
    public String token;
    public String deviceToken;

    public String nick = "";
    /** 0 male, 1 female (the app's UserInfo.sex). */
    public int sex;
    /** Country id chosen as home (UpdateBaseInfo countryZone, gosing), 0 when unset. */
    public int countryZone;
    /** Sub-zone id from the zone list (GetZoneList), 0 when unset. */
    public int zoneId;
    public String birthday = "";
    public String headImg = "";
    public String sign = "";
    public int coin;
    public int flower;
    public int charm;
    public int wealth;
    public int singerLv;
    public int richLv;
    public boolean talent;
    public boolean needGuide;

    public String fbId;
    public String fbName;
    public String fbToken;
    /** Facebook no longer takes fbToken (its authorisation ran out) until a binding stores a new one. */
    public boolean fbTokenExpired;
    /** Facebook friends as {fb_id, fb_name}. */
    public final List<String[]> fbFriends = new ArrayList<>();

    /** Profile album photos {id, uid, url, create_at, delete_at, modify}, oldest first. */
    public final List<JsonObject> album = new ArrayList<>();
    /** The dress-up avatar (/v1/user/...), null until user/create. */
    public JsonObject avatar;
    public int msgFlags;

    /** Last reported position; locatedAt 0 = never. */
    public double lat;
    public double lng;
    public long locatedAt;
    /** 1 male, 2 female. */
    public int locateSex;

    public Account(int uid) {
        this.uid = uid;
    }

    /** "+886-912345678", or null. */
    public String mobile() {
        return phone == null ? null : "+" + countryCode + "-" + phone;
    }

    @Override
    public String toString() {
        return "Account{" + uid + " " + mobile() + " " + nick + "}";
    }
}
