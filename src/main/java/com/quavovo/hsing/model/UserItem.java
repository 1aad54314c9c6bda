package com.quavovo.hsing.model;

import java.io.Serializable;

/**
 * A row of a user list: the uid and, once known, the user's info.
 */
public class UserItem implements Serializable {
    public int mUid;
    public UserInfo mUserInfo;
}
