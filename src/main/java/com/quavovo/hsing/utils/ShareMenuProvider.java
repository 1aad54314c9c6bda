/*
 * Supplies the share targets for each ShareProvider menu by overriding its five list hooks, each
 * of which appends ShareItem entries to the list it is given. Each entry pairs a label read
 * through ResourceManager with a drawable and an integer id. addMessagingItems reuses
 * addDefaultItems and addSystemItems reuses addMoreItems, so each of those pairs yields the same
 * entries. The hooks only append and never clear, so calling one twice on the same list adds every
 * item twice.
 */
package com.quavovo.hsing.utils;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.ShareItem;

import java.util.ArrayList;

public class ShareMenuProvider extends ShareProvider {

    /**
     * Appends four entries with ids 1, 4, 6 and 2, in that order.
     */
    @Override
    protected void addSocialItems(ArrayList<ShareItem> itemList) {
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends,
                1));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.line), R.drawable.share_to_line,
                4));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.zalo), R.drawable.share_zalo, 6));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_friends), R.drawable.ic_wx,
                2));

    }

    /**
     * Yields the same eight entries as the default list, so editing addDefaultItems changes this
     * menu too.
     */
    @Override
    protected void addMessagingItems(ArrayList<ShareItem> itemList) {
        addDefaultItems(itemList);
    }

    /**
     * Eight entries with ids 6, 7, 1, 8, 0, 4, 2 and 5, in that order. This is the longest list
     * and the only one here holding every id from 0 to 8 except 3.
     */
    @Override
    protected void addDefaultItems(ArrayList<ShareItem> itemList) {
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.zalo), R.drawable.share_zalo,
                6));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.zalo_circle), R.drawable.share_zalo_circle,
                7));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends,
                1));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.messenger), R.drawable.share_messenger,
                8));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.hsing_friends), R.drawable.share_encore,
                0));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.line), R.drawable.share_to_line,
                4));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_friends), R.drawable.ic_wx,
                2));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.copy_link), R.drawable.share_copy_link,
                5));
    }

    /**
     * Five entries with ids 1, 4, 2, 6 and 8; unlike the default and more lists, it adds no entry
     * with id 5.
     */
    @Override
    protected void addCopyItems(ArrayList<ShareItem> itemList) {
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook), R.drawable.share_fb_friends,
                1));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.line), R.drawable.share_to_line,
                4));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.weixin_friends), R.drawable.ic_wx,
                2));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.zalo), R.drawable.share_zalo, 6));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.messenger), R.drawable.share_messenger,
                8));
    }

    /**
     * Seven entries with ids 0, 4, 1, 8, 6, 7 and 5: the default list without id 2, in a different
     * order.
     */
    @Override
    protected void addMoreItems(ArrayList<ShareItem> itemList) {
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.hsing_friends), R.drawable.share_encore,
                0));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.line), R.drawable.share_to_line,
                4));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.facebook),
                R.drawable.share_fb_friends, 1));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.messenger), R.drawable.share_messenger,
                8));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.zalo), R.drawable.share_zalo, 6));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.zalo_circle), R.drawable.share_zalo_circle,
                7));
        itemList.add(new ShareItem(ResourceManager.getInstance().getString(R.string.copy_link), R.drawable.share_copy_link,
                5));
    }

    /**
     * Yields the same seven entries as addMoreItems, so edits there change this list as well.
     */
    @Override
    protected void addSystemItems(ArrayList<ShareItem> itemList) {
        addMoreItems(itemList);
    }

}
