/*
 * Share controller for a radio room, built on KRoomShare. It fills the inherited shareUrl,
 * shareText, isLiveShow, isMyMic and anchorName fields, lets the base class perform each channel's
 * share, and then logs a "radio_update_share" analytics event labeled with that channel.
 * initShareState rebuilds the link and then the text, and the text depends on whether KRoomHandler
 * reports owner info at that moment.
 */
package com.quavovo.hsing.utils;

import android.app.Activity;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.ui.songfriends.ShareChannelDialog;

import java.util.Locale;

public class RadioShareController extends KRoomShare {
    private KRoomUserInfo currentUser;

    public RadioShareController(Activity context, KRoom room, ShareChannelDialog parentView) {
        super(context, room, parentView);
        // The helper is built once per controller from the room id given here.
        shareHelper = new ShareManager(context, new ShareMessage(1, room.getRid()),
                new EventBus.EventMessage(6907));
    }

    private void buildShareText() {
        // When owner info is present, the text uses the in-live template with that user's name;
        // otherwise it uses the plain radio template with the room's owner nick. Both follow an
        // app-name prefix, and Locale.US fixes the formatting of any numeric placeholders whatever
        // the device locale.
        currentUser = KRoomHandler.getInstance().getOwnerInfo();
        if (currentUser != null) {
            shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.include_app_name), ResourceManager.getInstance().getString(R.string.app_name))
                    + String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_kroom_radio_in_live), currentUser.getName(), room.getRid());
        } else {
            shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.include_app_name), ResourceManager.getInstance().getString(R.string.app_name))
                    + String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_kroom_radio), room.getOwner_nick(), room.getRid());
        }
    }

    @Override
    protected void initShareState() {
        // Each share starts from the bare link, so channels added by an earlier share don't pile up.
        buildShareUrl();
        // Must run before the lines below: it sets currentUser, which isMyMic and anchorName read.
        buildShareText();
        isLiveShow = false;
        // isMyMic is true whenever owner info exists, and anchorName then matches the name put
        // into the share text.
        isMyMic = currentUser != null;
        anchorName = isMyMic ? currentUser.getName() : room.getOwner_nick();
    }

    @Override
    protected void buildShareUrl() {
        // replaceAll reads its first argument as a regex, but these markers hold no special
        // characters, so each occurrence is swapped literally; with rid 123 and uid 456, #RID#
        // becomes 123 and #UID# becomes 456.
        shareUrl = ApiConfig.shareRadioUrl.replaceAll("#RID#", String.valueOf(room.getRid()));
        shareUrl = shareUrl.replaceAll("#UID#", String.valueOf((HSingApplication.getInstance().getUid())));
    }

    @Override
    public void copyLink() {
        // Copying the link only delegates and, unlike the channel shares below, logs no analytics
        // event.
        super.copyLink();

    }

    @Override
    public void shareToFb() {
        super.shareToFb();
        // Each channel override follows this pattern: the base share runs first, then the event is
        // reported with a localized channel label, so the label's text follows the app language.
        Analytics.reportTypedEvent("radio_update_share", ResourceManager.getInstance().getString(R.string.FB_friend));
    }

    @Override
    public void shareToFriends() {
        super.shareToFriends();
        Analytics.reportTypedEvent("radio_update_share", ResourceManager.getInstance().getString(R.string.qsing_friends));
    }

    @Override
    public void shareToLine() {
        super.shareToLine();
        Analytics.reportTypedEvent("radio_update_share", ResourceManager.getInstance().getString(R.string.line));
    }

    @Override
    public void shareToMessenger() {
        super.shareToMessenger();
        Analytics.reportTypedEvent("radio_update_share", ResourceManager.getInstance().getString(R.string.messenger));
    }

    @Override
    public void shareToTwitter() {
        super.shareToTwitter();
        Analytics.reportTypedEvent("radio_update_share", ResourceManager.getInstance().getString(R.string.twitter));
    }

    @Override
    public void shareToWX() {
        super.shareToWX();
        Analytics.reportTypedEvent("radio_update_share", ResourceManager.getInstance().getString(R.string.weixin_friends));
    }

    @Override
    public void shareToWXCircle() {
        super.shareToWXCircle();
        Analytics.reportTypedEvent("radio_update_share", ResourceManager.getInstance().getString(R.string.weixin_circle));
    }

    @Override
    public void shareToWhat() {
        super.shareToWhat();
        Analytics.reportTypedEvent("radio_update_share", ResourceManager.getInstance().getString(R.string.whatsapp));
    }

    @Override
    public void shareToZaloCircle() {
        super.shareToZaloCircle();
        Analytics.reportTypedEvent("radio_update_share", ResourceManager.getInstance().getString(R.string.zalo_circle));
    }

    @Override
    public void shareToZaloFriend() {
        super.shareToZaloFriend();
        Analytics.reportTypedEvent("radio_update_share", ResourceManager.getInstance().getString(R.string.zalo));
    }
}
