/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): a piece of music to share, as its
 * page and its audio stream.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMusicObject implements WXMediaMessage.IMediaObject {

    public String musicUrl;
    public String musicDataUrl;
}
