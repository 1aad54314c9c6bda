package com.quavovo.hsing.model;

/**
 * A user who liked a work.
 */
public class FriendsSongGoodItem extends UserItem {
}
