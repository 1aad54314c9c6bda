package com.quavovo.hsing.utils;

/**
 * use this class to redirect judgement
 * which is used to separate flavors
 */
public class AppFlavor {

    /**
     * True only in the gosing flavor when preferences report a new fb user.
     */
    public static boolean isGosingLoggedIn() {
        return AppPreferences.getInstance().isNewFbUser() && ApiConfig.appName.equals("gosing");
    }

    public static boolean isGosingFlavor(){
        return ApiConfig.appName.equals("gosing");
    }

    /**
     * Same check as isGosingFlavor.
     */
    public static boolean isGosing(){
        return ApiConfig.appName.equals("gosing");
    }

    /**
     * True for every flavor except gosing and wekara.
     */
    public static boolean isNotGosingOrWekara() {
        return !ApiConfig.appName.equals("gosing") && !ApiConfig.appName.equals("wekara");
    }

    /**
     * Rooms can show or hide the owner's country only in the gosing flavor (see
     * KRoomInfoFragment).
     */
    public static boolean supportsCountry() {
        return isGosingFlavor();
    }

    /**
     * The avatar feature works when its API host is configured.
     */
    public static boolean isAvatarEnabled() {
        return ApiConfig.avatarApiUrl != null && ApiConfig.avatarApiUrl.length() > 0;
    }

}
