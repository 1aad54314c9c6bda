package com.quavovo.hsing.model;

/**
 * A gift being sent in a K room: the gift (id, name, picture url, animation resource, price), how
 * many, to whom, and the ticket of a free-ticket gift.
 */
public class KTVGiftInfo {
    public int id;
    public String name;
    public String url;
    public int resource_idx;
    public String resource_url;
    public int price;
    public int num;
    public KRoomUserInfo to;
    public boolean isFreeTicket;
    public int ticket;
}
