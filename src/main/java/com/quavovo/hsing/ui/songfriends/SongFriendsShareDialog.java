/*
 * Shows the share popup for one feed song and acts as its own IShareCallback, so each channel
 * method builds its text and link from fields prepared up front. The constructor derives share
 * mode, share text, nickname and cover address from the item's mode, privacy and type, and from
 * whether the current user posted it. setupView then builds the grid, creates the ShareManager and
 * starts loading the cover thumbnail. Channel methods send the song link, tagged with a channel
 * name plus the type and uid from buildShareParams, through that ShareManager.
 */
package com.quavovo.hsing.ui.songfriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ShareAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.ShareItem;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ShareManager;
import com.quavovo.hsing.utils.ShareProvider;
import com.quavovo.hsing.utils.ShareMessage;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.card.BasePopupWindow;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 好友首页分享选择弹出窗口
 */
public class SongFriendsShareDialog extends BasePopupWindow implements
        View.OnTouchListener, View.OnClickListener, ShareItem.IShareCallback, ShareAdapter.OnShareItemClickListener {

    private View popView;
    private RecyclerView shareGrid;
    private TextView titleView;
    private Activity activity2;
    private SongFriendsCircleItem item;

    private ShareManager shareHelper;
    /**
     * Starts as the launcher icon and is swapped for the cover once it loads; WeChat shares send
     * whichever bitmap is current at click time.
     */
    private Bitmap thumbnail;

    private ShareMessage songData;
    private boolean isSelf;
    private String songName;
    private String coverUrl;
    private ShareAdapter adapter;

    private String songUrl;
    private String shareText;
    private String nickText;
    private int shareMode;

    public SongFriendsShareDialog(Activity activity,
                                  SongFriendsCircleItem item) {
        super(activity);
        // A null item dismisses at once and skips all setup, leaving every field unset.
        if (item == null) {
            dismiss();
        } else {
            activity2 = activity;
            this.item = item;
            // Compares the poster's uid with the signed-in uid; the result picks self or other
            // wording and is required for shareMode 4.
            isSelf = item.mUid == HSingApplication.getInstance().getUid();
            Song mSong = item.mSong;
            songName = mSong.songName;

            //分享配置
            songUrl = mSong.getSongUrl();
            // Empty when the item has no user; MV items (type 1) always use the MV cover instead.
            coverUrl = item.mUserInfo != null ? item.mUserInfo.headImg : "";
            if (item.mType == 1) {
                coverUrl = item.mMVCover;
            }
            // Checked in order, so the first match wins. For example, mode 2, private, posted by
            // someone else matches none of the three and gets 2, as does every public item.
            if (item.mMode == 2 && item.isPrivacy() && isSelf) {
                shareMode = 4;
            } else if (item.mMode == 0 && item.isPrivacy()) {
                shareMode = 6;
            } else if (item.mMode == 1 && item.isPrivacy()) {
                shareMode = 5;
            } else {
                shareMode = 2;
            }

            // Mode 1 uses the chorus strings, mode 0 the solo strings, and every other mode the
            // chorus-accompany strings; each pattern takes the song name.
            if (item.mMode == 1) {
                if (isSelf) {
                    shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_self_chorus), songName);
                } else {
                    shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_other_chorus), songName);
                }
                //nick
                if (item.mUserInfo != null && item.mPartnerUserInfo != null) {
                    nickText = item.mUserInfo.nick + " & " + item.mPartnerUserInfo.nick;
                }

            } else if (item.mMode == 0) {
                if (isSelf) {
                    shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_self), songName);
                } else {
                    shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_other), songName);
                }
                //nick
                if (this.item.mUserInfo != null) {
                    nickText = item.mUserInfo.nick;
                }

            } else {
                if (isSelf) {
                    shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_self_chorus_accompany), songName);
                } else {
                    shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_other_chorus_accompany), songName);
                }
                //nick
                if (this.item.mUserInfo != null) {
                    nickText = item.mUserInfo.nick;
                }
            }

            setupView(true);
        }
    }

    /**
     * 初始化View
     */
    private void setupView(boolean showTitleText) {
        // 分享Helper初始化
        songData = new ShareMessage(item.mSong.SongId);
        shareHelper = new ShareManager(activity2, songData);

        // 初始化View
        LayoutInflater layoutInflater = (LayoutInflater) activity2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popView = layoutInflater.inflate(R.layout.friends_song_share_pop, null);
        setContentView(popView);
        popView.setOnTouchListener(this);

        TextView cancelButton = (TextView) popView.findViewById(R.id.pop_layout_cancel);
        cancelButton.setText(ResourceManager.getInstance().getString(R.string.cancel));
        cancelButton.setOnClickListener(this);

        // MV items ask ShareProvider for list type 5, all others for type 1.
        int type = 1;
        if (item.mType == 1) {  // mv
            type = 5;
        }
        ArrayList<ShareItem> items = ShareProvider.create().getShareItems(type);

        adapter = new ShareAdapter(activity2, items);
        adapter.setOnShareItemClickListener(this);
        shareGrid = (RecyclerView) popView.findViewById(R.id.friend_song_share_pop_gridview);
        shareGrid.setAdapter(adapter);
        GridLayoutManager layoutManager = new GridLayoutManager(HSingApplication.getInstance(), 4);
        shareGrid.setLayoutManager(layoutManager);
        shareGrid.setItemAnimator(null);
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // Same row gap as in ShareChannelDialog: entries from position 4 on, the second
                // row of four, get a 19.33dp top offset.
                if (position > 3) {
                    outRect.top = ScreenUtils.dipToPx(19.33f);
                }
            }
        };
        shareGrid.addItemDecoration(itemDecoration);

        // 分享文本
        titleView = (TextView) popView.findViewById(R.id.window_title);
        // The only caller passes true, so the title is shown.
        titleView.setText(ResourceManager.getInstance().getString(R.string.share_to_other));
        if(showTitleText) {
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        thumbnail = BitmapFactory.decodeResource(activity2.getResources(), R.drawable.ic_launcher);

        // The cover is cached on disk but not in memory, decoded as RGB_565 and requested at 72 by
        // 72 pixels.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        DisplayImageOptions options = builder.build();
        ImageLoader.getInstance().loadImage(coverUrl, new ImageSize(72, 72), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                // Failure and cancel leave the launcher icon in place.
                if (loadedImage != null) {
                    thumbnail = loadedImage;
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    @Override
    public void copyLink() {
        ClipboardManager clipboard = (ClipboardManager) activity2.getSystemService(HSingApplication.CLIPBOARD_SERVICE);
        // Link format: shareSongUrl, song id, channel tag, then buildShareParams; most channels
        // below build their link the same way.
        clipboard.setText(ApiConfig.shareSongUrl+ item.mSong.getSongId() +"&channel=ch_copy_link" + buildShareParams());
        Toast.makeText(activity2, ResourceManager.getInstance().getString(R.string.copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pop_layout_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // As in ShareChannelDialog, a release above the panel's top dismisses the popup and every
        // touch is consumed.
        int height = popView.findViewById(R.id.pop_layout).getTop();
        int y = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (y < height) {
                dismiss();
            }
        }
        return true;
    }

    @Override
    public void shareToFb() {
        String link = ApiConfig.shareSongUrl+ item.mSong.getSongId() +"&channel=ch_facebook" + buildShareParams();
        shareHelper.shareFacebookLink(shareText, link, coverUrl);
    }

    @Override
    public void shareToFriends() {
        // Passes an empty nickname when the item has no user, together with the shareMode chosen
        // in the constructor.
        shareHelper.shareSongToFriends(item.mSong.getSongId(), songName, item.mUserInfo != null ? item.mUserInfo.nick : "", coverUrl, shareMode, item);
    }

    @Override
    public void shareToIns() {
        File file = new File(FileUtils.getMvDir() + item.mSong.getSongId() + ".mv");
        // The install check comes first, so without Instagram nothing else happens even if the
        // video exists.
        if(!AppUtils.isPackageInstalled(activity2, "com.instagram.android")) {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.ins_uninstalled));
            return;
        }
        // Only a locally saved MV file is shared; otherwise an event with code -113 is posted
        // carrying the song.
        if (file.exists()) {
            shareHelper.shareVideoToInstagram(file.getPath());
        } else {
            EventBus.EventMessage eventMessage = new EventBus.EventMessage(-113);
            eventMessage.data = item.mSong;
            EventBus.getInstance().post(eventMessage);
        }
    }

    @Override
    public void shareToLine() {
        // Line, Twitter and WhatsApp get one string: the share text, two spaces, then the link.
        String url = shareText + "  " + ApiConfig.shareSongUrl + item.mSong.getSongId() + "&channel=ch_line" + buildShareParams();
        shareHelper.shareToLine(url);
    }

    @Override
    public void shareToMessenger() {
        String url;
        // Both branches build the same link; the special channel swaps in messenger invite wording
        // chosen by isSelf, while the regular path sends the song name and shareText.
        if (ApiConfig.isSpecialChannel()) { // 特殊发布
            url = ApiConfig.shareSongUrl+ item.mSong.getSongId() +"&channel=ch_fb_messager" + buildShareParams();
            if (isSelf) {
                String msg = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.invite_song_to_messenger_self), songName);
                String title = ResourceManager.getInstance().getString(R.string.invite_kroom_to_messenger_desc);
                shareHelper.shareToMessenger(msg, title, url, coverUrl);
            } else {
                String msg = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.invite_song_to_messenger_other), songName);
                String title = ResourceManager.getInstance().getString(R.string.invite_kroom_to_messenger_desc);
                shareHelper.shareToMessenger(msg, title, url, coverUrl);
            }
        } else { // 常规发布
            url = ApiConfig.shareSongUrl+ item.mSong.getSongId() +"&channel=ch_fb_messager" + buildShareParams();
            shareHelper.shareToMessenger(songName, shareText, url, coverUrl);
        }
    }

    @Override
    public void shareToTwitter() {
        String url = shareText + "  " + ApiConfig.shareSongUrl + item.mSong.getSongId() + "&channel=ch_twitter" + buildShareParams();
        shareHelper.shareToTwitter(url);
    }

    @Override
    public void shareToWX() {
        String url = ApiConfig.shareSongUrl+ item.mSong.getSongId() +"&channel=ch_wechat" + buildShareParams();
        shareHelper.shareMusicToSession(url, songUrl, songName, nickText, thumbnail);
    }

    @Override
    public void shareToWXCircle() {
        String url = ApiConfig.shareSongUrl+ item.mSong.getSongId() +"&channel=ch_wx_circle" + buildShareParams();
        shareHelper.shareMusicToTimeline(url, songUrl, songName, nickText, thumbnail);
    }

    @Override
    public void shareToWhat() {
        String url = shareText + "  " + ApiConfig.shareSongUrl + item.mSong.getSongId() + "&channel=ch_whatapp" + buildShareParams();
        shareHelper.shareToWhatsApp(url);
    }

    @Override
    public void shareToZaloCircle() {
        // Zalo links add selfUid and a from tag before the channel; the last argument is 1 for the
        // circle and 0 for a friend.
        String url = ApiConfig.shareSongUrl+ item.mSong.getSongId() +"&selfUid=" + HSingApplication.getInstance().getUid() + "&from=zalo_cycle&channel=ch_zalo_circle" + buildShareParams();
        shareHelper.shareToZalo(songName, shareText, url, coverUrl, 1);
    }

    @Override
    public void shareToZaloFriend() {
        String url = ApiConfig.shareSongUrl+ item.mSong.getSongId() +"&selfUid=" + HSingApplication.getInstance().getUid() + "&from=zalo_msg&channel=ch_zalo" + buildShareParams();
        shareHelper.shareToZalo(songName, shareText, url, coverUrl, 0);
    }

    /**
     * The popup gets no activity results itself, so the host has to relay them here for
     * ShareManager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        shareHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onShareItemClick(ShareItem item) {
        // Passes this dialog as the callback, so ShareItem.share can reach the channel methods
        // above; the popup closes right after.
        ShareItem.share(item.mType, this);
        dismiss();
    }

    /**
     * Appended to every built link; for example, server type 3 and uid 1001 give
     * "&type=3&uid=1001".
     */
    private String buildShareParams(){
        StringBuilder builder = new StringBuilder();
        builder.append("&type=").append(item.getServerType());
        builder.append("&uid=").append(HSingApplication.getInstance().getUid());
        return builder.toString();
    }

}
