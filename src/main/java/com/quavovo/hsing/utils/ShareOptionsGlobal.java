package com.quavovo.hsing.utils;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.ShareItem;

import java.util.ArrayList;

public class ShareOptionsGlobal extends ShareProvider {
    @Override
    protected void addSocialItems(ArrayList<ShareItem> items){
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends, 1));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.line), R.drawable.share_to_line, 4));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.whatsapp), R.drawable.share_whats, 9));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_friends), R.drawable.ic_wx, 2));
    }

    @Override
    protected void addMessagingItems(ArrayList<ShareItem> items){
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.instagram), R.drawable.share_ins, 11));
        addDefaultItems(items);
    }

    @Override
    protected void addDefaultItems(ArrayList<ShareItem> items){
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends, 1));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.whatsapp), R.drawable.share_whats, 9));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.hsing_friends), R.drawable.share_encore, 0));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.line), R.drawable.share_to_line, 4));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.messenger), R.drawable.share_messenger, 8));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_friends), R.drawable.ic_wx, 2));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.copy_link), R.drawable.share_copy_link, 5));
    }

    @Override
    protected void addCopyItems(ArrayList<ShareItem> items){
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends, 1));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.line), R.drawable.share_to_line, 4));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_friends), R.drawable.ic_wx, 2));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.messenger), R.drawable.share_messenger, 8));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.whatsapp), R.drawable.share_whats, 9));
    }

    @Override
    protected void addMoreItems(ArrayList<ShareItem> items){
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.hsing_friends), R.drawable.share_encore, 0));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends, 1));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.line), R.drawable.share_to_line, 4));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.whatsapp), R.drawable.share_whats, 9));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.messenger), R.drawable.share_messenger, 8));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_friends), R.drawable.ic_wx, 2));
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.copy_link), R.drawable.share_copy_link, 5));
    }

    @Override
    protected void addSystemItems(ArrayList<ShareItem> items) {
        // Instagram followed by the seven items of addMoreItems, eight in all.
        items.add(new ShareItem(ResourceManager.getInstance().getString(R.string.instagram), R.drawable.share_ins, 11));
        addMoreItems(items);
    }
}
