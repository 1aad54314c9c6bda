/*
 * Describes a user as seen inside a room: uid, nick, name, a numeric role and a nested Propers
 * holding profile, mic, family and ranking values. Propers stores nearly everything as strings and
 * converts to int inside each getter through parseStringToInt, which turns unset or malformed text
 * into 0, so callers read numbers while setters take raw strings. The outer class forwards avatar,
 * fan count, singer levels, sign, VIP, identity and zone to Propers, and convertKroomFromUserInfo
 * fills those from a UserInfo. Equality and hashing depend only on uid, and getRoleName maps role
 * constants to localized labels.
 */
package com.quavovo.hsing.model;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

import java.io.Serializable;

public class KRoomUserInfo implements Serializable {

	public static final int ROLE_NONE = 0;     //未登陆的游客
    public static final int ROLE_GUEST = 10;   //游客
	public static final int ROLE_MEMBER = 100; //会员
	public static final int ROLE_VIP = 300;    //VIP会员
	public static final int ROLE_ADMIN = 400;  //管理员
	public static final int ROLE_OWNER = 500;  //主播
	public static final int ROLE_SOWNER = 1000; //超级管理员
	public static final int ROLE_OTHER = 9999;        //其他（主要是防止  定义角色失败）
	public static final int ROLE_BLACK = 2000;      //黑名单用户
	public static final int ROLE_LOCK = 3000;        //已经锁定成员
	
	/**
	 * The ADD/DELETE pair and the NO/YES pair share the values 1 and 0, so a raw room_anchor value
	 * alone does not show which pair it was written with.
	 */
	public static final int ROOM_ANCHOR_ADD = 1; //设置 直播间粉丝
	public static final int ROOM_ANCHOR_DELETE = 0; //取消 直播间粉丝
	public static final int ROOM_ANCHOR_NO = 0; //直播间不是 粉丝
	public static final int ROOM_ANCHOR_YES = 1; //直播间是粉丝
	
	/**
	 * Starts non-null and setPropers refuses null, so the forwarding accessors below call
	 * getPropers without a check.
	 */
	protected Propers propers = new Propers();
	protected String nick;
	protected String name;
	protected int role;
	protected int uid;
	
	

	/**
	 * Almost every field is a String and the int getters parse on each call, so a malformed value
	 * shows up only as 0 when read, never when it is set.
	 */
	public static class Propers implements Serializable {
		protected String gender;
		protected String dress;
		private String position;
		protected String avatar;
		private String mic_connected;
		private String mic_charm;
		private String car_id;
		protected String ticket;  //礼券数量
		private String box_countdown; // 宝箱倒计时 (单位分钟)， 0表示 不显示宝箱。
		private String boxcnt;		// 在麦上时候，宝箱打开的次数
		public String fid;// 家族ID
		public String familyName;//家族名字
		public String familyRole;//家族角色，0.普通成员  2.管理员 3.族长
		
		private String nb_type; // 守护类型 0：无, 1,2,3:守护类型
		private String is_noble; // 是否守护，守护类型
				
		protected String sex;
		protected String isVip;
		protected String richLv;
		protected String vipLevel;
		protected String sign;
		protected String singerLv;
		protected String singerTitleLv;
		protected String zone;
		protected String av_gender;
		protected String av_sign;
		private String focusValue;//关注值 1：不是好友 ，2：单向关注，3：互粉 0:自己
		protected String fansNum;
		protected String identity;
		private String pk_ticket_time;
		private String pk_ticket_countdown;
		protected String room_anchor;
		protected String medal;
		
		private String charm_rank;
		private String total_charm;

		public int getCar_id() {
			return parseStringToInt(car_id);
		}
		public void setCar_id(String car_id) {
			this.car_id = car_id;
		}

		public int getPk_ticket_time() {
			return parseStringToInt(pk_ticket_time);
		}

		public void setPk_ticket_time(String pk_ticket_time) {
			this.pk_ticket_time = pk_ticket_time;
		}

		public int getPk_ticket_countdown() {
			return parseStringToInt(pk_ticket_countdown);
		}

		public void setPk_ticket_countdown(String pk_ticket_countdown) {
			this.pk_ticket_countdown = pk_ticket_countdown;
		}

