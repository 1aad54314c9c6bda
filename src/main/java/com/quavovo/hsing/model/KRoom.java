/*
 * Describes a room, built by Gson from a JSON object whose keys match the field names, and keeps
 * the raw JSON string beside it. parseToKRoom then adds what Gson does not map: an owner-role
 * entry for the current user when role is 400, and anchor and title data from a nested "liveinfo"
 * object. Several getters derive values: countryZone is parsed from a string, an empty intro is
 * replaced by a localized default, and the no-password uid list is built up in the shared ids
 * field. The class is Serializable, and so are its nested RolesBean entries.
 */
package com.quavovo.hsing.model;

import android.text.TextUtils;

import com.cwj.hsing.R;
import com.google.gson.Gson;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ResourceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KRoom implements Serializable {

    public static final String KROOM_TYPE_RADIO = "radio";

    int fid;
    String intro;
    public int belongType;
    String countryZone;
    String rname;
    /**
     * owner_nick and tag start as empty strings, so they are non-null unless the JSON sets them to
     * null.
     */
    String owner_nick = "";
    int score;
    String tag = "";
    String title;
    int rid;
    int mode;
    int owner;
    String bulletin;
    String passwd;
    int pk;
    int role;
    String pic_url;
    int tag_type = 0;
    int type;
    String radio_tag;
    /**
     * Filled by getNoNeedPwdList and returned directly, so all its callers share this one list.
     */
    List<String> ids = new ArrayList<>();
    private List<RolesBean> roles;
    String room_type;

    int video;
    boolean isLiving;
    String anchorAvatar;
    String anchorNick;
    /**
     * Raw JSON text the object was parsed from; parseToKRoom stores it.
     */
    private String mJson;

    int total;

    long users;

    public static KRoom parseToKRoom(JSONObject jobj) {
        // Gson sets fields directly without calling setters, so setRole's role-400 logic does not
        // run here and is repeated below. A null jobj throws NullPointerException.
        KRoom item = new Gson().fromJson(jobj.toString(), KRoom.class);
        item.setJson(jobj.toString());
        try {
            if (jobj.has("role")) {
                int role = jobj.getInt("role");
                if (role == 400) {
                    RolesBean rb = new RolesBean();
                    rb.setUid(String.valueOf(HSingApplication.getInstance().getUid()));
                    rb.setRole(String.valueOf(400));
                    // Unlike setRole, this appends to the roles list Gson built rather than
                    // replacing it.
                    List<RolesBean> list = item.getRoles();
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(rb);
                    item.setRoles(list);
                }
            }

            // The presence of "liveinfo" alone marks the room as living. Its values overwrite the
            // title and mode that Gson set from the top level.
            if (jobj.has("liveinfo")) {
                item.setIsLiving(true);
                JSONObject liveinfo = jobj.getJSONObject("liveinfo");
                if (liveinfo.has("nick")) {
                    item.setAnchorNick(liveinfo.getString("nick"));
                }
                if (liveinfo.has("headImg")) {
                    item.setAnchorAvatar(liveinfo.getString("headImg"));
                }
                if (liveinfo.has("tagName")) {
                    item.setRadio_tag(liveinfo.getString("tagName"));
                }
                if (liveinfo.has("title")) {
                    item.setTitle(liveinfo.getString("title"));
                }
                if (liveinfo.has("mode")) {
                    item.setMode(liveinfo.getInt("mode"));
                }
            }
        } catch (JSONException e) {
            // A JSONException stops the remaining steps, but the partly filled item is still
            // returned.
            e.printStackTrace();
        }
        return item;
    }

    public String getAnchorAvatar() {
        return anchorAvatar;
    }

    public String getAnchorNick() {
        return anchorNick;
    }

    public String getBulletin() {
        return bulletin;
    }

    public int getCountryZone() {
        // A null, empty or non-numeric countryZone is caught and gives 0; for example, "86" gives
        // 86.
        int zone = 0;
        try {
            zone = Integer.valueOf(countryZone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zone;
    }

    public int getFid() {
        return fid;
    }

    public String getIntro() {
        // Writes the default back into intro, so later calls return the stored text without
        // another lookup.
        if (TextUtils.isEmpty(intro)) {
            intro = ResourceManager.getInstance().getString(R.string.kroom_no_intro);
        }
        return intro;
    }

    public String getJson() {
        return mJson;
    }

    public int getMode() {
        return mode;
    }

    public List<String> getNoNeedPwdList() {
        // Returns null rather than an empty list when there are no roles. Otherwise it appends
        // each role uid not yet in ids; for example, uids "5", "5", "9" give ["5", "9"]. Uids stay
        // in ids across calls even if roles later change.
        if (roles == null || roles.size() == 0) {
            return null;
        }
        for (RolesBean b : roles) {
            String id = b.getUid();
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public int getOwner() {
        return owner;
    }

    public String getOwner_nick() {
        return owner_nick;
    }

    public String getPasswd() {
        return passwd;
    }

    public String getPic_url() {
        return pic_url;
    }

    public int getPk() {
        return pk;
    }

    public String getRadio_tag() {
        return radio_tag;
    }

    public int getRid() {
        return rid;
    }

    public String getRname() {
        return rname;
    }

    public int getRole() {
        return role;
    }

    public List<RolesBean> getRoles() {
        return roles;
    }

    public String getRoom_type() {
        return room_type;
    }

    public int getScore() {
        return score;
    }

    public String getTag() {
        return tag;
    }

    public int getTag_type() {
        return tag_type;
    }

    public String getTitle() {
        return title;
    }

    public int getTotal() {
        return total;
    }

    public int getType() {
        return type;
    }

    public long getUsers() {
        return users;
    }

    public int getVideo() {
        return video;
    }

    public boolean isLiving() {
        return isLiving;
    }

    public boolean isMyCreate() {
        // Compares the owner uid against the current app user's uid.
        return HSingApplication.getInstance().getUid() == owner;
    }

    public boolean isRadio() {
        // The constant comes first, so a null room_type gives false instead of throwing.
        return KROOM_TYPE_RADIO.equals(room_type);
    }

    public boolean isVideoSupport() {
        return video == 1;
    }

    public void setAnchorAvatar(String anchorAvatar) {
        this.anchorAvatar = anchorAvatar;
    }

    public void setAnchorNick(String anchorNick) {
        this.anchorNick = anchorNick;
    }

    public void setBulletin(String bulletin) {
        this.bulletin = bulletin;
    }

    public void setCountryZone(String countryZone) {
        this.countryZone = countryZone;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setIsLiving(boolean isLiving) {
        this.isLiving = isLiving;
    }

    public void setJson(String json) {
        mJson = json;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setOwner_nick(String owner_nick) {
        this.owner_nick = owner_nick;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }

    public void setRadio_tag(String radio_tag) {
        this.radio_tag = radio_tag;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public void setRname(String rname) {
        this.rname = rname;
    }

    public void setRole(int role) {
        // Role 400 replaces any existing roles list with a single entry for the current user;
        // other values leave roles as they are.
        if (role == 400) {
            roles = new ArrayList<>();
            RolesBean rb = new RolesBean();
            rb.setUid(String.valueOf(HSingApplication.getInstance().getUid()));
            rb.setRole(String.valueOf(400));
            roles.add(rb);
        }
        this.role = role;
    }

    public void setRoles(List<RolesBean> roles) {
        this.roles = roles;
    }

    public void setRoom_type(String room_type) {
        this.room_type = room_type;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTag_type(int tag_type) {
        this.tag_type = tag_type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUsers(long users) {
        this.users = users;
    }

    public void setVideo(int video) {
        this.video = video;
    }

    public static class RolesBean implements Serializable {

        private String role;
        private String uid;

        public String getRole() {
            return role;
        }

        public String getUid() {
            return uid;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }

}
