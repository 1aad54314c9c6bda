/*
 * Plain Serializable holder for a gift being sent: gift id, name, session data, delivery type,
 * global flag, price, image URL, and the resource index and URL. It has no logic beyond getters
 * and setters.
 */
package com.quavovo.hsing.model;

import java.io.Serializable;

public class GiftBean implements Serializable
{
    private int giftId;
    private String name;
    private String session;
    private String sessionId;
    /**
     * 1:射入玩家，2:投射至KITTY,3:playermessage
     */
    private int type;
    /**
     * A boolean here, whereas FriendsSongMenuGiftItem keeps global as an int where 1 means global;
     * code moving values between the two must map one to the other.
     */
    private boolean isGlobalGift;
    private int price;
    private String url;
    private int resource_idx;// 礼物索引
    private String resource_url; // swf 素材地址

    public int getGiftId()
    {
        return giftId;
    }

    public void setGiftId(int giftId)
    {
        this.giftId = giftId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getSession()
    {
        return session;
    }

    public void setSession(String session)
    {
        this.session = session;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public boolean isGlobalGift()
    {
        return isGlobalGift;
    }

    public void setGlobalGift(boolean isGlobalGift)
    {
        this.isGlobalGift = isGlobalGift;
    }

    public int getPrice()
    {
        return price;
    }

    public void setPrice(int price)
    {
        this.price = price;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

	public int getResource_idx() {
		return resource_idx;
	}

	public void setResource_idx(int resource_idx) {
		this.resource_idx = resource_idx;
	}

	public String getResource_url() {
		return resource_url;
	}

	public void setResource_url(String resource_url) {
		this.resource_url = resource_url;
	}

}
