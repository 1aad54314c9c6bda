/*
 * Shows the progress and outcome of a recording upload as one of three overlaid panels (uploading,
 * failed with retry, succeeded with share buttons), and shares the uploaded song. Upload state
 * arrives only through EventBus events registered in initViews: code 210 hands over the
 * SongUploader, 207 carries progress, 204 the result, and 201 or 211 a removed song id. A
 * successful result stores the returned SongFriendsCircleItem and builds the share texts, share
 * mode and thumbnail that every share callback then reads together with that item's song.
 * setShareData must run before the result arrives so that the invitee list and the MV flag are in
 * place. setShareUtil must supply the ShareManager that most share callbacks call.
 */
package com.quavovo.hsing.views;

import JNI.pack.ProtoInterface;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.model.ShareItem;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.request.SongUploader;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ShareManager;
import com.quavovo.hsing.utils.ShareProvider;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务：录音上传控件
 */
public class UploadLayout extends RelativeLayout implements View.OnClickListener, EventBus.EventSubscriber, ShareItem.IShareCallback {
    // 上传失败
    private RelativeLayout reUploadLayout;
    // 上传中
    private RelativeLayout uploadingLayout;
    // 上传成功
    private RelativeLayout uploadSuccessLayout;

    // 上传中进度条
    private ProgressBar progressBar;
    // 上传中百分比描述
    private TextView progressText;
    // 分享list
    private LinearLayout shareLayout;
    // 重新上传
    private TextView reUploadText;
    // 上传中
    private TextView uploadingText;
    // 上传成功
    private TextView uploadSuccessText;

    private TextView chorusFailText;

    // 上传失败dialog
    private ConfirmDialog failDialog;
    // 当前录音歌曲id
    private int songId;
    /**
     * Set only by setShareUtil; every share callback except copyLink and shareToIns calls it.
     */
    private ShareManager shareHelper;
    /**
     * Set in handleUploadResult from the song name and replaced by prepareShareContent for
     * recording mode 2; used by the link-and-text shares, not by the two WX ones.
     */
    private String shareText;
    /**
     * Used only by the two WX music shares; for a mode-1 chorus it names the partner's nick.
     */
    private String wxShareText;

    /**
     * Comes from the result event's extra and is passed as the audio path to the WX music shares.
     */
    private String chorusFilePath;
    /**
     * Set to the launcher icon in prepareShareContent and replaced only if the asynchronous avatar
     * load completes, so a WX share tapped before that sends the icon.
     */
    private Bitmap shareBitmap;
    private String shareImageUrl;
    private String shareSongName;
    /**
     * Passed only to shareSongToFriends; chosen in prepareShareContent from the recording mode and
     * privacy, and left unchanged for recording modes other than 0, 1 and 2.
     */
    private int shareMode;

    /**
     * Server item of the last successful upload; it stays null until then.
     */
    private SongFriendsCircleItem songCircleItem;
    /**
     * Delivered by event 210; the retry button does nothing while it is null.
     */
    private SongUploader uploadTask;

    /**
     * Users chosen in setShareData; each one gets a chorus invite when a mode-2 recording finishes
     * uploading.
     */
    private ArrayList<UserItem> shareUsers;
    /**
     * Chooses the argument to ShareProvider.getShareItems: 6 when true, 4 otherwise.
     */
    private boolean isMv = false;

