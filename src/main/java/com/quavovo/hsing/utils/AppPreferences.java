/*
 * Typed getters and setters over a per-user preference store; each pair reads and writes one fixed
 * string key through storage calls inherited from AppPrefs. The store name returned by
 * getPrefsName includes the current user id. A single lazily created instance is shared through
 * getInstance. Defaults differ per key: first-click, first-open, reminder and both red dot flags
 * read as true until written. Contacts permission, new Facebook user, recommend-focus and mini-tip
 * flags read as false, and the bound Facebook name and mobile read as null.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;

public class AppPreferences extends AppPrefs {
    /**
     * Shared instance. It is volatile so the double-checked lock in getInstance publishes a fully
     * constructed object to other threads.
     */
    protected static volatile AppPreferences instance2;
    /**
     * The allow_use_contacts.
     */
    private static final String ALLOW_USE_CONTACTS = "allow_use_contacts";
    /**
     * The music_amount.
     */
    private static final String MUSIC_AMOUNT = "music_amount";
    /**
     * The new_fb_user.
     */
    private static final String NEW_FB_USER = "new_fb_user";
    /**
     * The bind_facebook_name.
     */
    private static final String BIND_FACEBOOK_NAME = "bind_facebook_name";
    /**
     * The bind_mobile.
     */
    private static final String BIND_MOBILE = "bind_mobile";
    /**
     * The is_show_recom_focus.
     */
    private static final String IS_SHOW_RECOM_FOCUS = "is_show_recom_focus";
    /**
     * The key_first_click_car.
     */
    private static final String KEY_FIRST_CLICK_CAR = "key_first_click_car";
    /**
     * The key_first_click_dress.
     */
    private static final String KEY_FIRST_CLICK_DRESS = "key_first_click_dress";
    /**
     * The First Open Dress
     */
    private static final String KEY_FIRST_OPEN_DRESS = "key_first_open_dress";
    /**
     * The remind_sound
     */
    private static final String REMIND_SOUND = "remind_sound";
    /**
     * The remind_vibrate
     */
    private static final String REMIND_VIBRATE = "remind_vibrate";
    /**
     * The key_show_mini_tip_new.
     */
    private static final String KEY_SHOW_MINI_TIP_NEW = "key_show_mini_tip_new";
    /**
     * 显示 facebook 红点
     */
    private static final String KEY_SHOW_FB_RED = "key_show_fb_red";
    /**
     * 显示手机联系人红点
     */
    private static final String KEY_SHOW_CONTACTS_RED = "key_show_contacts_red";

    /**
     * Per-room password keys append the room id to this prefix, so rid 42 gives the key
     * "kroom_password_42".
     */
    private static final String KEY_KROOM_PASSWORD_PREFIX = "kroom_password_";

    protected AppPreferences(HSingApplication context) {
        super(context);
    }

    /**
     * The unsynchronized first check skips the lock once the instance exists. The second check
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static AppPreferences getInstance() {
        if (instance2 == null)
            synchronized (AppPreferences.class) {
                if (instance2 == null)
                    instance2 = new AppPreferences(HSingApplication.getInstance());
            }

        return instance2;
    }

    @Override
    protected String getPrefsName() {
        // The name ends with the current user id, read from HSingApplication on every call, so uid
        // 1001 gives "gametalk_1001".
        return "gametalk_" + HSingApplication.getInstance().getUid();
    }

    /**
     * Writes true to both flags explicitly, so hasRedDot returns true afterwards whatever the
     * earlier values were.
     */
    public void resetRedDots() {
        setShowFbRed(true);
        setShowContactsRed(true);
    }

    /**
     * True when either flag is set. Both flags default to true, so a store that has never written
     * them reports a red dot.
     */
    public boolean hasRedDot() {
        return isShowFbRed() || isShowContactsRed();
    }

    /**
     * Drops both stored red dot flags, so they read as their default (shown) again.
     */
    public void clearRedDotState() {
        this.remove(KEY_SHOW_FB_RED);
        this.remove(KEY_SHOW_CONTACTS_RED);
    }

    /**
     * Unlike the fixed-key setters below, this one takes any key the caller chooses.
     */
    public void setLong(String key, long value) {
        this.putLong(key, value);
    }

    /**
     * Sets the allow_use_contacts.
     *
     * @param flag the new allow_use_contacts
     */
    public void setAllowUseContacts(boolean flag) {
        this.putBoolean2(ALLOW_USE_CONTACTS, flag);
    }

    /**
     * Sets the key_first_click_car.
     *
     * @param flag the new key_first_click_car
     */
    public void setFirstClickCar(boolean flag) {
        this.putBoolean2(KEY_FIRST_CLICK_CAR, flag);
    }

    /**
     * Sets the key_first_click_dress.
     *
     * @param flag the new key_first_click_dress
     */
    public void setFirstClickDress(boolean flag) {
        this.putBoolean2(KEY_FIRST_CLICK_DRESS, flag);
    }

    /**
     * Sets the music_amount.
     *
     * @param amount the new music_amount
     */
    public void setMusicAmount(int amount) {
        this.putInt2(MUSIC_AMOUNT, amount);
    }

    /**
     * Sets the new_fb_user.
     *
     * @param flag the new new_fb_user
     */
    public void setNewFbUser(boolean flag) {
        this.putBoolean2(NEW_FB_USER, flag);
    }

    /**
     * Sets the bind_facebook_name.
     *
     * @param name the new bind_facebook_name
     */
    public void setBindFacebookName(String name) {
        this.putString2(BIND_FACEBOOK_NAME, name);
    }

    /**
     * Sets the BIND_MOBILE.
     *
     * @param mobile the new BIND_MOBILE
     */
    public void setBindMobile(String mobile) {
        this.putString2(BIND_MOBILE, mobile);
    }

    public void setRemindSound(boolean flag) {
        this.putBoolean2(REMIND_SOUND, flag);
    }

    public void setRemindVibrate(boolean flag) {
        this.putBoolean2(REMIND_VIBRATE, flag);
    }

    public void setShowContactsRed(boolean isShow) {
        this.putBoolean2(KEY_SHOW_CONTACTS_RED, isShow);
    }

    public void setShowFbRed(boolean isShow) {
        this.putBoolean2(KEY_SHOW_FB_RED, isShow);
    }

    /**
     * Gets the bind_facebook_name.
     *
     * @return the bind_facebook_name
     */
    public String getBindFacebookName() {
        // Returns null, not an empty string, when no name has been stored.
        return this.getString(BIND_FACEBOOK_NAME, null);
    }

    /**
     * Gets the BIND_MOBILE.
     *
     * @return the BIND_MOBILE
     */
    public String getBindMobile() {
        // Returns null when no mobile number has been stored.
        return this.getString(BIND_MOBILE, null);
    }

    /**
     * 获取 new_fb_user 字段信息
     *
     * @return boolean
     */
    public boolean isNewFbUser() {
        // Defaults to false when the flag was never written.
        return this.getBoolean(NEW_FB_USER, false);
    }

    public boolean isShowRecomFocus() {
        return getBoolean(IS_SHOW_RECOM_FOCUS, false);
    }

    public boolean isShowMiniTipNew() {
        return getBoolean(KEY_SHOW_MINI_TIP_NEW, false);
    }

    public int getMusicAmount() {
        return this.getInt(MUSIC_AMOUNT, 0);
    }

    /**
     * Gets the allow_use_contacts.
     *
     * @return the allow_use_contacts
     */
    public boolean isAllowUseContacts() {
        return this.getBoolean(ALLOW_USE_CONTACTS, false);
    }

    /**
     * The first-click and first-open flags read as true until a setter stores false.
     */
    public boolean isFirstClickCar() {
        return this.getBoolean(KEY_FIRST_CLICK_CAR, true);
    }

    public boolean isFirstOpenDress() {
        return this.getBoolean(KEY_FIRST_OPEN_DRESS, true);
    }

    /**
     * Reminder sound and vibrate both default to on when never written.
     */
    public boolean isRemindSound() {
        return this.getBoolean(REMIND_SOUND, true);
    }

    public boolean isRemindVibrate() {
        return this.getBoolean(REMIND_VIBRATE, true);
    }

    /**
     * Both red dot getters default to true. That is why clearRedDotState, which removes the keys,
     * makes the dots show again.
     */
    public boolean isShowContactsRed() {
        return this.getBoolean(KEY_SHOW_CONTACTS_RED, true);
    }

    public boolean isShowFbRed() {
        return this.getBoolean(KEY_SHOW_FB_RED, true);
    }

    /**
     * Each room id gets its own key, so passwords for different rooms never overwrite each other.
     */
    public void setKroomPassword(int rid, String kroomPassword) {
        this.putString2(KEY_KROOM_PASSWORD_PREFIX + String.valueOf(rid), kroomPassword);
    }

    /**
     * Returns an empty string when no password is stored for this room id.
     */
    public String getKroomPassword(int rid) {
        return this.getString(KEY_KROOM_PASSWORD_PREFIX + String.valueOf(rid), "");
    }

    public void setFirstOpenDress(boolean flag) {
        this.putBoolean2(KEY_FIRST_OPEN_DRESS, flag);
    }

    public void setShowRecomFocus(boolean flag) {
        this.putBoolean2(IS_SHOW_RECOM_FOCUS, flag);
    }

    public void setShowMiniTipNew(boolean flag) {
        this.putBoolean2(KEY_SHOW_MINI_TIP_NEW, flag);
    }

}