		public int getCharm_rank() {
			return parseStringToInt(charm_rank);
		}
		public void setCharm_rank(String charm_rank) {
			this.charm_rank = charm_rank;
		}

		public int getTotal_charm() {
			return parseStringToInt(total_charm);
		}
		public void setTotal_charm(String total_charm) {
			this.total_charm = total_charm;
		}

		public int getTicket() {
			return parseStringToInt(ticket);
		}

		public void setTicket(String ticket) {
			this.ticket = ticket;
		}

		public int getMic_charm() {
			return parseStringToInt(mic_charm);
		}

		public void setMic_charm(String mic_charm) {
			this.mic_charm = mic_charm;
		}

		public int getMic_connected() {
			return parseStringToInt(mic_connected);
		}

		/**
		 * True only when mic_connected parses to exactly 1; unset text parses to 0 and reads
		 * false.
		 */
		public boolean isMic_connected() {
			return getMic_connected() == 1;
		}
		public void setMic_connected(String mic_connected) {
			this.mic_connected = mic_connected;
		}

		public int getMedal() {
			return parseStringToInt(medal);
		}

		public void setMedal(String medal) {
			this.medal = medal;
		}


		public int getBoxcnt() {
			return parseStringToInt(boxcnt);
		}
		public void setBoxcnt(String boxcnt) {
			this.boxcnt = boxcnt;
		}
		public int getBox_countdown() {
			return parseStringToInt(box_countdown);
		}
		public void setBox_countdown(String box_countdown) {
			this.box_countdown = box_countdown;
		}

		public int getMic_position() {
			return parseStringToInt(mic_position);
		}
		public void setMic_position(String mic_position) {
			this.mic_position = mic_position;
		}
		private String mic_position;		//麦的位置
		
		public int getMic_timelong() {
			return parseStringToInt(mic_timelong);
		}
		public void setMic_timelong(String mic_timelong) {
			this.mic_timelong = mic_timelong;
		}
		private String mic_timelong;		//在麦上的时间时长,  单位 秒
		
		private String mic_switch;   //开关麦

		public int getMic_switch() {
			return parseStringToInt(mic_switch);
		}
		public void setMic_switch(String mic_switch) {
			this.mic_switch = mic_switch;
		}
		
		
		public void setGender(String gender) {
			this.gender = gender;
		}

		public void setDress(String value) {
			this.dress = value;
		}

		public void setPosition(String value) {
			this.position = value;
		}

		public void setRichLv(String value) {
			this.richLv = value;
		}

		public void setSex(String sex) {
			this.sex = sex;
		}

