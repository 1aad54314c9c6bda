/*
 * Loads one of three id lists from FriendManager, chosen by type: getFocus for 1, getFans for 2
 * and getFriends for 3. It posts user data for that list as up to two events whose codes also
 * depend on type. run checks connectivity and then works out from page which ids to fetch. On page
 * 0 or a full load it posts FocusUser flags built from the whole id list, and it then posts the
 * UserInfo entries for the selected ids. A page past the end of the list ends run without posting
 * anything.
 */
package com.quavovo.hsing.request;

import android.util.SparseArray;

import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.FocusUser;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;

import java.util.ArrayList;
import java.util.List;

public class FocusUserLoadTask implements Runnable {

    private int type;
    private EventBus.EventMessage focusResult, userInfoResult;
    private List<Integer> userIds = null;
    private int page;

    public FocusUserLoadTask(int page, int type) {
        this.page = page;
        this.type = type;
        switch (this.type) {
            case 1:
                focusResult = new EventBus.EventMessage(301);
                userInfoResult = new EventBus.EventMessage(302);
                userIds = FriendManager.getInstance().getFocus();
                break;
            case 2:
                focusResult = new EventBus.EventMessage(303);
                userInfoResult = new EventBus.EventMessage(304);
                userIds = FriendManager.getInstance().getFans();
                break;
            case 3:
                focusResult = new EventBus.EventMessage(307);
                userInfoResult = new EventBus.EventMessage(308);
                userIds = FriendManager.getInstance().getFriends();
                break;
        }
    }

    @Override
    public void run() {
        if (!NetworkMonitor.isNetworkConnected()) {
            focusResult.success = false;
            focusResult.netInvalid = true;
            EventBus.getInstance().post(focusResult);
            return;
        }

        List<Integer> list; // 存放用户ID列表
        // A page other than -100 selects a prefix, not a slice. With 45 ids, page 1 gives start 20
        // and stop 40, so ids 0 to 39 are fetched. Page 2 gives stop 60, beyond 45, so all 45 are
        // fetched. Page 3 gives start 60, beyond 45, so run returns.
        if (page == -100) {
            // 加载全部
            list = userIds;
        } else {
            // 否则,就根据加载的页数加载
            int start = page * 20;
            int stop = (page + 1) * 20;
            if (start > userIds.size()) {
                return;
            }
            if (stop > userIds.size()) {
                list = userIds;
            } else {
                list = userIds.subList(0, stop);
            }
        }

        int fullUserListSize = userIds.size();
        // Tested after paging, so an empty id list on page 0 still reaches this branch and reports
        // empty.
        if (fullUserListSize == 0) {
            focusResult.success = false;
            focusResult.empty = true;
            EventBus.getInstance().post(focusResult);
            return;
        }

        if (page == 0 || page == -100) {
            List<FocusUser> focusUsers = new ArrayList<>();

            // The loop walks the full id list, not the paged one, so on page 0 the FocusUser list
            // already covers every id.
            for (int i = 0; i < fullUserListSize; i++) {
                int currentUid = userIds.get(i);
                FocusUser focusUser = new FocusUser();
                focusUser.mUid = currentUid;
                // On a full load (-100) no flags are set and each FocusUser keeps only its uid. On
                // page 0, friends are marked as mutually followed, and for type 1 every entry is
                // marked as followed.
                if (this.page != -100) {
                    if (FriendManager.getInstance().isFriend(focusUser.mUid)) {
                        focusUser.isFocus = true;
                        focusUser.isEachFocus = true;
                    }
                    if (type == 1) {
                        focusUser.isFocus = true;// 关注列表中的用户必定是被我关注的
                    }

                }
                focusUsers.add(focusUser);
            }
            focusResult.data = focusUsers;
            focusResult.success = true;
            EventBus.getInstance().post(focusResult);
        }

        SparseArray<UserInfo> userInfos = UserInfoManager.getInstance().getUserInfos(list);
        userInfoResult.success = true;
        userInfoResult.data = userInfos;
        // extra echoes the page so listeners can tell a full load (-100) from a page.
        userInfoResult.extra = page;
        EventBus.getInstance().post(userInfoResult);
    }
}
