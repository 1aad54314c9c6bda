/*
 * Shows the users the current user follows, lets them filter that list by nickname, and then acts
 * on a tapped user according to the "select_type" intent extra. Mode 1 opens a private chat with
 * that user. Every other mode asks for confirmation and then sends that user a share or invite
 * message. onCreate reads the extras for the chosen mode, builds the list, registers for bus
 * events and starts a background load; the list arrives as event 307 and profile updates arrive as
 * 306 or 308. A row tap stores targetUid and targetNick, which the confirm dialog's positive
 * button reads when it picks a send path. Song shares send on a pool thread through ShareTask and
 * report back as event 206, while room, game, clan and plain-text shares send on the calling
 * thread and finish the activity straight away.
 */
package com.quavovo.hsing.activity;

import JNI.pack.ProtoInterface;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.FocusUserAdapter;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.model.FocusUser;
import com.quavovo.hsing.model.GRoomInfo;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.FocusUserLoadTask;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.RecyclerScrollListener;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ShareManager;
import com.quavovo.hsing.utils.ShareMessage;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's row-click callback, the event bus subscriber, the search field watcher and
 * the clear button handler all at once, so these four routes share and change the same fields.
 */
public class SelectFocusFriendActivity extends BasicActivity implements
        FocusUserAdapter.ItemClickListener, EventBus.EventSubscriber,
        TextWatcher, View.OnClickListener {
    /**
     * Read from the "select_type" extra. Cases 1 to 9 are handled; any other value leaves
     * dialogTitle and dialogMessage null, and the positive button then does nothing.
     */
    private int selectType = 1; // 1 为发消息， 2 分享音乐给好友
    /**
     * Comes from "extra_body" and is sent unchanged as the message text, but only by shareToFriend
     * (select type 8).
     */
    private String shareBody;
    //1:发私聊消息，2:分享音乐作品给好友,3:邀请进入ktv,7:分享家族,8:分享玩家，9:邀请进入游戏房间
    private int targetUid;
    /**
     * Set together with targetUid in onItemClick just before the dialog shows. Every send passes
     * it as the extra argument of sendTextMessage.
     */
    private String targetNick;
    /**
     * Built once and reused for every row tap, since its title and message depend only on
     * selectType and not on the row. onDestroy dismisses it and drops it.
     */
    private ConfirmDialog confirmDialog;
    private String dialogTitle;
    private String dialogMessage;
    private EditText searchEdit;
    private Button clearButton;
    private RecyclerView recyclerView;
    private NoDataView2 emptyView;
    private FocusUserAdapter adapter;
    /**
     * Unfiltered copy used as the search source. It is filled from shownUsers on the first text
     * change after the list has loaded.
     */
    private ArrayList<FocusUser> allFocusUsers;
    /**
     * The very list object handed to the adapter, so it is always cleared and refilled in place
     * and never reassigned.
     */
    private ArrayList<FocusUser> shownUsers;
    /**
     * Created in onCreate from the song id, the ktv room or the game room, checked in that order.
     * It stays null when none of them is present.
     */
    private ShareMessage progressTracker;

    //分享歌曲用
    private int songId;
    private String songName;
    private String songUserNick;
    private String songUserImage;
    /**
     * From "extra_song_item". The song branches of the positive button read its mType and mMode,
     * and the chorus share types read its partner's nick.
     */
    private SongFriendsCircleItem songItem;

    //邀请以及分享家族用
    private Clan clan;
    //邀请进入KtvRoom 用
    private KRoom ktvRoom;
    private String anchorName;
    private String radioName;
    /**
     * isLiving, isAnchor, isPkMode and anchorName are read from the intent only for select type 3,
     * so they keep their defaults in every other mode.
     */
    private boolean isLiving;
    private boolean isAnchor; //自己是不是麦上
    private boolean isPkMode;

    //邀请进入GameRoom用
    private GRoomInfo gameRoom;

    /**
     * Event code that is posted after a game or ktv room share. A value of 0 means nothing is
     * posted.
     */
    private int shareEventId = 0; //分享必须受到的消息

    /**
     * Sends one song share off the UI thread and reports the outcome through an event with code
     * 206, which onEvent handles. Every value is passed in through the constructor, so run() reads
     * no activity fields.
     */
    private static class ShareTask implements Runnable {
        private int targetUid;
        private EventBus.EventMessage event;
        private int songId;
        private String songName;
        private String nick;
        private String headImg;
        private String text;
        private String extra;
        private int shareType;
        private SongFriendsCircleItem songItem;

        @Override
        public void run() {
            // Cleared first so that each early return below posts a failure.
            event.success = false;

            // Checked again here because the task runs later on a pool thread, after the network
            // may have changed.
            if (!NetworkMonitor.isNetworkAvailable()) {
                event.netInvalid = true;
                EventBus.getInstance().post(event);
                return;
            }

            JSONObject json = new JSONObject();
            JSONObject songJson = new JSONObject();
            JSONObject userPartner = new JSONObject();
            JSONObject userSong = new JSONObject();
            // A failed put is only printed, and the message is still sent with whatever JSON was
            // built up to that point.
            try {
                // chorus related share types carry the partner's nick
                if (shareType == 52
                        || shareType == 58
                        || shareType == 60
                        || shareType == 53
                        || shareType == 50) {
                    // For these types songItem and its partner info must be non-null, or this line
                    // throws before "id" and "name" are added.
                    userPartner.put("nick", songItem.mPartnerUserInfo.nick);
                    songJson.put("partner", userPartner);
                }
                songJson.put("id", songId);
                songJson.put("name", songName);
                userSong.put("nick", nick);
                userSong.put("headImg", headImg);
                json.put("song", songJson);
                json.put("user", userSong);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The payload looks like {"song":{"id","name","partner"?},"user":{"nick","headImg"}}.
            // It travels with the text, the current user's nick and the extra value, which the
            // dialog sets to targetNick.
            ProtoInterface.getInstance().getConfig().sendTextMessage(
                    0, 0, targetUid,
                    shareType,
                    text, 0L, UserInfoManager.getInstance().getCurrentUser().nick, extra, json);
            // Marked a success only once sendTextMessage has returned without throwing.
            event.success = true;
            EventBus.getInstance().post(event);
        }

        private ShareTask(int targetUid, int songId, String songName, String songUserNick, String songUserImg, String text, String extra, int shareType, SongFriendsCircleItem songItem) {
            this.targetUid = targetUid;
            this.songId = songId;
            this.songName = songName;
            this.nick = songUserNick;
            this.headImg = songUserImg;
            this.text = text;
            this.extra = extra;
            this.shareType = shareType;
            this.songItem = songItem;
            // Code 206 is one of the codes onCreate registers for, so the activity receives this
            // result.
            event = new EventBus.EventMessage(206);
        }
    }


    /**
     * Handles select type 8. It sends the text from "extra_body" as message type 35 with an empty
     * JSON object. LoadingDialog2 was shown by the caller and is dismissed here only on the
     * network failure path.
     */
    private void shareToFriend() {
        if (!NetworkMonitor.isNetworkAvailable()) {
            LoadingDialog2.dismiss();
            ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            return;
        }
        JSONObject json = new JSONObject();
        ProtoInterface.getInstance().getConfig().sendTextMessage(
                0, 0, targetUid,
                35,
                shareBody, 0L, UserInfoManager.getInstance().getCurrentUser().nick, targetNick, json);
        ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.share_success));
        finish();
    }

    /**
     * Handles select type 7. It sends type 64 with a "clan" object holding the id, name, image,
     * description and share URL.
     */
    private void shareClan() {
        if (!NetworkMonitor.isNetworkAvailable()) {
            LoadingDialog2.dismiss();
            ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            return;
        }
        String text;
        JSONObject json = new JSONObject();
        JSONObject clanJson = new JSONObject();

        try {
            clanJson.put("clan_id", clan.fid);
            clanJson.put("clan_name", clan.familyName);
            clanJson.put("clan_img", clan.avatar);
            clanJson.put("clan_desc", clan.description);
            clanJson.put("clan_url", ApiConfig.shareFamilyUrl);
            json.put("clan", clanJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Builds the text as "【" + clan_invite + "】" followed by clan_share_content_s filled in
        // with the family name.
        text = "【" + ResourceManager.getInstance().getString(R.string.clan_invite) + "】"
                + String.format(Locale.US, ResourceManager.getInstance().getString(R.string.clan_share_content_s), clan.familyName);
        ProtoInterface.getInstance().getConfig().sendTextMessage(
                0, 0, targetUid,
                64,
                text, 0L, UserInfoManager.getInstance().getCurrentUser().nick, targetNick, json);
        ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.share_success));
        finish();
    }

    /**
     * Handles select type 9. It sends type 66 with a "game" object whose "rname" is the app name
     * rather than a room name.
     */
    private void shareGame() {
        if (!NetworkMonitor.isNetworkAvailable()) {
            LoadingDialog2.dismiss();
            ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            return;
        }
        JSONObject json = new JSONObject();
        JSONObject gameJson = new JSONObject();

        try {
            gameJson.put("rid", gameRoom.getRoomId());
            gameJson.put("rname", ResourceManager.getInstance().getString(R.string.app_name));
            gameJson.put("cover", gameRoom.getPic_url());
            json.put("game", gameJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String shareText = ResourceManager.getInstance().getString(R.string.invite_game_body);
        ProtoInterface.getInstance().getConfig().sendTextMessage(
                0, 0, targetUid,
                66,
                shareText, 0L, UserInfoManager.getInstance().getCurrentUser().nick, targetNick, json);
        ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.share_success));
        // finish() only asks for the activity to close, so the event post and the tracker call
        // below still run during this call.
        finish();
        if (shareEventId != 0) {
            EventBus.getInstance().post(new EventBus.EventMessage(shareEventId));
        }
        if (progressTracker != null) {
            progressTracker.sendShare(0);
        }

    }

    /**
     * Handles select type 3. Radio rooms send type 65 and every other room sends type 55. The text
     * is picked in this order: radio, then live, then PK, then the default invite_ktv text.
     */
    private void shareKtvRoom() {
        if (!NetworkMonitor.isNetworkAvailable()) {
            LoadingDialog2.dismiss();
            ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            return;
        }
        String text;
        int shareType;
        boolean isradio = ktvRoom.isRadio();
        JSONObject roomJson = new JSONObject();
        JSONObject ktvJson = new JSONObject();

        try {
            ktvJson.put("rid", ktvRoom.getRid());
            // The pending radioName replaces the room name only when the room is a radio room, we
            // are the anchor and a name was found in onCreate.
            if (isradio && isAnchor && (radioName != null)) {
                ktvJson.put("rname", radioName);
            } else {
                ktvJson.put("rname", ktvRoom.getRname());
            }
            ktvJson.put("cover", ktvRoom.getPic_url());
            // "own" is 1 when the room owner equals the logged-in uid.
            ktvJson.put("own", ktvRoom.getOwner() == HSingApplication.getInstance().getUid() ? 1 : 0);
            ktvJson.put("live", isLiving ? 1 : 0);
            ktvJson.put("anchor", isAnchor ? 1 : 0);
            ktvJson.put("anchorName", anchorName);
            ktvJson.put("pk", isPkMode ? 1 : 0);
            roomJson.put("ktv", ktvJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This default text survives only in the plain-room branch; every other branch overwrites
        // it.
        String shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.invite_ktv), ktvRoom.getRname());
        // Example: a radio room shared by a non-anchor uses share_kroom_radio with anchorName and
        // the rid, sent as type 65. A live non-radio room shared by a non-anchor uses
        // share_ktv_living with anchorName and the room name, sent as type 55.
        if (isradio) {
            if (isAnchor) {
                shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_kroom_radio_in_live), anchorName, ktvRoom.getRid());
            } else {
                shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_kroom_radio), anchorName, ktvRoom.getRid());
            }
            shareType = 65;
        } else if (isLiving) {
            if (isAnchor) {
                shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_ktv_living_anchor), ktvRoom.getRname());
            } else {
                shareText = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.share_ktv_living), anchorName, ktvRoom.getRname());
            }
            shareType = 55;
        } else if (isPkMode) {
            shareText = String.format(Locale.US,
                    ResourceManager.getInstance().getString(R.string.share_ktv_pk_content),
                    ktvRoom.getRname(),
                    ktvRoom.getRid());
            shareType = 55;
        } else {
            shareType = 55;
        }
        text = shareText;

        ProtoInterface.getInstance().getConfig().sendTextMessage(
                0, 0, targetUid,
                shareType,
                text, 0L, UserInfoManager.getInstance().getCurrentUser().nick, targetNick, roomJson);
        ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.share_success));
        finish();
        if (shareEventId != 0) {
            EventBus.getInstance().post(new EventBus.EventMessage(shareEventId));
        }
        if (progressTracker != null) {
            progressTracker.sendShare(0);
        }
    }

    /**
     * The negative button only cancels the dialog. The positive button sends to whichever
     * targetUid and targetNick the last row tap stored, choosing the path by selectType.
     */
    private ConfirmDialog buildDialog() {
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setContentGravity(Gravity.CENTER);
        confirmDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int position) {
                dialog.cancel();
            }
        });
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int position) {
                // Closed first so the dialog is gone before the loading dialog or the send starts.
                confirmDialog.cancel();
                String shareText = "";
                switch (selectType) {
                    case 1:
                        break;
                    case 2:
                        LoadingDialog2.show(SelectFocusFriendActivity.this, ResourceManager.getInstance().getString(R.string.sharing), false);
                        // Example: mType 1 with mMode 2 uses the chorus_invite_mv label and type
                        // 57. mType 1 with mMode 0 gives type 61, and any other mMode gives 60.
                        // Any mType other than 1 gives type 40.
                        if (songItem.mType == 1) {
                            if (songItem.mMode == 0) {
                                shareText = "【" + ResourceManager.getInstance().getString(R.string.works_share_mv) + "】" + songName;
                                ThreadPoolManager.getInstance().executeLong(new ShareTask(targetUid, songId, songName, songUserNick, songUserImage,
                                        shareText, targetNick, 61, songItem));
                            } else if (songItem.mMode == 2) {
                                shareText = "【" + ResourceManager.getInstance().getString(R.string.chorus_invite_mv) + "】" + songName;
                                ThreadPoolManager.getInstance().executeLong(new ShareTask(targetUid, songId, songName, songUserNick, songUserImage,
                                        shareText, targetNick, 57, songItem));
                            } else {
                                shareText = "【" + ResourceManager.getInstance().getString(R.string.works_share_mv_chrous) + "】" + songName;
                                ThreadPoolManager.getInstance().executeLong(new ShareTask(targetUid, songId, songName, songUserNick, songUserImage,
                                        shareText, targetNick, 60, songItem));
                            }
                        } else {
                            shareText = "【" + ResourceManager.getInstance().getString(R.string.works_share) + "】" + songName;
                            ThreadPoolManager.getInstance().executeLong(new ShareTask(targetUid, songId, songName, songUserNick, songUserImage,
                                    shareText, targetNick, 40, songItem));
                        }
                        break;
                    case 3:
                        LoadingDialog2.show(SelectFocusFriendActivity.this, ResourceManager.getInstance().getString(R.string.sharing), false);
                        shareKtvRoom();
                        break;
                    // Case 4 shows no loading dialog. On network failure it returns with the
                    // activity still open, so the user can pick a friend again.
                    case 4:

                        if (!NetworkMonitor.isNetworkAvailable()) {
                            ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                            return;
                        } else {
                            // The last argument is true when songItem.mType is 1.
                            ShareManager.sendChorusInvite(songId, songName, targetUid, songUserNick, songUserImage, true, songItem.mType == 1);
                            ToastUtils.showText(SelectFocusFriendActivity.this, ResourceManager.getInstance().getString(R.string.invite_success));
                            finish();
                        }
                        break;
                    case 5:
                        LoadingDialog2.show(SelectFocusFriendActivity.this, ResourceManager.getInstance().getString(R.string.sharing), false);
                        // When mType is 1, the partner's nick is sent as the user nick in place of
                        // songUserNick. Types 58 and 52 are both in ShareTask's partner list, so
                        // songItem's partner info must be present.
                        if (songItem.mType == 1) {
                            shareText = "【" + ResourceManager.getInstance().getString(R.string.works_share_chorus_mv_privacy) + "】" + songName;
                            ThreadPoolManager.getInstance().executeLong(new ShareTask(targetUid, songId, songName, songItem.mPartnerUserInfo.nick, songUserImage,
                                    shareText, targetNick, 58, songItem));
                        } else {
                            shareText = "【" + ResourceManager.getInstance().getString(R.string.works_share_chorus_privacy) + "】" + songName;
                            ThreadPoolManager.getInstance().executeLong(new ShareTask(targetUid, songId, songName, songUserNick, songUserImage,
                                    shareText, targetNick, 52, songItem));
                        }
                        break;
                    case 6:
                        LoadingDialog2.show(SelectFocusFriendActivity.this, ResourceManager.getInstance().getString(R.string.sharing), false);
                        // Same shape as case 5 with types 59 and 51, but the user nick is always
                        // songUserNick.
                        if (songItem.mType == 1) {
                            shareText = "【" + ResourceManager.getInstance().getString(R.string.works_share_mv_privacy) + "】" + songName;
                            ThreadPoolManager.getInstance().executeLong(new ShareTask(targetUid, songId, songName, songUserNick, songUserImage,
                                    shareText, targetNick, 59, songItem));
                        } else {
                            shareText = "【" + ResourceManager.getInstance().getString(R.string.works_share_privacy) + "】" + songName;
                            ThreadPoolManager.getInstance().executeLong(new ShareTask(targetUid, songId, songName, songUserNick, songUserImage,
                                    shareText, targetNick, 51, songItem));

                        }
                        break;
                    case 7:
                        LoadingDialog2.show(SelectFocusFriendActivity.this, ResourceManager.getInstance().getString(R.string.sharing), false);
                        shareClan();
                        break;
                    case 8:
                        LoadingDialog2.show(SelectFocusFriendActivity.this, ResourceManager.getInstance().getString(R.string.sharing), false);
                        shareToFriend();
                        break;
                    case 9:
                        LoadingDialog2.show(SelectFocusFriendActivity.this, ResourceManager.getInstance().getString(R.string.sharing), false);
                        shareGame();
                        break;
                }
            }
        });
        confirmDialog.setTitle(dialogTitle);
        confirmDialog.setMessage(dialogMessage);
        return confirmDialog;
    }

    /**
     * Safe to call before the dialog exists; it does nothing then.
     */
    public void dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    /**
     * After this call the next showConfirmDialog builds a fresh dialog.
     */
    public void releaseConfirmDialog() {
        dismissConfirmDialog();
        confirmDialog = null;
    }

    /**
     * Builds the dialog lazily on first use and skips show() while it is already visible, so a
     * second quick tap doesn't show it twice.
     */
    public void showConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = buildDialog();
        }
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * The adapter is given shownUsers itself, so every later change to that list needs a notify
     * call to show on screen.
     */
    private void initView() {
        searchEdit = (EditText) findViewById(R.id.search_focus_friend_edittext);
        searchEdit.setHint(ResourceManager.getInstance().getString(R.string.search_friends_nick));
        clearButton = (Button) findViewById(R.id.delete_btn);
        recyclerView = (RecyclerView) findViewById(R.id.focus_friend_recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        emptyView = (NoDataView2) findViewById(R.id.focus_friend_emptyview);
        emptyView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_focus_user_tip));

        allFocusUsers = new ArrayList<>();
        shownUsers = new ArrayList<>();
        adapter = new FocusUserAdapter(shownUsers);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        recyclerView.setOnScrollListener(new RecyclerScrollListener());
        searchEdit.addTextChangedListener(this);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clearing the text fires onTextChanged with an empty key, which restores the full list
        // and hides this button.
        switch (view.getId()) {
            case R.id.delete_btn:
                searchEdit.setText("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_focus_friend);
        //分享以及邀请共用
        selectType = getIntent().getIntExtra("select_type", 1);
        shareBody = getIntent().getStringExtra("extra_body");
        //分享歌曲用的
        songId = getIntent().getIntExtra("song_id", 0);
        songName = getIntent().getStringExtra("extra_song_name");
        songUserNick = getIntent().getStringExtra("extra_song_user_nick");
        songUserImage = getIntent().getStringExtra("extra_song_user_image");
        songItem = (SongFriendsCircleItem) getIntent().getSerializableExtra("extra_song_item");
        //邀请以及分享家族用
        clan = (Clan) getIntent().getSerializableExtra("extra_clan");
        //分享必须受到的事件广播
        shareEventId = getIntent().getIntExtra("extra_share_event_id", 0);

        // Sets the toolbar title and the confirm dialog's text for each mode, and reads the extra
        // data that only that mode uses.
        switch (selectType) {
            case 1: //发送私聊消息
                ToolbarHelper.setTitleResourceWithListener(getToolbar(),
                        this, R.string.send_message, backListener);
                break;
            case 2: //分享歌曲
            case 5:
            case 6:
            case 7:
            case 8:
                ToolbarHelper.setTitleResourceWithListener(getToolbar(),
                        this, R.string.share_to_a_user, backListener);
                dialogTitle = ResourceManager.getInstance().getString(R.string.share_to_friend);
                dialogMessage = ResourceManager.getInstance().getString(R.string.confirm_share_to_this_friend);
                break;
            case 3:
                ToolbarHelper.setTitleResourceWithListener(getToolbar(),
                        this, R.string.invite_friend, backListener);

                ktvRoom = (KRoom) getIntent().getSerializableExtra("ktv_room");
                isLiving = getIntent().getBooleanExtra("extra_ktv_is_living", false);
                isAnchor = getIntent().getBooleanExtra("extra_ktv_is_anchor", false);
                isPkMode = getIntent().getBooleanExtra("extra_ktv_is_pk_mode", false);
                anchorName = getIntent().getStringExtra("extra_ktv_anchor_name");


                // Used as the room name in shareKtvRoom when a radio room is shared by its anchor.
                radioName = KRoomHandler.getInstance().getPendingMessage();

                dialogTitle = ResourceManager.getInstance().getString(R.string.invite_friend);
                dialogMessage = ResourceManager.getInstance().getString(R.string.confirm_invite_friend);
                break;
            case 4:
                ToolbarHelper.setTitleResourceWithListener(getToolbar(),
                        this, R.string.invite_friend, backListener);
                dialogTitle = ResourceManager.getInstance().getString(R.string.invite_friend);
                dialogMessage = ResourceManager.getInstance().getString(R.string.confirm_invite_friend);
                break;
            case 9:
                ToolbarHelper.setTitleResourceWithListener(getToolbar(),
                        this, R.string.invite_friend, backListener);
                gameRoom = (GRoomInfo) getIntent().getSerializableExtra("extra_game_room");
                dialogTitle = ResourceManager.getInstance().getString(R.string.invite_friend);
                dialogMessage = ResourceManager.getInstance().getString(R.string.confirm_invite_friend);

                break;
        }

        initView();
        // 307 brings the followed-user list, 306 and 308 bring profile updates, and 206 is the
        // ShareTask result.
        EventBus.getInstance().register(this,
                new int[]{
                        307,
                        308,
                        206,
                        306
                });
        // Its result arrives on the bus as event 307.
        ThreadPoolManager.getInstance().executeLong(new FocusUserLoadTask(-100, 3));

        // Example: with songId 0 and a radio ktv room, the tracker becomes ShareMessage(1, rid); a
        // non-radio room gives 0 in place of 1, and a game room gives ShareMessage(2, roomId).
        if (songId != 0) {
            progressTracker = new ShareMessage(songId);
        } else if (ktvRoom != null) {
            progressTracker = new ShareMessage(
                    ktvRoom.isRadio() ? 1 : 0,
                    ktvRoom.getRid());
        } else if (gameRoom != null) {
            progressTracker = new ShareMessage(2,
                    gameRoom.getRoomId());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before teardown so that bus events no longer reach the activity once it is
        // destroyed.
        EventBus.getInstance().unregister(this);
        releaseConfirmDialog();
        super.onDestroy();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Skips filtering until some users have loaded.
        if (shownUsers.size() == 0 && allFocusUsers.size() == 0) {
            return;
        }
        String key = s.toString().trim();
        // Takes a snapshot the first time the text changes. Later 307 loads refill shownUsers but
        // not this copy once it is non-empty.
        if (allFocusUsers.size() == 0) {
            allFocusUsers.addAll(shownUsers);
        }
        if (key.length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
            if (allFocusUsers.size() > 0) {
                ArrayList<FocusUser> searchedList = new ArrayList<>();
                for (FocusUser focusUser : allFocusUsers) {
                    UserInfo user = focusUser.mUserInfo;
                    if (user != null) {
                        // A case-sensitive substring match: the key "Ann" matches "Anna" but not
                        // "anna".
                        if (user.nick.contains(key)) {
                            searchedList.add(focusUser);
                        }
                    }
                }
                if (searchedList.size() > 0) {
                    adapter.setSearchKey(key);
                    shownUsers.clear();
                    shownUsers.addAll(searchedList);
                    adapter.notifyDataSetChanged();
                } else {
                    shownUsers.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            // An empty or blank key hides the clear button, drops the highlight and shows the full
            // snapshot again.
            clearButton.setVisibility(View.GONE);
            adapter.setSearchKey(null);
            shownUsers.clear();
            shownUsers.addAll(allFocusUsers);
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        // Events that arrive after finish() are ignored, including a late 206 result.
        if (isFinishing()) {
            return;
        }
        switch (event.code) {
            case 307:
                // The empty view is shown only on a network failure or null data, not for a list
                // that loads with no users.
                if (event.netInvalid || event.data == null) {
                    shownUsers.clear();
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    shownUsers.clear();
                    shownUsers.addAll((ArrayList<FocusUser>) event.data);
                    adapter.notifyDataSetChanged();
                }
                break;
            case 306:
            case 308:
                updateUserInfo((SparseArray<UserInfo>) event.data);
                break;
            case 206:
                // The tracker is told about the share before the result is checked, so failed
                // sends are counted too.
                progressTracker.sendShare(0);

                LoadingDialog2.dismiss();
                // When handleError() returns true, this event is fully dealt with and the activity
                // stays open.
                if (event.handleError()) {
                    return;
                }
                if (event.success) {
                    ToastUtils.showText(this, ResourceManager.getInstance().getString(R.string.share_success));
                    Analytics.reportShare(R.string.qsing_friends);
                    finish();
                }
                break;
        }
    }

    /**
     * Matches each shown row to the update by mUid and redraws only the rows that changed.
     * allFocusUsers holds the same FocusUser objects, so the new profile shows there as well.
     */
    private void updateUserInfo(SparseArray<UserInfo> userInfos) {
        int size = shownUsers.size();
        for (int i = 0; i < size; i++) {
            FocusUser uf = shownUsers.get(i);
            UserInfo user = userInfos.get(uf.mUid);
            if (user != null) {
                uf.mUserInfo = user;
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Passes the tapped user's uid and nick on to the chat screen.
     */
    private void openPrivateChat(FocusUser focusUser) {
        if (focusUser != null) {
            Intent intent = new Intent(this, PrivateChatActivity.class);
            intent.putExtra("opposite_uid", focusUser.mUid);
            intent.putExtra("opposite_nick", focusUser.mUserInfo.nick);
            ActivityNavigator.startActivitySafely(this, intent);
        }
    }

    /**
     * Rows whose profile hasn't loaded yet are ignored, because both the chat and the share need
     * the nick.
     */
    @Override
    public void onItemClick(View view, int position) {
        FocusUser focusUser = shownUsers.get(position);
        if (focusUser.mUserInfo == null) {
            return;
        }
        if (selectType == 1) {
            openPrivateChat(focusUser);
        } else {
            targetUid = focusUser.mUid;
            targetNick = focusUser.mUserInfo.nick;
            showConfirmDialog();
        }
    }
}