		public void setIsVip(String isVip) {
			this.isVip = isVip;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public void setVipLevel(String vipLevel) {
			this.vipLevel = vipLevel;
		}

		public void setSign(String sign) {
			this.sign = sign;
		}

		public void setSingerLv(String singerLv) {
			this.singerLv = singerLv;
		}

		public void setSingerTitleLv(String singerTitleLv) {
			this.singerTitleLv = singerTitleLv;
		}

		public void setZone(String zone) {
			this.zone = zone;
		}

		public int getGender() {
			return parseStringToInt(gender);
		}

		public String getDress() {
			return dress;
		}

		/**
		 * The stored value is zero-based and the result one-based: "0" gives 1 and "3" gives 4. An
		 * unset or unparseable value also parses to 0 and so also gives 1, which cannot be told
		 * apart from the first position.
		 */
		public int getPosition() {
			// 位置从1开始计数
			return parseStringToInt(position)+1;
		}

		public void setAv_gender(String av_gender) {
			this.av_gender = av_gender;
		}

		public void setAv_sign(String av_sign) {
			this.av_sign = av_sign;
		}

		public int getAv_gender() {
			return parseStringToInt(av_gender);
		}

		public String getAv_sign() {
			return av_sign;
		}

		public int getRichLv() {
			return parseStringToInt(richLv);
		}

		public int getSex() {
			return parseStringToInt(sex);
		}

		public int getIsVip() {
			return parseStringToInt(isVip);
		}

		public String getAvatar() {
			return avatar;
		}

		public int getVipLevel() {
			return parseStringToInt(vipLevel);
		}

		public String getSign() {
			return sign;
		}

		public int getSingerLv() {
			return parseStringToInt(singerLv);
		}

		public int getSingerTitleLv() {
			return parseStringToInt(singerTitleLv);
		}

		public String getZone() {
			return zone;
		}

		/**
		 * Integer.valueOf rejects null, blank or padded text, decimals and values outside int
		 * range. Each of these falls to 0 and prints a stack trace, so reading an unset field logs
		 * one trace per call. For example, "12" gives 12, while " 12" and null both give 0.
		 */
		private int parseStringToInt(String value) {
			int result = 0;
			try {
				result = Integer.valueOf(value);
			} catch (Exception e) {
				result = 0;
				e.printStackTrace();
			}
			return result;
		}
		public void setFocusValue(String focusValue) {
			this.focusValue = focusValue;
		}
		public int getFocusValue() {
			// A parsed 0, including null or malformed text, is rewritten to "1" in the field
			// before returning. This getter therefore never returns 0, and it changes the object
			// as a side effect.
			if (parseStringToInt(focusValue)==0) {
				setFocusValue("1");
			}
			return parseStringToInt(focusValue);
		}

		public void setFansNum(String fansNum) {
			this.fansNum = fansNum;
		}

		/**
		 * True only when is_noble parses to 1; null or malformed text is swallowed here without
		 * printing, unlike parseStringToInt.
		 */
		public boolean getIs_noble() {
			boolean result = false;
			try {
				if (Integer.valueOf(is_noble).intValue() == 1) {
					result = true;
				}
			} catch (Exception e) {
			}
			return result;
		}

		/**
		 * Parsing only validates the text: the numeric result is discarded and the original string
		 * returned. For example, "2" gives "2", null or "x" gives "0", and "+2" parses and comes
		 * back unchanged.
		 */
		public String getNb_type() {
			try {

				Integer.parseInt(nb_type);
			} catch (Exception e) {
				return "0";
			}

			return nb_type;
		}

		public void setNb_type(String nb_type) {
			this.nb_type = nb_type;
		}

		public void setIs_noble(String is_noble) {
			this.is_noble = is_noble;
		}

		public int getFansNum() {
			return parseStringToInt(fansNum);
		}

		public void setIdentity(String identity) {
			this.identity = identity;
		}

		public int getIdentity() {
			return parseStringToInt(identity);
		}

		//家族ID
		public int getFid() {
			return parseStringToInt(fid);
		}
		public void setFid(String fid) {
			this.fid = fid;
		}

		public String getFamilyName() {
			return familyName;
		}
		public void setFamilyName(String familyName) {
			this.familyName = familyName;
		}

		public int getFamilyRole() {
			return parseStringToInt(familyRole);
		}
		public void setFamilyRole(String familyRole) {
			this.familyRole = familyRole;
		}

		public int getRoom_anchor() {
			return parseStringToInt(room_anchor);
		}
		public void setRoom_anchor(String room_anchor) {
			this.room_anchor = room_anchor;
		}
	}
	
	

	public Propers getPropers() {
		return propers;
	}

