/*
 * Holds a user's avatar profile, filled by Gson reflection from JSON; both parseFromJson overloads
 * end in the String one, and the JSONObject form is serialised to text first. Gson matches JSON
 * keys to field names, so renaming a field such as recevie_flower or expNext breaks its mapping,
 * and keys absent from the JSON leave fields at their defaults. The class and its nested wallet
 * are Serializable, so the whole object can go through Java serialization.
 */
package com.quavovo.hsing.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 用户信息
 */

public class AvatarUserInfo implements Serializable{

	/**
	 * Gson runs field initializers through the no-argument constructor, so uid stays 0 when the
	 * JSON has no uid key.
	 */
	private int uid = 0;
	private int background;//背景
	private int dress_new;
	private int store_new;
	private int progress;
	private int energy;
	private int fashion;
	private int rare;
	private int recevie_flower;//收到的小花
	public int flag;//0隐藏, 1 显示
	private int level;
	private int exp;
	private int expNext;
	private String sign;
	private String title;
	private int gender;//0 女, 1男
    private long create_time;
	/**
	 * Filled only by Gson or by direct assignment; no accessor here reads or writes it.
	 */
	public long modify;
	public static final int GENDER_FEMALE = 0;
    public static final int FLAG_SHOW = 1;
    public static final int FLAG_NOT_SHOW = 0;
	public static final int GENDER_MALE = 1;

    private boolean bag_ready;
    /**
     * Inner, non-static class, so each Wallet is tied to an enclosing AvatarUserInfo instance;
     * Gson fills it from the wallet key by field name.
     */
    public class Wallet implements Serializable{
        private int balance;//余额
        private int consume;//消耗
        private int bean;//兑换点

        public int getBalance(){
            return balance;
        }
        public int getBean(){
            return bean;
        }
        public int getConsume(){
            return consume;
        }

        public void setBalance(int balance){
            this.balance = balance;
        }
        public void setBean(int bean){
            this.bean = bean;
        }
        public void setConsume(int consume){
            this.consume = consume;
        }
    }
	private Wallet wallet;
    /**
     * Package-private with no initializer, so it is null unless the JSON carries dress or setDress
     * is called.
     */
    ArrayList<Integer> dress;

	public static AvatarUserInfo parseFromJson(JSONObject jsonObject){

		return parseFromJson(jsonObject.toString());
	}

	public int getBackground() {
		return background;
	}

	public long getCreate_time() {
        return create_time;
    }

    public ArrayList<Integer> getDress() {
        return dress;
    }

    public int getDress_new() {
        return dress_new;
    }

    public int getEnergy() {
        return energy;
    }

    public int getExp() {
		return exp;
	}

	public int getExpNext() {
		return expNext;
	}

	public int getFashion() {
		return fashion;
	}

	public int getFlag(){
		return flag;
	}

	public int getGender() {
		return gender;
	}

	public int getLevel() {
		return level;
	}

	public int getProgress() {
		return progress;
	}

	public int getRare() {
		return rare;
	}
	public int getRecevie_flower() {
		return recevie_flower;
	}
	public String getSign() {
		return sign;
	}

	public int getStore_new() {
		return store_new;
	}


	public String getTitle() {
		return title;
	}

	public int getUid() {
		return uid;
	}

	public Wallet getWallet() {
        return wallet;
    }

    public boolean isBag_ready() {
        return bag_ready;
    }

    /**
     * Only a flag of 1 shows the avatar; 0 and any other value hide it.
     */
    public boolean isShowAvatar(){
        return flag == FLAG_SHOW;
    }

	public void setBackground(int background) {
		this.background = background;
	}
    public void setBag_ready(boolean bag_ready) {
        this.bag_ready = bag_ready;
    }
    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public void setDress(ArrayList<Integer> dress) {
        this.dress = dress;
    }

    public void setDress_new(int dress_new) {
        this.dress_new = dress_new;
    }

    public void setEnergy(int energy) {
        this.energy = energy;
    }

    public void setExp(int exp) {
		this.exp = exp;
	}

	public void setExpNext(int expNext) {
		this.expNext = expNext;
	}

	public void setFashion(int fashion) {
		this.fashion = fashion;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public void setRare(int rare) {
		this.rare = rare;
	}
	public void setRecevie_flower(int recevie_flower) {
		this.recevie_flower = recevie_flower;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public void setStore_new(int store_new) {
		this.store_new = store_new;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setWallet(Wallet wallet) {
        this.wallet = wallet;
    }

    /**
     * Gson throws JsonSyntaxException on malformed JSON and returns null for empty input, so
     * callers get no fallback object.
     */
    public static AvatarUserInfo parseFromJson(String json){
        Gson serializer = new Gson();
        return serializer.fromJson(json, AvatarUserInfo.class);
    }
}
