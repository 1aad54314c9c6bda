/*
 * Describes one share target for a share menu, as a title, an icon resource id and a type code,
 * and maps a chosen type to the matching method of a callback that the caller supplies. The TYPE
 * constants, numbered from 0 to 11, are the codes share switches on, and each has exactly one
 * callback method. The caller implements IShareCallback with the actual sharing work and calls
 * share with the type taken from the picked item.
 */
package com.quavovo.hsing.model;

public class ShareItem {
    public static final int TYPE_HSING = 0;
    public static final int TYPE_FB = 1;
    public static final int TYPE_WX = 2;
    public static final int TYPE_WXCIRCLE = 3;
    public static final int TYPE_LINE = 4;
    public static final int TYPE_COPY_LINK = 5;
    public static final int TYPE_ZALO = 6;
    public static final int TYPE_ZALO_CIRCLE = 7;
    public static final int TYPE_MESSENGER = 8;
    public static final int TYPE_WHAT = 9;
    public static final int TYPE_TWITTER = 10;
    public static final int TYPE_INS = 11;

    public int mResId;
    public String mTitle;
    public int mType;
    public ShareItem(String title,int resId,int type) {
        mTitle = title;
        mResId = resId;
        mType = type;
    }
    
    /**
     * One method per share type; share calls exactly one of them per call.
     */
    public interface IShareCallback {
        void shareToFriends();
        void shareToFb();
        void shareToWX();
        void shareToWXCircle();
        void shareToLine();
        void copyLink();
        void shareToZaloFriend();
        void shareToZaloCircle();
        void shareToMessenger();
        void shareToWhat();
        void shareToTwitter();
        void shareToIns();
    }
    

    
    /**
     * For example, type 5 (TYPE_COPY_LINK) calls copyLink. A type outside the constants falls
     * through the switch and nothing is called; for a known type the callback must not be null.
     */
    public static void share(int type,IShareCallback shareCallback) {
        switch (type) {
            case TYPE_HSING:
                shareCallback.shareToFriends();
                break;
                
            case TYPE_FB:
                shareCallback.shareToFb();
                break;
                
            case TYPE_WX:
                shareCallback.shareToWX();
                break;
                
            case TYPE_WXCIRCLE:
                shareCallback.shareToWXCircle();
                break;
                
            case TYPE_LINE:
                shareCallback.shareToLine();
                break;
                
            case TYPE_COPY_LINK:
                shareCallback.copyLink();
                break;
                
            case TYPE_ZALO:
                shareCallback.shareToZaloFriend();
                break;
                
            case TYPE_ZALO_CIRCLE:
                shareCallback.shareToZaloCircle();
                break;
                
            case TYPE_MESSENGER:
                shareCallback.shareToMessenger();
                break;
            
            case TYPE_WHAT:
                shareCallback.shareToWhat();
                break;
                
            case TYPE_TWITTER:
                shareCallback.shareToTwitter();
                break;
                
            case TYPE_INS:
                shareCallback.shareToIns();
                break;
            
        }
    }
}