    /**
     * XML path: child views do not exist yet, so lookup and event registration wait for
     * onFinishInflate.
     */
    public UploadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * initViews both finds the child views and registers for upload events, so it must come after
     * the inflate.
     */
    public UploadLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_upload_layout, this);
        initViews();
    }

    /**
     * Blocks repeated retry taps; set when a retry starts and cleared only by the next upload
     * result.
     */
    private boolean reUploadClicked = false;

    @Override
    public void onClick(View v) {
        // Both close buttons hide the whole control; any other clicked view is a share button from
        // initShareButtons, whose tag holds its ShareItem, and this view is passed as the share
        // callback.
        switch (v.getId()) {
            case R.id.close_upload_success_iv:
            case R.id.close_upload_work_iv:
                setVisibility(GONE);
                break;
            case R.id.re_upload_tv:
                // Retry needs the uploader from event 210 and is ignored until the pending retry
                // reports a result.
                if (uploadTask != null && !reUploadClicked) {
                    reUploadClicked = true;
                    uploadTask.retryUpload();
                }
                break;
            default:
                ShareItem item = (ShareItem) v.getTag();
                ShareItem.share(item.mType, this);
                break;
        }
    }

    /**
     * Rebuilds the share row from scratch, so it can run again when setShareData changes the MV
     * flag.
     */
    private void initShareButtons() {
        ArrayList<ShareItem> shareItems = null;

        if (isMv) {
            shareItems = ShareProvider.create().getShareItems(6);

        } else {
            shareItems = ShareProvider.create().getShareItems(4);

        }

        shareLayout.removeAllViews();
        // Buttons are 30.67 dp squares; the gap is set on this one params object before each add.
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(ScreenUtils.dipToPx(30.67f), ScreenUtils.dipToPx(30.67f));

        for (int i = 0; i < shareItems.size(); ++i) {
            ImageView btn = new ImageView(getContext());
            if (i == 0) {
                // API 17 and later use setMarginStart so the gap follows layout direction; older
                // versions only have leftMargin.
                if (Build.VERSION.SDK_INT >= 17) {
                    shareParams.setMarginStart(0);
                } else {
                    shareParams.leftMargin = 0;
                }
            } else {
                if (Build.VERSION.SDK_INT >= 17) {
                    shareParams.setMarginStart(ScreenUtils.dipToPx(11.33f));
                } else {
                    shareParams.leftMargin = ScreenUtils.dipToPx(11.33f);
                }
            }
            ShareItem item = shareItems.get(i);
            btn.setBackgroundResource(item.mResId);
            // onClick reads this tag back to learn which share type was tapped.
            btn.setTag(item);
            btn.setId(i);
            btn.setOnClickListener(this);

            shareLayout.addView(btn, shareParams);
        }

    }

    /**
     * 重置进度
     */
    private void resetProgress() {
        // Bar and label both go back to 0 so a new upload never shows the last one's percent.
        progressBar.setProgress(0);
        progressText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.percent), 0));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the register call in initViews; the fail dialog is dismissed because it was
        // built on the top activity, not inside this view.
        EventBus.getInstance().unregister(this);

        if (failDialog != null) {
            failDialog.dismiss();
            failDialog = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // XML path: the inflated children are available only now.
        initViews();
    }

    /**
     * Exactly one of the three panels is visible at a time; the other two are INVISIBLE, so they
     * keep their space in the RelativeLayout.
     */
    private void showReUploadLayout() {
        reUploadLayout.setVisibility(VISIBLE);
        uploadingLayout.setVisibility(INVISIBLE);
        uploadSuccessLayout.setVisibility(INVISIBLE);

    }

    private void showUploadingLayout() {
        reUploadLayout.setVisibility(INVISIBLE);
        uploadingLayout.setVisibility(VISIBLE);
        uploadSuccessLayout.setVisibility(INVISIBLE);
    }

    private void showUploadSuccessLayout() {
        reUploadLayout.setVisibility(INVISIBLE);
        uploadingLayout.setVisibility(INVISIBLE);
        uploadSuccessLayout.setVisibility(VISIBLE);
    }

    private void initViews() {
        // 注册事件
        ArrayList<EventBus.EventMessage> uploadStates = new ArrayList<>();
        uploadStates.add(SongUploader.listenerState);
        uploadStates.add(SongUploader.getResultState());
        uploadStates.add(SongUploader.getProgressState());
        // Subscribes to the three uploader messages and to codes 204, 207, 210, 201 and 211, which
        // onEvent dispatches.
        EventBus.getInstance().register(this, uploadStates, new int[]{204, 207, 210, 201, 211});

        // 上传失败
        reUploadLayout = (RelativeLayout) findViewById(R.id.re_upload_rl);
        // 上传中
        uploadingLayout = (RelativeLayout) findViewById(R.id.uploading_rl);
        // 上传成功
        uploadSuccessLayout = (RelativeLayout) findViewById(R.id.upload_success_rl);

        // 分享
        shareLayout = (LinearLayout) uploadSuccessLayout.findViewById(R.id.share_layout);

        // 上传进度条
        progressBar = (ProgressBar) findViewById(com.facebook.R.id.progress_bar);
        // Progress is kept as an integer percent from 0 to 100, as updateProgress produces.
        progressBar.setMax(100);

        progressText = (TextView) findViewById(R.id.progress_tv);

        findViewById(R.id.close_upload_success_iv).setOnClickListener(this);
        findViewById(R.id.close_upload_work_iv).setOnClickListener(this);

        // 重新上传按钮
        reUploadText = (TextView) findViewById(R.id.re_upload_tv);
        reUploadText.setOnClickListener(this);
        reUploadText.setText(ResourceManager.getInstance().getString(R.string.continue_upload));

        chorusFailText = (TextView) findViewById(R.id.tv_chorus_upload_fail_and_store_draft);
        chorusFailText.setText(ResourceManager.getInstance().getString(R.string.chorus_upload_fail_and_store_draft));

        uploadingText = (TextView) findViewById(R.id.uploading_tv);
        uploadingText.setText(ResourceManager.getInstance().getString(R.string.work_uploading));

        uploadSuccessText = (TextView) findViewById(R.id.upload_success_tv);
        uploadSuccessText.setText(ResourceManager.getInstance().getString(R.string.upload_success));

        // Starts on the success panel; setShareData and events 207 and 210 switch to the uploading
        // panel.
        showUploadSuccessLayout();

        // Builds the non-MV button set here; setShareData rebuilds it once the MV flag is known.
        initShareButtons();
    }

    /**
     * 处理上传结果
     */
    private void handleUploadResult(EventBus.EventMessage e) {
        // Any result, success or failure, enables the retry button again.
        reUploadClicked = false;
        // Success needs all three checks to pass: the network was valid, the response parsed, and
        // the server reported success.
        if (!e.netInvalid && !e.parseError && e.success) {
            // 录音上传成功
            // 显示成功窗口
            showUploadSuccessLayout();
            // Code 10101 goes out to other subscribers as soon as success is known, before the
            // payload is examined.
            EventBus.getInstance().post(new EventBus.EventMessage(10101));

            SongFriendsCircleItem data = (SongFriendsCircleItem) e.data;

            songCircleItem = data;

            Song song = data.mSong;
            UserInfo userInfo = data.mPartnerUserInfo;

            // Without a song no share content is prepared, and songId keeps its earlier value.
            if (song == null) {
                showUploadSuccessLayout();
                return;
            }
            chorusFilePath = (String) e.extra;

            this.songId = song.getSongId();

            // Mode 1 needs the partner's info because its WX text names the partner's nick.
            if (data.mMode == 1){
                if (userInfo == null){
                    showUploadSuccessLayout();
                    return;
                }
                shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_self_chorus), song.songName);
                wxShareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_self_chorus_wx), userInfo.nick);
            } else {
                shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_self), song.songName);

                wxShareText = ResourceManager.getInstance().getString(R.string.share_self_wx);
            }

            // The attachment is the local recording; its mode decides the invites, the partner
            // notice and the share content.
            MySong recordingSong = (MySong) e.attachment;
            // Mode 2 with chosen users sends one invite per user, with the uploaded song id, the
            // recording's song name, the sender's nick and avatar, and the privacy and type flags.
            if (recordingSong.mode == 2 && shareUsers != null) {
                UserInfo current = UserInfoManager.getInstance().getCurrentUser();
                // 邀请合唱
                for (UserItem item : shareUsers) {
                    ShareManager.sendChorusInvite(songId, recordingSong.SongName, item.mUid, current.nick, current.headImg, data.isPrivacy(), data.mType == 1);
                }
            }
            // A public mode-1 upload notifies the partner with a type-103 message whose JSON holds
            // name, body, song, song_id and subtype "chorus"; a JSONException is only logged, so
            // the JSON may be partial.
            if (recordingSong.mode == 1 && !data.isPrivacy()) {
                JSONObject params = new JSONObject();
                try {
                    params.put("name", UserInfoManager.getInstance().getCurrentUser().nick);
                    params.put("body", ResourceManager.getInstance().getString(R.string.chorus_you));
                    params.put("song", song.getSongName());
                    params.put("song_id", song.getSongId());
                    params.put("subtype", "chorus");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                ProtoInterface.getInstance().getConfig().sendMessage(data.mPartnerUid, 103, String.format(Locale.US, ResourceManager.getInstance().getString(R.string.chorus_you_msg), String.format(Locale.US, ResourceManager.getInstance().getString(R.string.chorus_you), UserInfoManager.getInstance().getCurrentUser().nick), song.getSongName()), params.toString());
            }
            // Runs last so that, for mode 2, it can replace the shareText set above.
            prepareShareContent(recordingSong.mode);

        } else {
            // errorCode stays 0 when the payload is not an Integer, so the toast then ends in
            // "(0)".
            int errorCode = 0;
            if (e.payload instanceof Integer) {
                errorCode = (Integer) e.payload;
                // Code 20000 with a String message shows that message in a dialog instead of the
                // toast; a null or non-String message falls through, and the toast ends in
                // "(20000)".
                if (errorCode == 20000) {
                    Object json = e.errorMessage;
                    if (json != null && json instanceof String) {

                        showFailDialog((String) json);
                        showReUploadLayout();
                        return;
                    }
                }
            }

            ToastUtils.showCustom(HSingApplication.getInstance(), getResources().getDrawable(R.drawable.ic_fail), "", ResourceManager.getInstance().getString(R.string.upload_fail_title) + "(" + errorCode + ")");

            // 显示失败
            showReUploadLayout();
        }
    }

    private void onSongRemoved(int songId) {
        // Only the song this control last uploaded hides it; songId is set only after a successful
        // upload with a song.
        if (this.songId == songId) {
            setVisibility(GONE);
        }
    }

    /**
     * 更新上传进度
     */
    private void updateProgress(EventBus.EventMessage e) {
        // e.data must be a Float fraction. It is scaled to a truncated percent and capped at 100:
        // 0.457 gives 45, and 1.2 gives 120, which becomes 100.
        float progress = (Float) e.data;

        int current = (int) (progress * 100);
        // 不超过100
        current = (current > 100) ? 100 : current;
        progressBar.setProgress(current);
        progressText.setText(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.percent), current));
        // The same percent goes into the application-wide activeCount, which event 210 resets to
        // 0.
        HSingApplication.activeCount = current;
    }

    private void prepareShareContent(int mode) {
        //分享默认为晒歌
        String shareContent = songCircleItem.mSong.getSongName();
        switch (mode) {
            case 0: {
                if (songCircleItem.isPrivacy()) {
                    shareMode = 6;
                } else {
                    shareMode = 2;
                }
                break;
            }
            case 1: {
                if (songCircleItem.isPrivacy()) {
                    shareMode = 5;
                } else {
                    // A public chorus whose mType is not 1 gets the chorus label in front of the
                    // song name.
                    if (songCircleItem.mType != 1) {
                        shareContent = ResourceManager.getInstance().getString(R.string.chorus) + "" + shareContent;
                    }
                    shareMode = 2;
                }
                break;
            }
            case 2: {
                // Invite mode replaces shareText with an invite line, or with its privacy variant
                // when the item is private.
                shareText = ResourceManager.getInstance().getString(R.string.chorus_invite) + "" + songCircleItem.mSong.songName;
                shareMode = 2;
                if (songCircleItem.isPrivacy()) {
                    shareText = ResourceManager.getInstance().getString(R.string.chorus_invite_privacy) + "" + songCircleItem.mSong.songName;
                    shareMode = 4;
                }
                break;
            }
        }

        // The loader gets an empty URL when the item has no user info.
        shareImageUrl = songCircleItem.mUserInfo != null ? songCircleItem.mUserInfo.headImg : "";
        shareSongName = shareContent;
        shareBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        // The thumbnail is requested at 72x72 in RGB_565 (2 bytes per pixel) and cached on disk
        // but not in memory.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(false);
        builder.cacheOnDisk(true);

        builder.bitmapConfig(Bitmap.Config.RGB_565);
        DisplayImageOptions opt = builder.build();
        // The load is asynchronous; only onLoadingComplete with a bitmap replaces the icon, while
        // failures and cancels keep it.
        ImageLoader.getInstance().loadImage(shareImageUrl, new ImageSize(72, 72), opt, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    shareBitmap = loadedImage;
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Called when an upload starts: reads the invitees and the MV flag, rebuilds the buttons for
     * that flag, and shows the uploading panel at 0%.
     */
    public void setShareData(Bundle data) {
        // A missing key leaves shareUsers null, and handleUploadResult then sends no invites.
        shareUsers = (ArrayList<UserItem>) data.getSerializable("extra_share_users");
        isMv = data.getBoolean("extra_is_mv");

        initShareButtons();

        resetProgress();
        setVisibility(VISIBLE);
        showUploadingLayout();
    }

    /**
     * 显示上传失败dialog
     *
     * @param content FAIL TIP
     */
    private void showFailDialog(String content) {
        // Only one dialog is kept: an earlier one is dismissed first. With no top activity nothing
        // is shown, and the caller's re-upload panel is the only feedback.
        if (failDialog != null) {
            failDialog.dismiss();
            failDialog = null;
        }
        final Activity topActivity = ActivityNavigator.getTopActivity();
        if (topActivity != null) {
            failDialog = new ConfirmDialog(topActivity);
            failDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.ok), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int which) {
                    failDialog.cancel();
                }
            });
            failDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip_hsing));
            failDialog.setMessage(content);
            failDialog.setSingleButtonMode();
            failDialog.show();
        }

    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        switch (event.code) {
            case 204:
                handleUploadResult(event);
                break;
            case 207:
                showUploadingLayout();
                updateProgress(event);
                break;
            case 210:
                // Kept so the retry button can call retryUpload on this uploader.
                uploadTask = (SongUploader) event.data;
                showUploadingLayout();

                HSingApplication.activeCount = 0;
                break;
            case 201:
            case 211:
                // Both codes carry the removed song id as an Integer in obj.
                onSongRemoved((Integer) event.obj);
                break;
        }
    }

    public void setShareUtil(ShareManager shareManager) {
        shareHelper = shareManager;
    }

    private String getShareUrlSuffix() {
        // With server type 2 and uid 77 this gives "&type=2&uid=77", appended to every share link.
        return "&type=" + songCircleItem.getServerType() + "&uid=" + HSingApplication.getInstance().getUid();
    }

    @Override
    public void shareToWX() {
        // Each link is shareSongUrl followed directly by the song id, a channel tag and the
        // suffix; id 42 gives shareSongUrl + "42&channel=ch_wechat&type=…&uid=…".
        String url = ApiConfig.shareSongUrl + (songCircleItem.mSong.getSongId()) + "&channel=ch_wechat" + getShareUrlSuffix();
        shareHelper.shareMusicToSession(url, chorusFilePath, shareSongName, wxShareText, shareBitmap);
    }

    @Override
    public void shareToWXCircle() {
        String url = ApiConfig.shareSongUrl + (songCircleItem.mSong.getSongId()) + "&channel=ch_wx_circle" + getShareUrlSuffix();
        shareHelper.shareMusicToTimeline(url, chorusFilePath, shareSongName, wxShareText, shareBitmap);
    }

    @Override
    public void shareToFriends() {
        Analytics.reportEvent(100119);
        // The sharer name is the item's user nick, or the current user's nick when the item has no
        // user info.
        String userName = songCircleItem.mUserInfo != null ? songCircleItem.mUserInfo.nick : UserInfoManager.getInstance().getCurrentUser().nick;
        shareHelper.shareSongToFriends(songCircleItem.mSong.getSongId(), shareSongName, userName, shareImageUrl, shareMode, songCircleItem);
    }

    @Override
    public void shareToFb() {
        Analytics.reportEvent(100120);
        String url = ApiConfig.shareSongUrl + (songCircleItem.mSong.getSongId()) + "&channel=ch_facebook" + getShareUrlSuffix();
        shareHelper.shareFacebookLink(shareText, url, shareImageUrl);
    }

    @Override
    public void shareToWhat() {
        Analytics.reportEvent(100121);
        // Text-only targets get shareText and the link in one string, separated by two spaces.
        String url = shareText + "  " + ApiConfig.shareSongUrl + (songCircleItem.mSong.getSongId()) + "&channel=ch_whatapp" + getShareUrlSuffix();
        shareHelper.shareToWhatsApp(url);
    }

    @Override
    public void shareToMessenger() {
        Analytics.reportEvent(100123);
        String url = ApiConfig.shareSongUrl + (songCircleItem.mSong.getSongId()) + "&channel=ch_fb_messager" + getShareUrlSuffix();
        // The special channel swaps in the invite title and description strings; the link stays
        // the same.
        if (!ApiConfig.isSpecialChannel()) {
            shareHelper.shareToMessenger(shareSongName, shareText, url, shareImageUrl);
        } else {
            shareHelper.shareToMessenger(String.format(Locale.US, ResourceManager.getInstance().getString(R.string.invite_song_to_messenger_self), shareSongName), ResourceManager.getInstance().getString(R.string.invite_kroom_to_messenger_desc), url, shareImageUrl);
        }
    }

    @Override
    public void shareToTwitter() {
        Analytics.reportEvent(100122);
        String shareText = this.shareText + "  " + ApiConfig.shareSongUrl + (songCircleItem.mSong.getSongId()) + "&channel=ch_twitter" + getShareUrlSuffix();
        shareHelper.shareToTwitter(shareText);
    }

    @Override
    public void shareToZaloFriend() {
        // These links also carry selfUid and a from tag; the final argument is 0 for a friend
        // share and 1 for a circle share.
        String url = ApiConfig.shareSongUrl + songCircleItem.mSong.getSongId()
                + "&selfUid=" + HSingApplication.getInstance().getUid() + "&from=zalo_msg&channel=ch_zalo" + getShareUrlSuffix();
        shareHelper.shareToZalo(shareSongName, shareText, url, shareImageUrl, 0);
    }

    @Override
    public void shareToZaloCircle() {
        String url = ApiConfig.shareSongUrl + songCircleItem.mSong.getSongId()
                + "&selfUid=" + HSingApplication.getInstance().getUid() + "&from=zalo_cycle&channel=ch_zalo_circle" + getShareUrlSuffix();
        shareHelper.shareToZalo(shareSongName, shareText, url, shareImageUrl, 1);
    }

    @Override
    public void copyLink() {
        Analytics.reportEvent(100125);
        // CLIPBOARD_SERVICE is a static Context constant read through the instance; the text goes
        // through the legacy android.text.ClipboardManager setText.
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(HSingApplication.getInstance().CLIPBOARD_SERVICE);
        String clipBoardContent = ApiConfig.shareSongUrl + (songCircleItem.mSong.getSongId()) + "&channel=ch_copy_link" + getShareUrlSuffix();
        clipboard.setText(clipBoardContent);
        Toast.makeText(getContext(), ResourceManager.getInstance().getString(R.string.copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void shareToIns() {
        Analytics.reportEvent(100124);
        // This share is not done here: if the package is installed, event -133 is posted with the
        // song for another subscriber to handle; otherwise a toast is shown.
        if (!AppUtils.isPackageInstalled(getContext().getApplicationContext(), "com.instagram.android")) {
            ToastUtils.showText(HSingApplication.getInstance(),
                    ResourceManager.getInstance().getString(R.string.ins_uninstalled));
        } else {
            EventBus.EventMessage eventMessage = new EventBus.EventMessage(-133);
            eventMessage.obj = songCircleItem.mSong;
            EventBus.getInstance().post(eventMessage);
        }
    }

    @Override
    public void shareToLine() {
        String url = shareText + "  " + ApiConfig.shareSongUrl + songCircleItem.mSong.getSongId() + "&channel=ch_line" + getShareUrlSuffix();
        shareHelper.shareToLine(url);
    }
}
