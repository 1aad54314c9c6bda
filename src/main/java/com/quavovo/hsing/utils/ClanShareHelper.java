/*
 * Builds the share title, text, link and thumbnail for one clan at construction, then sends them
 * to whichever channel the share dialog picks, acting as the dialog's callback. The link is
 * ApiConfig.shareFamilyUrl with #FID# replaced by the clan id. Title and text come from string
 * resources, the text formatted with the clan's family name. Channel methods forward to a single
 * ShareManager; the host activity must pass onActivityResult through and call release when done.
 */
package com.quavovo.hsing.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.SelectFocusFriendActivity;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.model.ShareItem;
import com.quavovo.hsing.ui.songfriends.ShareChannelDialog;

import java.util.Locale;

/**
 * 分享家族的分享工具类
 */
public class ClanShareHelper implements ShareItem.IShareCallback {
    private ShareChannelDialog shareDialog;
    private ShareManager shareSender;
    private Clan clan;
    private String shareTitle;
    private String shareContent;
    private String shareLink;
    /**
     * Set asynchronously by loadAvatar and used only by the WeChat shares. It is null until
     * loading starts, then the launcher icon, then the clan avatar once that loads.
     */
    private Bitmap avatarBitmap;

    public ClanShareHelper(Activity activity, Clan clan, ShareChannelDialog shareDialog) {
        this.shareDialog = shareDialog;
        // Registering in the constructor means the dialog calls back into this instance from the
        // first tap.
        this.shareDialog.setCallback(this);
        this.clan = clan;
        shareSender = new ShareManager(activity,null);
        shareTitle = ResourceManager.getInstance().getString(R.string.clan_share_web_title);
        shareContent = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.clan_share_web_content_s), clan.familyName);
        // replaceAll takes a regex, but "#FID#" has no special characters, so it matches
        // literally; fid 123 puts "123" in place of every #FID#.
        shareLink = ApiConfig.shareFamilyUrl.replaceAll("#FID#", String.valueOf(clan.fid));
        loadAvatar();
    }

    private void loadAvatar() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Memory caching off and disk caching on. RGB_565 uses 2 bytes per pixel instead of 4, and
        // the request targets 72x72.
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        ImageLoader.getInstance().loadImage(clan.avatar, new ImageSize(72, 72), builder.build(),
                new ImageLoadingListener() {
                    // The launcher icon is set as soon as loading starts, so a failed or cancelled
                    // load still leaves a thumbnail to share.
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Falls back to the launcher icon
                        avatarBitmap = BitmapFactory.decodeResource(
                                HSingApplication.getInstance().getResources(),
                                R.drawable.ic_launcher);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        // A null result keeps the launcher icon rather than clearing the
                        // thumbnail.
                        if (loadedImage != null) {
                            avatarBitmap = loadedImage;
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
    }

    @Override
    public void copyLink() {
        ClipboardManager clipboard = (ClipboardManager) HSingApplication.getInstance().getSystemService(HSingApplication.getInstance().CLIPBOARD_SERVICE);
        // Copies only the link, not the share text.
        clipboard.setText(shareLink);
        Toast.makeText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void shareToFb() {
        shareSender.shareLinkContent(shareTitle,
                shareContent,
                shareLink,
                clan.avatar, 1);
    }

    @Override
    public void shareToFriends() {
        Intent intent = new Intent(HSingApplication.getInstance(), SelectFocusFriendActivity.class);
        // Select type 7 plus the clan extra tell the friend picker what to send. It is started
        // from the application context through startActivitySafely.
        intent.putExtra("select_type", 7);
        intent.putExtra("extra_clan", clan);
        ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
    }

    @Override
    public void shareToLine() {
        // Line, Twitter and WhatsApp take one text: the content, a CRLF, then the link.
        String content = shareContent + "\r\n" + shareLink;
        shareSender.shareToLine(content);
    }

    @Override
    public void shareToMessenger() {
        shareSender.shareToMessenger(shareTitle,
                shareContent,
                shareLink,
                clan.avatar);
    }

    @Override
    public void shareToTwitter() {
        String content = shareContent + "\r\n" + shareLink;
        shareSender.shareToTwitter(content);
    }

    @Override
    public void shareToWX() {
        // The session call passes title then content; the timeline call below passes them in the
        // opposite order.
        shareSender.shareWebpageToSession(shareLink, shareTitle, shareContent, avatarBitmap);
    }

    @Override
    public void shareToWXCircle() {
        shareSender.shareWebpageToTimeline(shareLink, shareContent, shareTitle, avatarBitmap);
    }

    @Override
    public void shareToWhat() {
        String content = shareContent + "\r\n" + shareLink;
        shareSender.shareToWhatsApp(content);
    }

    @Override
    public void shareToZaloCircle() {
        // The last argument is 1 for the Zalo circle and 0 for a Zalo friend.
        shareSender.shareToZalo(shareTitle,
                shareContent,
                shareLink,
                clan.avatar, 1);
    }

    @Override
    public void shareToZaloFriend() {
        shareSender.shareToZalo(shareTitle,
                shareContent,
                shareLink,
                clan.avatar, 0);
    }

    @Override
    public void shareToIns() {

    }

    public void release() {
        shareSender.release();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        shareSender.onActivityResult(requestCode, resultCode, data);
    }
}
