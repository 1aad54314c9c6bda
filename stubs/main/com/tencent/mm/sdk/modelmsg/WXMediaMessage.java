/*
 * Stand-in for the WeChat SDK (old com.tencent.mm.sdk package): a message to share, with its
 * content object.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    /** The content of a message: a web page, a piece of music, ... */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
