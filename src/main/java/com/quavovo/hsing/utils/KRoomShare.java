/*
 * Builds invitations to the current karaoke room and sends them to the share channel the user
 * picks in a ShareChannelDialog, which calls back into this object. The create factory reads the
 * room from KRoomHandler and returns a RadioShareController for radio rooms. Construction
 * registers the callback, starts an asynchronous thumbnail load and computes a first URL and text.
 * Every channel method except shareToIns first calls initShareState, which rebuilds shareUrl from
 * the template and picks the text from mic, PK and gift-panel state read through JNI. The method
 * then adds a channel tag and uid query and hands off to ShareManager.
 */
package com.quavovo.hsing.utils;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.ShareItem;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.ui.songfriends.ShareChannelDialog;
import com.quavovo.hsing.views.ToastUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Locale;

public class KRoomShare implements ShareItem.IShareCallback {

    /**
     * Stays null until the image loader reports that loading has started. It then holds the
     * launcher icon until a decoded room picture replaces it; only the WeChat shares read it.
     */
    private Bitmap thumbnail;
    protected ShareChannelDialog view;
    protected KRoom room;
    protected String shareText;
    protected String shareUrl;
    protected ShareManager shareHelper;

    protected String anchorName = "";
    protected boolean isLiveShow = false;
    protected boolean isMyMic = false;
    protected boolean isPk = false;
    /**
     * Recomputed on every buildShareUrl call, so initShareState always sees the owner flag for the
     * current uid.
     */
    private boolean isOwner;

    public static KRoomShare create(Activity ctx, ShareChannelDialog shareView) {
        KRoom room = KRoomHandler.getInstance().getRoom();
        if (room.isRadio()) {
            return new RadioShareController(ctx, room, shareView);
        }
        return new KRoomShare(ctx, room, shareView);
    }

    /**
     * room must be assigned before buildShareText and buildShareUrl run, because both read it.
     */
    public KRoomShare(Activity ctx, KRoom room, ShareChannelDialog shareView) {
        view = shareView;
        view.setCallback(this);
        this.room = room;
        shareHelper = new ShareManager(ctx, new ShareMessage(0, room.getRid()));
        buildShareText();
        buildShareUrl();
    }

