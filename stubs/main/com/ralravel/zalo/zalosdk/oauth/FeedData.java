/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): a link post to share.
 */
package com.ralravel.zalo.zalosdk.oauth;

public class FeedData {

    private String msg;
    private String link;
    private String linkTitle;
    private String linkSource;
    private String[] linkThumb;

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public void setLinkSource(String linkSource) {
        this.linkSource = linkSource;
    }

    public void setLinkThumb(String[] linkThumb) {
        this.linkThumb = linkThumb;
    }
}
