/*
 * Supplies the share targets for each list that ShareProvider asks for, using WeChat moments (id
 * 3) and leaving out the WhatsApp and Instagram targets of the global set. Each hook appends fresh
 * ShareItem objects, with labels read through ResourceManager when called, to the caller's list
 * without clearing it. The ids match those used for the same targets in the other share set. The
 * messaging and system lists are built by delegating to the default and more lists.
 */
package com.quavovo.hsing.utils;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.ShareItem;

import java.util.ArrayList;

public class ShareOptionsWeChat extends ShareProvider {
    @Override
    protected void addSocialItems(ArrayList<ShareItem> items){
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends, 1));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.line), R.drawable.share_to_line, 4));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_circle), R.drawable.ic_wx_circle, 3));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_friends), R.drawable.ic_wx, 2));
    }

    @Override
    protected void addMessagingItems(ArrayList<ShareItem> items){
        // Identical to the default list, since nothing is added first. An override of
        // addDefaultItems would change it too.
        addDefaultItems(items);
    }

    @Override
    protected void addDefaultItems(ArrayList<ShareItem> items){
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.hsing_friends), R.drawable.share_encore, 0));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.line), R.drawable.share_to_line, 4));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends, 1));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.messenger), R.drawable.share_messenger, 8));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_friends), R.drawable.ic_wx, 2));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_circle), R.drawable.ic_wx_circle, 3));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.copy_link), R.drawable.share_copy_link, 5));
    }

    @Override
    protected void addCopyItems(ArrayList<ShareItem> items){
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends, 1));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.line), R.drawable.share_to_line, 4));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_friends), R.drawable.ic_wx, 2));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_circle), R.drawable.ic_wx_circle, 3));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.messenger), R.drawable.share_messenger, 8));
    }

    @Override
    protected void addMoreItems(ArrayList<ShareItem> items){
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.hsing_friends), R.drawable.share_encore, 0));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.line), R.drawable.share_to_line, 4));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends, 1));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.messenger), R.drawable.share_messenger, 8));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_friends), R.drawable.ic_wx, 2));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_circle), R.drawable.ic_wx_circle, 3));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.copy_link), R.drawable.share_copy_link, 5));
    }

    @Override
    protected void addSystemItems(ArrayList<ShareItem> items) {
        // Gives the system list exactly the seven items of the more list.
        addMoreItems(items);
    }
}
