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
        return AppPreferences.getInstance().isNewFbUser() && ServerConfig.appName.equals("gosing");
    }

    public static boolean isGosingFlavor(){
        return ServerConfig.appName.equals("gosing");
    }

    /**
     * Same check as isGosingFlavor.
     */
    public static boolean isGosing(){
        return ServerConfig.appName.equals("gosing");
    }

    /**
     * True for every flavor except gosing and wekara.
     */
    public static boolean isNotGosingOrWekara() {
        return !ServerConfig.appName.equals("gosing") && !ServerConfig.appName.equals("wekara");
    }

}