	public void setPropers(Propers propers) {
		if (propers != null) {
			this.propers = propers;
		}
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	/**
	 * Two users are equal when their uids match, whatever their role, nick or propers hold.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getUid() == ((KRoomUserInfo) obj).getUid()) {
			return true;
		}
		return false;
	}

	/**
	 * Built only from uid, which keeps it consistent with equals: uid 5 gives 25 - 5 = 20, and
	 * large uids wrap around in int arithmetic. Changing uid while the object sits in a hash-based
	 * collection leaves it filed under the old hash.
	 */
	public int hashCode() {
		return getUid() * getUid() - getUid();
	}

	public KRoomUserInfo() {

	}


	/**
	 * 是否是vip
	 * @return
	 */
	public boolean isVip(){
		// getPropers cannot return null, given the field initializer and the guard in setPropers,
		// so the result depends only on isVip parsing to 1.
		Propers propers = getPropers();
		if(null == propers){
			return  false;
		}
		else{
			return getPropers().getIsVip()==1?true:false;
		}
	}

	public String getAvatar(){
		return getPropers().getAvatar();
	}

	public void setAvatar(String value){
		propers.setAvatar(value);
	}

	public int getFansNum(){
		return getPropers().getFansNum();
	}

	public void setFansNum(String value){
		getPropers().setFansNum(value);
	}

	public int getSingerLv(){
		return getPropers().getSingerLv();
	}

	public void setSingerLv(String value){
		getPropers().setSingerLv(value);
	}

	public int getSingerTitleLv(){
		return getPropers().getSingerTitleLv();
	}

	public void setSingerTitleLv(String value){
		getPropers().setSingerTitleLv(value);
	}

	public String getSign(){
		return getPropers().getSign();
	}

	public void setSign(String value){
		getPropers().setSign(value);
	}

	public int getVipLevel(){
		return getPropers().getVipLevel();
	}

	public void setIsVip(String value){
		getPropers().setIsVip(value);
	}

	public void setVipLevel(String value){
		getPropers().setVipLevel(value);
	}

	public int getIdentity(){
		return getPropers().getIdentity();
	}

	public void setIdentity(String value){
		getPropers().setIdentity(value);
	}

	public String getZone(){
		return getPropers().getZone();
	}

	public void setZone(String value){
		getPropers().setZone(value);
	}

	/**
	 * Set only through setUserInfo, including from convertKroomFromUserInfo. The values copied
	 * from it are taken once and do not follow later reassignments inside that UserInfo.
	 */
	private UserInfo userInfo;

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * Writes into and returns the same updateUser, so the caller's object changes in place, and
	 * both arguments must be non-null. Numeric UserInfo values become strings through
	 * String.valueOf so that the Propers getters parse them back. Role, name and all mic, family
	 * and ranking properties keep whatever updateUser already held.
	 */
	public static KRoomUserInfo convertKroomFromUserInfo(KRoomUserInfo updateUser, UserInfo userInfo) {
		updateUser.setUserInfo(userInfo);

		updateUser.setUid(userInfo.uid);
		updateUser.setNick(userInfo.nick);
		updateUser.setSingerTitleLv(String.valueOf(userInfo.singerTitleLv));
		updateUser.setSingerLv(String.valueOf(userInfo.singerLv));
		updateUser.setIdentity(String.valueOf(userInfo.mIdentity));
		updateUser.setZone(userInfo.zone);
		updateUser.setSign(userInfo.sign);
		updateUser.setFansNum(String.valueOf(userInfo.fansNum));
		updateUser.setAvatar(userInfo.headImg);
		updateUser.setIsVip(String.valueOf(userInfo.mIsVip));
		updateUser.setVipLevel(String.valueOf(userInfo.mVipLevel));
		updateUser.getPropers().setSex(String.valueOf(userInfo.sex));
		return updateUser;
	}

	public String getSmallHeadImg() {
		if (getAvatar() != null && !getAvatar().equals("") && !getAvatar().contains("facebook.com")) {//适配facebook头像
			return getAvatar() + "_" + "small";
		} else {
			return getAvatar();
		}
	}

	/**
	 * Same rule as getSmallHeadImg, with the suffix "_medium".
	 */
	public String getMiddleHeadImg() {
			if (getAvatar() != null && !getAvatar().equals("") && !getAvatar().contains("facebook.com")) {//适配facebook头像
				return getAvatar() + "_" + "medium";
			} else {
				return getAvatar();
			}

	}
	
	/**
	 * Roles not listed, including ROLE_MEMBER, ROLE_SOWNER and ROLE_OTHER, take the default branch
	 * and keep the empty string, the same result as ROLE_NONE.
	 */
	public String getRoleName() {
		String roleName = "";
		switch (role) {
		case ROLE_NONE:
			roleName = "";
			break;
		case ROLE_GUEST:
			roleName = ResourceManager.getInstance().getString(R.string.audience);
			break;
		case ROLE_VIP:
			roleName = ResourceManager.getInstance().getString(R.string.vip);
			break;
		case ROLE_ADMIN:
			roleName = ResourceManager.getInstance().getString(R.string.admin);
			break;
		case ROLE_OWNER:
			roleName = ResourceManager.getInstance().getString(R.string.kroom_owner);
			break;
		case ROLE_BLACK:
			roleName = ResourceManager.getInstance().getString(R.string.ban_to_post);
			break;
		case ROLE_LOCK:
			roleName = ResourceManager.getInstance().getString(R.string.lock);
			break;
		default:
			break;
		}
		return roleName;
	}
}
