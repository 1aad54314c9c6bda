/*
 * Supplies the share targets for each list that ShareProvider requests, by overriding its item
 * hooks. Each ShareItem pairs a label, an icon and a number that stays the same for a channel
 * across every list, for example 1 for Facebook and 8 for Messenger. Several hooks are built from
 * others, so changing addDefaultItems also changes the messaging, more and system lists.
 */
package com.quavovo.hsing.utils;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.ShareItem;

import java.util.ArrayList;

public class ShareOptions extends ShareProvider {

    @Override
    protected void addSocialItems(ArrayList<ShareItem> items) {
        // The same four social channels as the default list, but in reverse order.
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.messenger), R.drawable.share_messenger, 8));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.twitter), R.drawable.share_twitter, 10));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.whatsapp), R.drawable.share_whats, 9));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends, 1));
    }

    @Override
    protected void addMessagingItems(ArrayList<ShareItem> items) {
        addDefaultItems(items);
        // Index 5 counts from the start of the whole list. With an empty list on entry, the six
        // default items fill positions 0 to 5, so Instagram goes in before copy link, which moves
        // to 6.
        items.add(5, new ShareItem(ResourceManager.getInstance().getString(R.string.instagram), R.drawable.share_ins, 11));
    }

    @Override
    protected void addDefaultItems(ArrayList<ShareItem> items) {
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends, 1));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.whatsapp), R.drawable.share_whats, 9));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.twitter), R.drawable.share_twitter,  10));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.messenger), R.drawable.share_messenger, 8));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.hsing_friends), R.drawable.share_encore, 0));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.copy_link), R.drawable.share_copy_link, 5));
    }

    /**
     * The four social channels in reverse order plus app friends; unlike the default list, it has
     * no copy-link entry.
     */
    @Override
    protected void addCopyItems(ArrayList<ShareItem> items) {
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.messenger), R.drawable.share_messenger, 8));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.twitter), R.drawable.share_twitter, 10));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.whatsapp), R.drawable.share_whats, 9));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends, 1));

        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.hsing_friends), R.drawable.share_encore, 0));
    }

    @Override
    protected void addMoreItems(ArrayList<ShareItem> items) {
        addDefaultItems(items);
    }

    @Override
    protected void addSystemItems(ArrayList<ShareItem> items) {
        // The system list is the messaging list, which gives seven items when it starts from an
        // empty list.
        addMessagingItems(items);
    }
}
