package com.quavovo.hsing.model;

import java.util.ArrayList;

/**
 * The row of followed anchors who are not live in the follow-live list.
 */
public class UserModule {
    private ArrayList<UserItem> userList;

    public UserModule(ArrayList<UserItem> userList) {
        this.userList = userList;
    }

    public ArrayList<UserItem> getUserList() {
        return userList;
    }
}