    /**
     * Builds no text: it only loads the room picture as a 72x72 target into thumbnail, caching on
     * disk but not in memory, using RGB_565 (2 bytes per pixel).
     */
    private void buildShareText() {
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.cacheInMemory(false);
        b.cacheOnDisk(true);
        b.bitmapConfig(Bitmap.Config.RGB_565);
        DisplayImageOptions options = b.build();
        ImageLoader.getInstance().loadImage(room.getPic_url(), new ImageSize(72, 72),
                options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingStarted(String s, View view) {
                        // Sets a placeholder as loading starts, so a failed or cancelled load
                        // leaves the launcher icon rather than null.
                        thumbnail = BitmapFactory.decodeResource(HSingApplication.getInstance()
                                .getResources(), R.drawable.ic_launcher);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // A null result keeps whatever placeholder is already stored.
                        if (bitmap != null) {
                            thumbnail = bitmap;
                        }
                    }
                });
    }

    private String buildUidParam() {
        return "&uid=" + HSingApplication.getInstance().getUid();
    }


    protected void buildShareUrl() {
        // replaceAll takes a regex, but #RID# and #UID# contain no special characters and the
        // replacements are plain digits, so they are replaced literally; for room id 1024, every
        // #RID# becomes 1024.
        shareUrl = ApiConfig.shareKtvUrl.replaceAll("#RID#", String.valueOf(room.getRid()));
        shareUrl = shareUrl.replaceAll("#UID#", String.valueOf(HSingApplication.getInstance().getUid()));
        // Owners get the invite_ktv_content_own text and guests get invite_ktv_content, both
        // formatted with room name then room id.
        isOwner = room.getOwner() == HSingApplication.getInstance().getUid();
        if (isOwner) {
            shareText = String.format(Locale.US, ResourceManager.getInstance()
                            .getString(R.string.invite_ktv_content_own),
                    room.getRname(), room.getRid());
        } else {
            shareText = String.format(Locale.US, ResourceManager.getInstance()
                            .getString(R.string.invite_ktv_content), room.getRname(),
                    room.getRid());

        }
    }

    public void showDialog() {
        shareHelper.release();
    }

    @Override
    public void copyLink() {
        initShareState();
        // shareUrl was just rebuilt by initShareState, so tags from earlier shares never pile up;
        // the result is the template plus &channel=ch_copy_link&uid=<uid>.
        shareUrl += "&channel=ch_copy_link"+buildUidParam();
        ClipboardManager clip = (ClipboardManager) HSingApplication.getInstance().
                getSystemService(HSingApplication.getInstance().CLIPBOARD_SERVICE);
        clip.setText(shareUrl);
        ToastUtils.makeText(HSingApplication.getInstance(), R.string.copied, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void shareToFb() {
        initShareState();
        shareUrl += "&channel=ch_facebook"+buildUidParam();
        shareHelper.shareLinkContent(shareText, room.getRname(), shareUrl, room.getPic_url(),
                1);
    }

    @Override
    public void shareToWX() {
        initShareState();
        shareUrl += "&channel=ch_wechat" + buildUidParam();
        shareHelper.shareWebpageToSession(shareUrl, room.getRname(), shareText, thumbnail);
    }

    @Override
    public void shareToMessenger() {
        initShareState();
        sendToMessenger(isLiveShow);
    }

    @Override
    public void shareToWXCircle() {
        initShareState();
        shareUrl += "&channel=ch_wx_circle"+buildUidParam();
        // Passes shareText before the room name, the reverse of the argument order used for the
        // WeChat session call above.
        shareHelper.shareWebpageToTimeline(shareUrl, shareText, room.getRname(), thumbnail);
    }

    @Override
    public void shareToFriends() {
        initShareState();
        sendToFriends(isLiveShow, isMyMic, anchorName, isPk);
    }

    @Override
    public void shareToZaloCircle() {
        initShareState();
        sendZaloCircle(isLiveShow);
    }

    @Override
    public void shareToZaloFriend() {
        initShareState();
        sendZaloFriend(isLiveShow);
    }

    @Override
    public void shareToTwitter() {
        initShareState();
        // Combines text and link in a local string separated by CRLF, leaving the shareUrl field
        // without a channel tag.
        String tempShareUrl = shareText + "\r\n" + shareUrl + "&channel=ch_twitter" + buildUidParam();
         shareHelper.shareToTwitter(tempShareUrl);

    }

    /**
     * Does nothing, and unlike the other channels does not refresh share state.
     */
    @Override
    public void shareToIns() {

    }

    @Override
    public void shareToWhat() {
        initShareState();
        String tempShareUrl = shareText + "\r\n" + shareUrl + "&channel=ch_whatapp" + buildUidParam();
        shareHelper.shareToWhatsApp(tempShareUrl);
    }

    @Override
    public void shareToLine() {
        initShareState();
        String tempShareUrl = shareText + "\r\n" + shareUrl+"&channel=ch_line"+buildUidParam();
         shareHelper.shareToLine(tempShareUrl);
    }

    /**
     * type is 1 for a live show and 0 otherwise; the last shareToZalo argument is 0 here and 1 in
     * sendZaloCircle.
     */
    private void sendZaloFriend(boolean isLiveShow) {
        if (isLiveShow) {
            shareUrl += "&type=1&from=zalo_msg&channel=ch_zalo"+buildUidParam();
        } else {
            shareUrl += "&type=0&from=zalo_msg&channel=ch_zalo"+buildUidParam();
        }
        shareHelper.shareToZalo(shareText, room.getRname(), shareUrl,
                room.getPic_url(), 0);
    }

    /**
     * Must run before each share because it resets shareUrl through buildShareUrl and reads live
     * room state. Text priority: an open gift panel wins, then live show (own mic, or with anchor
     * name), then PK, then owner invite, then guest invite.
     */
    protected void initShareState() {
        //分享页面出现的时候 是否有麦 是否在唱歌 如果有人唱歌页面文案有所区别
        buildShareUrl();
        KMicItem firstMic = KMicJNI.fetchFirstMicItem();
        // Reset before reading, so values from a previous share don't remain when no one holds the
        // first mic.
        anchorName = "";
        isLiveShow = false;
        isMyMic = false;
        // PK mode is on only when the room properties report exactly 1.
        isPk = KRoomJNI.fetchKRoomInfo().getPropers().getPk() == 1;
        if (firstMic != null) {
            isLiveShow = firstMic.isLiveShow();
            isMyMic = firstMic.isMyMic();
            // anchorName stays empty when no user info is found for the mic holder's uid.
            KRoomUserInfo info = KRoomJNI.fetchKRoomUserInfo(firstMic.getUid());
            if (info != null) {
                anchorName = info.getName();
            }
        }

        if (isLiveShow) {
            // When the sharer holds the first mic, the text omits the anchor name and formats only
            // the room id.
            if (isMyMic){
                shareText = String.format(Locale.US, ResourceManager.getInstance().
                                getString(R.string.share_ktv_living_anchor_out)
                        , room.getRid());
            }else {
                shareText = String.format(Locale.US, ResourceManager.getInstance().
                                getString(R.string.share_ktv_living_out)
                        , anchorName
                        , room.getRid());
            }

        } else {
            if (isPk) {
                // Joins two formatted strings: the app name inserted into include_app_name,
                // followed by the PK content formatted with room name and room id.
                shareText = String.format(Locale.US,
                        ResourceManager.getInstance().getString(R.string.include_app_name),
                        ResourceManager.getInstance().getString(R.string.app_name))+ String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_ktv_pk_content),
                        room.getRname(),room.getRid());
            } else if(isOwner){
                shareText = String.format(Locale.US, ResourceManager.getInstance()
                                .getString(R.string.invite_ktv_content_own),
                        room.getRname(), room.getRid());
            }else{
                shareText = String.format(Locale.US, ResourceManager.getInstance()
                                .getString(R.string.invite_ktv_content),
                        room.getRname(),
                        room.getRid());
            }
        }
        // Checked last so that, when the gift panel is showing, its text overrides every branch
        // above.
        Dialog giftPanel = KRoomDialogManager.getInstance().getGiftPanel();
        if(giftPanel!=null && giftPanel.isShowing()){
         shareText = String.format(Locale.US,
                            ResourceManager.getInstance().getString(R.string.share_ktv_living_end_out),
                            room.getRid());
        }
    }

    private void sendZaloCircle(boolean isLiveShow) {
        if (isLiveShow) {
            // Same scheme as sendZaloFriend, but tagged zalo_cycle and ch_zalo_circle.
            shareUrl += "&type=1&from=zalo_cycle&channel=ch_zalo_circle"+buildUidParam();
        } else {
            shareUrl += "&type=0&from=zalo_cycle&channel=ch_zalo_circle"+buildUidParam();
        }
        shareHelper.shareToZalo(shareText, room.getRname(), shareUrl,
                room.getPic_url(), 1);
    }

    /**
     * Uses neither shareUrl nor shareText; it passes the room and the state fields captured by
     * initShareState.
     */
    private void sendToFriends(final boolean isLive, final boolean isMyMic, final String anchorName, boolean isPk) {
        shareHelper.shareKtvRoom(room, isLive, isMyMic, anchorName, isPk);
    }


    private void sendToMessenger(boolean isLive) {
        shareUrl += "&channel=ch_fb_messager"+buildUidParam();
        // Outside special channels the room name and current shareText are sent. Special channels
        // instead get a title formatted with the room id, chosen by whether a live show is on,
        // plus a fixed description.
        if (!ApiConfig.isSpecialChannel()) {
            shareHelper.shareToMessenger(room.getRname(), shareText, shareUrl, room.getPic_url());
        } else {

            if (!isLive) {
                shareHelper.shareToMessenger(String.format(Locale.US, ResourceManager.getInstance()
                                .getString(R.string.invite_kroom_to_messenger_d), room.getRid()),
                        ResourceManager.getInstance().getString(R.string.invite_kroom_to_messenger_desc),
                        shareUrl, room.getPic_url());
            } else {
                shareHelper.shareToMessenger(String.format(Locale.US, ResourceManager.getInstance()
                                .getString(R.string.invite_kroom_live_to_messenger_d), room.getRid()),
                        ResourceManager.getInstance().getString(R.string.invite_kroom_to_messenger_desc),
                        shareUrl, room.getPic_url());
            }
        }

    }

    /**
     * Forwards activity results unchanged to the ShareManager created in the constructor.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        shareHelper.onActivityResult(requestCode,resultCode,data);
    }

}
