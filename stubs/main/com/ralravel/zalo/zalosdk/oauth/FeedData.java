/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): a link post to share.
 * Nothing is shared from this build (see OpenAPIService), so the post is not kept.
 */
package com.ralravel.zalo.zalosdk.oauth;

public class FeedData {

    public void setMsg(String msg) {
    }

    public void setLink(String link) {
    }

    public void setLinkTitle(String linkTitle) {
    }

    public void setLinkSource(String linkSource) {
    }

    public void setLinkThumb(String[] linkThumb) {
    }
}
