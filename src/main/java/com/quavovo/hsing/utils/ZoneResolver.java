/*
 * Returns the zone string of the user held by UserInfoManager, or a fixed default string when
 * there is no current user.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.model.UserInfo;

public class ZoneResolver {
    
    /**
     * 获取当前用户的zone字段
     * @return 用户的zone字段，若无则返回默认值"台北市"
     */
    public static String getZone() {
        // 通过SessionManager获取当前用户信息
        UserInfoManager sessionManager = UserInfoManager.getInstance();
        UserInfo currentUser = sessionManager.getCurrentUser();
        
        // A present user's zone is returned as is, even when it is null.
        if (currentUser != null) {
            return currentUser.zone;
        }
        
        // 默认值
        return "台北市";
    }
}
