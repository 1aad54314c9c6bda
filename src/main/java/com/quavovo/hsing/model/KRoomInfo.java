/*
 * Holds one room's settings (id, name, capacity limit, owner, type, picture URL and a video flag)
 * plus a nested Propers object with extra properties. Bulletin, intro and password are not stored
 * on the room itself: their getters and setters forward to Propers. Propers starts non-null and
 * setPropers never replaces it with null, so those forwards cannot hit a null Propers.
 * initKRoomInfo copies only the picture URL and the video flag from a KRoom, so the other fields
 * must be filled through the setters. Propers keeps several numeric values as strings and converts
 * them each time they are read.
 */
package com.quavovo.hsing.model;

import android.text.TextUtils;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.StringUtils;
import com.quavovo.hsing.utils.ResourceManager;

import java.io.Serializable;

public class KRoomInfo implements Serializable{
	
	public static final int LIVE_TYPE_NORMAL = 0;
	public static final int LIVE_TYPE_ANCHOR = 1;
	public static final int LIVE_TYPE_OFFICIAL = 2;

	public static final int LIVE_TYPE_ANCHOR_RADIO = 4; //电台直播
	public static final int LIVE_TYPE_OFFICIAL_RADIO = 5; //电台直播
	
	
    public static final int CONTROL_TYPE_ONE_TALK_OPEN_MIC = 0; 
    public static final int CONTROL_TYPE_ONE_TALK_CLOSE_MIC = 1; 
	
	private int roomId;
	private String name;
	private int limit;
	private int owner;
	private String pic_url;
	private int type;
	private Propers propers = new Propers();
	private boolean isVideoSupport;//是否支持视频的标志

	public String getBulletin() {
		return getPropers().getBulletin();
	}

	
	public String getIntro() {
		return getPropers().getIntro();
	}
	
	public int getLimit() {
		return limit;
	}
	
	
	public String getName() {
		return name;
	}
	
	
	public int getOwner() {
		return owner;
	}
	
	
	public String getPasswd() {
		return getPropers().getPasswd();
	}
	

	public Propers getPropers() {
		return propers;
	}
	
	
	
	public int getRoomId() {
		return roomId;
	}
	
	
	public int getType() {
		return type;
	}

	
    /**
     * A null KRoom leaves both fields as they were, and every other field of this object is
     * untouched either way.
     */
    public void initKRoomInfo(KRoom kRoom) {
    	if (kRoom == null) {
    		return;
    	}
        this.pic_url = kRoom.getPic_url();
        this.isVideoSupport = kRoom.isVideoSupport();
    }
	
	public void setBulletin(String bulletin) {
		getPropers().setBulletin(bulletin);
	}
	
	
	public void setIntro(String intro) {
	    getPropers().setIntro(intro);
	}
	
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	
	public void setName(String name) {
		this.name = name;
	}
	
	
	public void setOwner(int owner) {
		this.owner = owner;
	}
	
	
	public void setPasswd(String passwd) {
	    getPropers().setPasswd(passwd);
	}

	
	/**
	 * Ignoring null keeps getPropers from ever returning null, which the forwarding bulletin,
	 * intro and password accessors above rely on.
	 */
	public void setPropers(Propers propers) {
		if (propers!= null) {
			this.propers = propers;
		}
	}
	
	
	public void setRoomId(int roomId) {
		this.roomId = roomId;
	}
	

	public void setType(int type) {
		this.type = type;
	}
	
	
	public String getPic_url() {
        return pic_url;
    }
	
	/**
	 * Several counters arrive as strings and are stored unchanged. Their getters parse them on
	 * each call through StringUtils, so a setter accepts any text and conversion happens only at
	 * read time.
	 */
	public static class Propers implements Serializable{
		int allow_host;
		String bulletin;	//直播公告
		int gm_closed;
		int hidden_country;
		String intro;
		String last_tagId;
		String last_tagName;
		String last_title;
		String live_time;
		String live_type;
		String mic_control;
		String mic_limit;
		String passwd;
		int pk;
		String room_rank;
		String room_score;
		
		public int getAllow_host() {
			return allow_host;
		}
		public String getBulletin() {
			return bulletin;
		}
		public int getGm_closed() {
			return gm_closed;
		}
		/**
		 * Only the stored value 1 reads as true; 0, 2 or any other number reads as false.
		 */
		public boolean getHidden_country() {
			return hidden_country == 1;
		}
		public String getIntro() {
			// An empty or null intro is replaced with a localized placeholder and written back
			// into the field. Later reads and serialized copies therefore carry the placeholder
			// instead of the empty value, and setting an empty intro again brings the placeholder
			// back on the next read.
			if(TextUtils.isEmpty(intro)) {
			    intro = ResourceManager.getInstance().getString(R.string.kroom_no_intro);
			}
			return intro;
		}
		public String getLast_tagId() {
			return last_tagId;
		}
		public String getLast_tagName() {
			return last_tagName;
		}
		public String getLast_title() {
			return last_title;
		}
		public long getLive_time() {
			return StringUtils.parseLongOrZero(live_time);
		}
		public int getLive_type() {
			return StringUtils.parseIntOrZero(live_type);
		}
		public int getMic_control() {
			return StringUtils.parseIntOrZero(mic_control);
		}
		public int getMic_limit() {
			return StringUtils.parseIntOrZero(mic_limit);
		}
		public String getPasswd() {
			return passwd;
		}
		public int getPk() {
			return pk;
		}
		public int getRoom_rank() {
			return StringUtils.parseIntOrZero(room_rank);
		}
		public int getRoom_score() {
			return StringUtils.parseIntOrZero(room_score);
		}
		
		public void setAllow_host(int allow_host) {
			this.allow_host = allow_host;
		}
		public void setBulletin(String bulletin) {
			this.bulletin = bulletin;
		}
		public void setGm_closed(int gm_closed) {
			this.gm_closed = gm_closed;
		}
		public void setHidden_country(int hidden_country) {
			this.hidden_country = hidden_country;
		}
		public void setIntro(String intro) {
			this.intro = intro;
		}
		public void setLast_tagId(String last_tagId) {
			this.last_tagId = last_tagId;
		}
		public void setLast_tagName(String last_tagName) {
			this.last_tagName = last_tagName;
		}
		public void setLast_title(String last_title) {
			this.last_title = last_title;
		}
		public void setLive_time(String live_time) {
			this.live_time = live_time;
		}
		public void setLive_type(String live_type) {
			this.live_type = live_type;
		}
		public void setMic_control(String mic_control) {
			this.mic_control = mic_control;
		}
		public void setMic_limit(String mic_limit) {
			this.mic_limit = mic_limit;
		}
		public void setPasswd(String passwd) {
			this.passwd = passwd;
		}
		public void setPk(int pk) {
			this.pk = pk;
		}
		public void setRoom_rank(String room_rank) {
			this.room_rank = room_rank;
		}
		public void setRoom_score(String room_score) {
			this.room_score = room_score;
		}
	}
}
