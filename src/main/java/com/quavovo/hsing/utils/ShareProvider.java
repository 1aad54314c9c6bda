/*
 * Picks which share-menu provider to use from ApiConfig.appName and builds the share list for a
 * requested menu kind. create returns a concrete subclass, and getShareItems creates a new list
 * each time and hands it to the one abstract add method chosen by the way code.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.ShareItem;

import java.util.ArrayList;

/**不同应用版本看到的分享项不同，这是用来获取分享项的工厂类。
 */
public abstract class ShareProvider {

    public static ShareProvider create() {
        // Names are matched exactly; any unlisted name, including an empty one, falls to
        // ShareOptionsWeChat.
        switch (ApiConfig.appName) {
        case "singnow":
            return new ShareMenuProvider();
        case "wekara":
            return new ShareOptionsGlobal();
        case "gosing":
            return new ShareOptions();
        default:
            return new ShareOptionsWeChat();
        }
    }
    
    /**
     * final so every provider shares this dispatch; subclasses only fill the list they are given.
     */
    public final ArrayList<ShareItem> getShareItems(int way) {
        HSingApplication.getInstance();
        ArrayList<ShareItem> items = new ArrayList<ShareItem>();
        // Codes 2 to 6 select a specific group; every other value, such as 0, 1 or 7, gets the
        // copy items.
        switch (way) {
        case 2:
            addDefaultItems(items);
            break;
        case 3:
            addMoreItems(items);
            break;
        case 4:
            addMessagingItems(items);
            break;
        case 5:
            addSocialItems(items);
            break;
        case 6:
            addSystemItems(items);
            break;
        default:
            addCopyItems(items);
            break;
        }
        return items;
    }
    
    protected abstract void addDefaultItems(ArrayList<ShareItem> items);
    
    protected abstract void addSocialItems(ArrayList<ShareItem> items);
    
    protected abstract void addCopyItems(ArrayList<ShareItem> items);
    
    protected abstract void addMoreItems(ArrayList<ShareItem> items);
    
    protected abstract void addMessagingItems(ArrayList<ShareItem> items);
    
    protected abstract void addSystemItems(ArrayList<ShareItem> items);
}
