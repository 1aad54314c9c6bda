/*
 * Shares the current game room to the channel picked in the share dialog, acting as the dialog's
 * callback. The constructor fetches room info once from GRoomJNI and builds a ShareManager with a
 * ShareMessage of type 2 and the room id. It then starts the thumbnail load and fills in the share
 * text. The link is ApiConfig.shareGameUrl with #RID# and #UID# replaced by the room id and the
 * current user id. Because the constructor calls initShareContent, a subclass override runs before
 * the subclass's own field initializers.
 */
package com.quavovo.hsing.utils;

import JNI.pack.GRoomJNI;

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
import com.quavovo.hsing.model.GRoomInfo;
import com.quavovo.hsing.model.ShareItem;
import com.quavovo.hsing.ui.songfriends.ShareChannelDialog;
import com.quavovo.hsing.views.ToastUtils;

import java.util.Locale;

public class GRoomShareHelper implements ShareItem.IShareCallback{
    /**
     * Protected fields and the protected initShareContent let a subclass change the share text and
     * link.
     */
    protected ShareManager shareSender;
    protected String shareLink;
    protected String shareContent;
    protected ShareChannelDialog shareDialog;
    /**
     * Set asynchronously; null until loading starts, then the launcher icon, then the room
     * picture. Used only by the WeChat shares.
     */
    private Bitmap avatarBitmap;
    protected GRoomInfo roomInfo;
    /**
     * The room id as text, used as the title or description on most channels.
     */
    private String roomIdText;

    public GRoomShareHelper(Activity activity, ShareChannelDialog shareDialog) {
        this.shareDialog = shareDialog;
        this.shareDialog.setCallback(this);
        // Fetched once, so later changes to the room are not reflected in shares from this helper.
        roomInfo = GRoomJNI.fetchGRoomInfo();
        shareSender = new ShareManager(activity,new ShareMessage(2,roomInfo.getRoomId()));
        // Both calls need roomInfo, which is why it is assigned first.
        loadAvatar();
        initShareContent();
    }

    public static GRoomShareHelper create(Activity activity,ShareChannelDialog shareDialog) {
        return new GRoomShareHelper(activity,shareDialog);
    }

    private void loadAvatar() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        ImageLoader.getInstance().loadImage(roomInfo.getPic_url(), new ImageSize(72, 72), builder.build(),
                new ImageLoadingListener() {
                    // The launcher icon set at start remains if the load fails or is cancelled.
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
                        if (loadedImage != null) {
                            avatarBitmap = loadedImage;
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
    }

    public void release() {
        shareSender.release();
    }

    protected void initShareContent() {
        shareLink = ApiConfig.shareGameUrl.replaceAll("#RID#", String.valueOf(roomInfo.getRoomId()));
        // With room 5 and uid 9, every #RID# becomes "5" and every #UID# becomes "9"; the patterns
        // have no regex metacharacters.
        shareLink=shareLink.replaceAll("#UID#", String.valueOf(HSingApplication.getInstance().getUid()));
        roomIdText = String.valueOf(roomInfo.getRoomId());
        // The app-name line and the invite line are joined with no separator between them.
        shareContent = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.include_app_name), ResourceManager.getInstance().getString(R.string.app_name)) +
                String.format(Locale.US, ResourceManager.getInstance().getString(R.string.invite_game_content), roomInfo.getRoomId());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        shareSender.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void copyLink() {
        ClipboardManager clipboard = (ClipboardManager) HSingApplication.getInstance().getSystemService(HSingApplication.getInstance().CLIPBOARD_SERVICE);
        clipboard.setText(shareLink);
        ToastUtils.makeText(HSingApplication.getInstance(), R.string.copied, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void shareToFb() {
        // Here shareContent fills the title slot and the room id the description slot.
        shareSender.shareLinkContent(shareContent,
                roomIdText,
                shareLink,
                roomInfo.getPic_url(), 1);
    }

    @Override
    public void shareToFriends() {
        // Friends get the room object itself through ShareManager rather than the link.
        shareSender.shareGameRoom(roomInfo);
    }

    @Override
    public void shareToLine() {
        String content = shareContent + "\r\n" + shareLink;
        shareSender.shareToLine(content);
    }

    @Override
    public void shareToMessenger() {
        shareSender.shareToMessenger(roomIdText,
                shareContent,
                shareLink,
                roomInfo.getPic_url());
    }

    @Override
    public void shareToTwitter() {
        String content = shareContent + "\r\n" + shareLink;
        shareSender.shareToTwitter(content);
    }

    @Override
    public void shareToWX() {
        // Session passes the room id as title and the content as description; the timeline call
        // below swaps the two.
        shareSender.shareWebpageToSession(shareLink, roomIdText, shareContent, avatarBitmap);
    }


    @Override
    public void shareToWXCircle() {
        shareSender.shareWebpageToTimeline(shareLink, shareContent, roomIdText, avatarBitmap);
    }

    @Override
    public void shareToWhat() {
        String content = shareContent + "\r\n" + shareLink;
        shareSender.shareToWhatsApp(content);
    }

    @Override
    public void shareToZaloCircle() {
        shareSender.shareToZalo(shareContent,
                roomIdText,
                shareLink+"&type=0&from=zalo_cycle",
                roomInfo.getPic_url(), 1);
    }

    @Override
    public void shareToZaloFriend() {
        shareSender.shareToZalo(shareContent,
                roomIdText,
                shareLink+"&type=0&from=zalo_msg",
                roomInfo.getPic_url(), 0);
    }

    @Override
    public void shareToIns() {

    }

}
