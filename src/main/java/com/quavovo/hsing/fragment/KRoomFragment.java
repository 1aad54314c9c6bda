package com.quavovo.hsing.fragment;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.agora.AccompanyPlayer;
import com.quavovo.hsing.agora.AgoraImpl;
import com.quavovo.hsing.database.RecentRoomStore;
import com.quavovo.hsing.dialog.RedEnvelopeDialog;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.KMicEventDispatcher;
import com.quavovo.hsing.event.KMicListener;
import com.quavovo.hsing.event.RoomEventDispatcher2;
import com.quavovo.hsing.event.RoomEventListener2;
import com.quavovo.hsing.gift.KtvGiftDialog;
import com.quavovo.hsing.listener.CardMuteListener;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KGiftMoney;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomInfo;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.MsgItem;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.BoundedList;
import com.quavovo.hsing.utils.GiftSender;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.MsgListView;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.BarrageView;
import com.quavovo.hsing.views.ChatInputLayout;
import com.quavovo.hsing.views.HostTalkView;
import com.quavovo.hsing.views.KRoomChatInputLayout;
import com.quavovo.hsing.views.KRoomDrawerLayout;
import com.quavovo.hsing.views.KRoomRadioChatInputLayout;
import com.quavovo.hsing.views.KRoomRadioLiveLayout;
import com.quavovo.hsing.views.KRoomTopLayout;
import com.quavovo.hsing.views.KroomBtLayout;
import com.quavovo.hsing.views.KroomPKLayout;
import com.quavovo.hsing.views.KroomRadioBtLayout;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.card.KRoomUserCardDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.playback.RecordSession;

/**
 * The K room (or radio room) session, hosted by KRoomWrapperActivity and owned by KRoomHandler,
 * which creates it and is told to exit through setExitCallback. The room comes from the host
 * activity's intent: "extra_kroom_info" (KRoom) or "extra_kroom_id" with "extra_kroom_name".
 *
 * The screen is made of the room views: KRoomTopLayout (the singer's picture), KroomPKLayout
 * (lyrics and PK), KroomBtLayout (singer, audience, charm and star ranking; made by
 * KroomBtLayout.inflate), BarrageView, the message list (MsgListView), KRoomChatInputLayout (chat,
 * danmu, gift, mic menu and share; made by KRoomChatInputLayout.create) and the user drawer
 * (KRoomDrawerLayout). They reach the room through KRoomDialogManager, whose presenter this is.
 *
 * The room is joined once, when the fragment is first shown, and stays joined while the host
 * activity is closed (the "mini" button); release leaves it. The room's pushes (callback 17) and
 * the mic queue's (callback 18) are handed to the views on the main thread.
 */
public class KRoomFragment extends Fragment implements View.OnClickListener, EventBus.EventSubscriber,
        CardMuteListener, KRoomDialogManager.KRoomPresenter, RoomEventListener2, KMicListener,
        ChatInputLayout.ChatCallback, ChatInputLayout.DanmuCallback {

    private KRoomHandler exitCallback;
    private KRoom room;
    private int roomId;
    private boolean joined = false;
    private String password;
    private boolean muted = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final KRoomDialogManager dialogManager = KRoomDialogManager.getInstance();

    private KRoomDrawerLayout drawerLayout;
    private KRoomTopLayout topLayout;
    private KRoomRadioLiveLayout radioLayout;
    private KroomPKLayout pkLayout;
    private KroomBtLayout btLayout;
    private KRoomChatInputLayout chatInput;
    private BarrageView barrageView;
    private MsgListView msgListView;
    private final BoundedList<MsgItem> msgList = new BoundedList<MsgItem>();
    private final ArrayList<KRoomUserInfo> users = new ArrayList<>();
    private final SongListFragment songListFragment = new SongListFragment();
    private KtvGiftDialog giftDialog;
    private RedEnvelopeDialog envelopeDialog;
    private KMicItem currentMic;
    private KMicItem singing;
    private final HashMap<Integer, Song> ordered = new HashMap<>();

    public void setExitCallback(KRoomHandler callback) {
        exitCallback = callback;
    }

    public boolean isPkRunning() {
        return KMicJNI.getPKStatus() == 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readRoom(getActivity().getIntent());
        boolean isRadio = room != null && room.isRadio();
        View view = inflater.inflate(isRadio ? R.layout.fragment_kroom_radio : R.layout.fragment_kroom, container, false);
        drawerLayout = (KRoomDrawerLayout) view;
        drawerLayout.setPresenter(dialogManager);
        if (isRadio) {
            radioLayout = (KRoomRadioLiveLayout) view.findViewById(R.id.kroom_radio_live_layout);
            radioLayout.setPresenter(dialogManager);
            radioLayout.initViews();
        } else {
            topLayout = (KRoomTopLayout) view.findViewById(R.id.kroom_top_layout);
            topLayout.setPresenter(dialogManager);
            pkLayout = (KroomPKLayout) view.findViewById(R.id.kroom_pk_layout);
            pkLayout.setKRoomTopLayout(topLayout);
            pkLayout.setPresenter(dialogManager);
            pkLayout.setSubViewOnClickListener(this);
        }
        barrageView = (BarrageView) view.findViewById(R.id.kroom_barrage_view);

        ViewGroup btContainer = (ViewGroup) view.findViewById(R.id.kroom_bt_container);
        btLayout = KroomBtLayout.inflate(isRadio, btContainer);
        btContainer.addView(btLayout);
        btLayout.setPresenter(dialogManager);

        msgListView = new MsgListView(dialogManager, msgList);
        msgListView.init((ViewGroup) view.findViewById(isRadio ? R.id.kroom_radio_live_content_layout : R.id.kroom_msg_layout));

        ViewGroup chatContainer = (ViewGroup) view.findViewById(R.id.kroom_chat_container);
        chatInput = KRoomChatInputLayout.create(isRadio, chatContainer);
        chatContainer.addView(chatInput);
        chatInput.setKroomPresenter(dialogManager);
        chatInput.setCallbacks(this, this);
        chatInput.setOnClickProxy(this);
        chatInput.setHostTalkView((HostTalkView) view.findViewById(R.id.kroom_host_talk));
        chatInput.setKRoomSongListFragment(songListFragment);
        if (isRadio) {
            Bundle args = new Bundle();
            args.putInt("extra_from_type", 1);
            songListFragment.setArgs(args);
            radioLayout.setBtLayout((KroomRadioBtLayout) btLayout);
            radioLayout.setChatInputLayout((KRoomRadioChatInputLayout) chatInput);
            radioLayout.setIKRoomSubViewOnClickListener(this);
        } else {
            view.findViewById(R.id.kroom_order_song).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (room != null && !room.isRadio()) {
            btLayout.setKRoom(room);
        }
        // No push or request in the tree carries the room's star level: the star ranking opens
        // at level 0.
        btLayout.updateStar(0, 0, 0);
        if (!joined && roomId != 0) {
            EventBus.getInstance().register(this, new int[]{6606, 6110, 6611});
            RoomEventDispatcher2.getInstance().addListener(this);
            KMicEventDispatcher.getInstance().addListener(this);
            dialogManager.setPresenter(this);
            dialogManager.createPopups(this, room != null && room.isRadio(), false);
            password = getActivity().getIntent().getStringExtra("extra_kroom_pwd");
            joinRoom();
        }
    }

    private void readRoom(Intent intent) {
        if (intent == null) {
            return;
        }
        KRoom info = (KRoom) intent.getSerializableExtra("extra_kroom_info");
        if (info != null) {
            room = info;
            roomId = info.getRid();
        } else if (intent.getIntExtra("extra_kroom_id", 0) != 0) {
            roomId = intent.getIntExtra("extra_kroom_id", 0);
        }
    }

    /**
     * The user's properties go first, then the join; both run off the main thread. The result
     * arrives as a room push (callback 17).
     */
    private void joinRoom() {
        joined = true;
        if (room != null) {
            KRoomHandler.getInstance().setRoomAndNotify(room);
        }
        final UserInfo me = UserInfoManager.getInstance().getCurrentUser();
        final String token = HSingApplication.getInstance().getToken();
        final String host = room != null && room.isRadio() ? ApiConfig.radioHost : ApiConfig.ktvHost;
        final String password = this.password;
        ThreadPoolManager.getInstance().executeShort(new Runnable() {
            @Override
            public void run() {
                KRoomJNI.pushRoomUserProperties(me, false);
                KRoomJNI.setPropers();
                KRoomJNI.joinRoom(host, me.uid, token, me.nick, me.headImg, roomId,
                        password != null ? password : "", false);
            }
        });
    }

    /** The chat bar's line goes to the room, which sends it back to everyone in it (605). */
    @Override
    public void onMessageSend(String text) {
        if (!joined) {
            return;
        }
        if (!KRoomJNI.sendText(0, text, "")) {
            ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString(R.string.kroom_silence));
        }
    }

    @Override
    public void onPanelClosed() {
    }

    /**
     * The danmu line is paid for first (GiftSender.sendBarrage; too few coins shows the room's
     * charge tip); once paid (event 6611) it goes to the room with its sessionId in the message's
     * "barrage" property.
     */
    @Override
    public void onDanmuSend(String text) {
        KRoomInfo info = KRoomJNI.fetchKRoomInfo();
        if (info != null) {
            GiftSender.getInstance().sendBarrage(info.getRoomId(), "ktv", text);
        }
    }

    /**
     * The chat bar's own items (gift 1, share 5) come here through its click proxy, and so does
     * the room's order-song button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 1:
                showGiftDialog();
                break;
            case 5:
                dialogManager.showInvitePopup(v);
                break;
            case R.id.kroom_order_song:
                if (!songListFragment.isAdded()) {
                    KRoomUserInfo me = KRoomJNI.fetchKRoomUserInfo(KRoomJNI.getMyUid());
                    Bundle args = new Bundle();
                    args.putInt("extra_from_type", 0);
                    args.putInt("extra_my_role", me != null ? me.getRole() : 10);
                    KRoomInfo info = KRoomJNI.fetchKRoomInfo();
                    args.putInt("EXTRA_PK_MODE", info != null && info.getPropers() != null ? info.getPropers().getPk() : 0);
                    songListFragment.setArgs(args);
                    songListFragment.show(getActivity().getSupportFragmentManager(), "KRoomSongListFragment");
                }
                break;
            default:
                break;
        }
    }

    private void showGiftDialog() {
        KRoomInfo info = KRoomJNI.fetchKRoomInfo();
        if (info == null) {
            return;
        }
        if (giftDialog != null) {
            giftDialog.release();
        }
        giftDialog = new KtvGiftDialog(getActivity(), info.getRoomId(), false);
        giftDialog.setTargetUid(currentMic != null ? currentMic.getUid() : -1);
        giftDialog.showAtLocation(chatInput, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public void onBackPressed() {
        if (chatInput != null && chatInput.getChatBottomBarLayout().getVisibility() == View.VISIBLE) {
            chatInput.hideInput();
            return;
        }
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END, false);
            return;
        }
        dialogManager.showExitDialog(KMicJNI.isUserOnMicQueue());
    }

    /**
     * Results of the screens the room's share opened (KRoomHandler hands them on) reach the share.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dialogManager.handleShareResult(requestCode, resultCode, data);
    }

    /**
     * Leaves the room for good and closes the room screen if it is showing.
     */
    public void release() {
        EventBus.getInstance().unregister(this);
        RoomEventDispatcher2.getInstance().removeListener(this);
        KMicEventDispatcher.getInstance().removeListener(this);
        if (joined) {
            joined = false;
            // Left at once (the library only queues it), so a room joined next comes after it.
            KRoomJNI.leaveRoom();
            AgoraImpl.getInstance().stopChannel();
            // The talk room's order list (OrderSongListDialog) stops hearing the sound library.
            AgoraImpl.setCallBack(null);
        }
        if (singing != null) {
            stopSinging();
        }
        if (giftDialog != null) {
            giftDialog.release();
        }
        if (btLayout != null) {
            btLayout.release();
        }
        if (topLayout != null) {
            topLayout.release();
        }
        if (radioLayout != null) {
            radioLayout.release();
        }
        if (pkLayout != null) {
            pkLayout.release();
        }
        if (barrageView != null) {
            barrageView.stop();
        }
        if (drawerLayout != null) {
            drawerLayout.detachListener();
        }
        // The room's dialogs were built on this room's screen: the next room gets a fresh manager.
        dialogManager.release();
        exitCallback = null;
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Filters apply to the live camera picture (KroomPKLayout's face effect button).
     */
    public void switchFilter(int index) {
    }

    /**
     * The password typed in RoomPwdDialog (KRoomDialogManager's guest menu): the room is joined
     * again with it.
     */
    @Override
    public void sendMessage(String text) {
        password = text;
        joinRoom();
    }

    /**
     * The user card of someone in the room (from the audience, the drawer or the singer); an
     * admin or the owner gets the manager entry on the cards of lower roles.
     */
    @Override
    public void kickUser(KRoomUserInfo user) {
        if (user == null || getActivity() == null) {
            return;
        }
        KRoomUserInfo me = KRoomJNI.fetchKRoomUserInfo(KRoomJNI.getMyUid());
        int myRole = me != null ? me.getRole() : 10;
        int relation = user.getUid() == KRoomJNI.getMyUid() ? 1 : (myRole == 400 || myRole == 500) && myRole > user.getRole() ? 5 : 2;
        KRoomUserCardDialog card = new KRoomUserCardDialog(getActivity(), relation, 0);
        card.setClickListener(this);
        card.setCallback(new KRoomUserCardDialog.Callback() {
            @Override
            public void onBeforeLoad() {
            }
        });
        card.show();
        card.showUserInfo(user);
    }

    @Override
    public void rejoinRoom() {
        joinRoom();
    }

    @Override
    public void reconnect() {
        joinRoom();
    }

    @Override
    public void exitRoom() {
        EventBus.EventMessage message = new EventBus.EventMessage(6602);
        message.payloadH = true;
        EventBus.getInstance().post(message);
    }

    @Override
    public KMicItem getCurrentMicItem() {
        return currentMic;
    }

    @Override
    public boolean checkPermission(int type) {
        return true;
    }

    /** The singer's "stop" (KroomPKLayout's close, confirmed): the song leaves the mic. */
    @Override
    public void closeMic() {
        if (topLayout != null) {
            topLayout.leaveMic();
        }
    }

    @Override
    public void enterNewRoom() {
    }

    /** The "mini" button: the room screen closes, the room stays joined. */
    @Override
    public void resume() {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    public void refreshRoom() {
        drawerLayout.closeDrawer(GravityCompat.END, false);
    }

    /** The audience count opens the user drawer. */
    @Override
    public void switchMicMode() {
        KRoomJNI.getUserListMore(0, 20);
        drawerLayout.openDrawer(GravityCompat.END, false);
    }

    /** A radio room's host starts a live (RadioLiveCreateActivity, through the live view). */
    @Override
    public void startLive() {
        if (radioLayout != null) {
            radioLayout.startLive();
        }
    }

    /**
     * The card's admin entries ("manager" puts the user out of the room for ten minutes, "ban to
     * post" silences the user), the mic menu's entries (mic on/off, leave the mic), the radio
     * menu's share and a tapped PK or seat portrait (the user's card).
     */
    @Override
    public void onAction(int viewId, KRoomUserInfo user) {
        if (viewId == R.id.kroom_mic_panel_switch_tv) {
            muted = !muted;
            AgoraImpl.getInstance().setMicMuted(muted);
            chatInput.setMute(muted);
            dialogManager.updatePopupState(!muted, false);
            return;
        }
        if (viewId == R.id.kroom_mic_panel_seat_tv) {
            if (currentMic != null && currentMic.isMyMic()) {
                dialogManager.showCancelDialog(R.string.sure_stop_show);
            } else if (KMicJNI.isUserOnMicQueue()) {
                dialogManager.showExitDialog(true);
            }
            return;
        }
        if (viewId == R.id.kroom_radio_share) {
            dialogManager.showInvitePopup(chatInput);
            return;
        }
        if (user == null) {
            return;
        }
        if (viewId == R.id.kroom_card_manager_tv) {
            KRoomJNI.kickUser(user.getUid(), 10, "");
        } else if (viewId == R.id.kroom_card_mute_tv) {
            KRoomJNI.setRole(user.getUid(), 2000);
        } else if (viewId == R.id.kroom_pk_portrait1 || viewId == R.id.kroom_pk_portrait2 || viewId == R.id.item_radio_seat_portrait) {
            kickUser(user);
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        if (event.code == 6606 && event.payloadH instanceof KRoom) {
            KRoom updated = (KRoom) event.payloadH;
            if (updated.getRid() == roomId) {
                room = updated;
                // a radio room's views read its owner, known once in the room (600 sets them)
                if (radioLayout == null) {
                    btLayout.setKRoom(room);
                }
            }
        } else if (event.code == 6110 && event.data instanceof Song) {
            // a song picked in the song list joins the queue (payloadH 1 = video); the queue holds
            // the song for its length (prepareSong puts it in SongTime, in ms)
            Song song = (Song) event.data;
            int video = event.payloadH instanceof Integer ? (Integer) event.payloadH : 0;
            int seconds = KRoomHandler.getInstance().prepareSong(song) ? (int) (song.SongTime / 1000) : 0;
            ordered.put(song.getMusicId(), song);
            if (!KMicJNI.joinQueue(song.getMusicId(), video, song.getSongName(), song.getLyricUrl(), seconds)) {
                ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString(R.string.hsing_net_fail));
            }
        } else if (event.code == 6611 && event.success) {
            try {
                JSONObject extra = new JSONObject().put("barrage", event.payloadI);
                KRoomJNI.sendText(0, (String) event.payloadH, extra.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void addMessage(MsgItem item) {
        msgList.add(item);
        msgListView.onMsgListChanged();
    }

    /** The head of the queue sings: the singer views follow it. */
    private void showMic(KMicItem mic) {
        currentMic = mic;
        if (radioLayout != null) {
            return;
        }
        Song song = mic != null ? ordered.get(mic.getSong()) : null;
        btLayout.setCurrentMic(mic);
        topLayout.setCurrentMic(mic, song);
        pkLayout.bindMicItem(mic, song);
    }

    private void showUsers() {
        drawerLayout.setUsers(users);
        btLayout.setAudienceList(users);
        btLayout.setUserNum(KRoomJNI.getUserNum());
    }

    // ---- the room's pushes (callback 17), on the protocol's thread ----

    /** 600: in the room, now among the recent rooms; the users present come as 608. */
    @Override
    public void onRoomCodeData(int code, JSONObject json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                KRoomHandler.getInstance().setCurrentUserInfo(KRoomJNI.fetchKRoomUserInfo(KRoomJNI.getMyUid()));
                if (room != null) {
                    RecentRoomStore.getInstance().saveRoom(room);
                }
                KRoomJNI.getUserListMore(0, 100);
                KRoomJNI.getDynamicKey();
                if (radioLayout != null && room != null) {
                    // the radio views read the room's owner, known once in the room
                    btLayout.setKRoom(room);
                    radioLayout.setKRoom(room);
                }
                showMic(KMicJNI.fetchFirstMicItem());
            }
        });
    }

    /** 641: the voice channel and its key. */
    @Override
    public void onStringsData(final String first, final String second, JSONObject json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AgoraImpl.getInstance().joinChannel(first, second, false);
            }
        });
    }

    /** 608: start, num, users. */
    @Override
    public void onRoomUserList(final int code, int count, final List<KRoomUserInfo> list) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    users.clear();
                }
                users.addAll(list);
                showUsers();
            }
        });
    }

    /** 601: refused; a locked room asks for its password. */
    @Override
    public void onRoomTextEvent(int code, final int type, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showText(getActivity(), text);
                if (type == 402 || type == 407) {
                    joined = false;
                    dialogManager.showGuestMenu();
                } else {
                    KRoomHandler.getInstance().exitRoom(true);
                }
            }
        });
    }

    @Override
    public void onUserEnter(KRoomUserInfo user) {
        updateUser(user, false);
    }

    @Override
    public void onUserLeave(KRoomUserInfo user) {
        updateUser(user, true);
    }

    /** 615: role changed. */
    @Override
    public void onUserPair(KRoomUserInfo user, KRoomUserInfo to) {
        updateUser(user, false);
    }

    private void updateUser(final KRoomUserInfo user, final boolean left) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = users.size() - 1; i >= 0; i--) {
                    if (users.get(i).getUid() == user.getUid()) {
                        users.remove(i);
                    }
                }
                if (!left) {
                    users.add(user);
                }
                showUsers();
            }
        });
    }

    /** 605: msg, from, to; a paid danmu ("barrage") also flies over the room. */
    @Override
    public void onNamedPairData(final String name, final KRoomUserInfo from, final KRoomUserInfo to, int code, final JSONObject json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                addMessage(new MsgItem(from, to, name, MsgItem.MSG_TYPE_CHAT));
                if (json != null && json.has("barrage")) {
                    barrageView.addMessage(from, name);
                }
            }
        });
    }

    /** 624: op, user, minutes, reason. */
    @Override
    public void onUserPairText(KRoomUserInfo from, final KRoomUserInfo to, int code, String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (to.getUid() == KRoomJNI.getMyUid()) {
                    ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString(R.string.you_be_kicked_by_owner));
                    joined = false;
                    KRoomHandler.getInstance().exitRoom(true);
                }
            }
        });
    }

    /** 628: gift, from, to, num. */
    @Override
    public void onGiftSent(final GiftBean gift, final KRoomUserInfo from, final KRoomUserInfo to, final int count, long time) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                addMessage(new MsgItem(from, to, "", MsgItem.MSG_TYPE_GIFT, gift.getSessionId(), count, gift.getName()));
                if (radioLayout != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("gift", gift);
                    bundle.putInt("num", count);
                    bundle.putSerializable("from", from);
                    bundle.putSerializable("to", to);
                    radioLive(13, bundle, 0, 0);
                }
                btLayout.showGiftCombo(from.getNick(), gift.getName());
                if (giftDialog != null) {
                    giftDialog.removePendingGift(gift.getSessionId());
                }
            }
        });
    }

    /** 659: red envelopes of the room, each with this user's open link. */
    @Override
    public void onObjectData(final Object data, JSONObject json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<KGiftMoney> envelopes = (List<KGiftMoney>) data;
                if (envelopes != null && !envelopes.isEmpty()) {
                    if (envelopeDialog == null) {
                        envelopeDialog = new RedEnvelopeDialog(getActivity());
                    }
                    envelopeDialog.bindGiftMoney(envelopes.get(0));
                    envelopeDialog.show();
                }
            }
        });
    }

    @Override
    public void onUserInfo(KRoomUserInfo user, JSONObject json) {
    }

    @Override
    public void onUserListChanged(List<KRoomUserInfo> list, JSONObject json) {
    }

    @Override
    public void onRoomState(int state) {
    }

    @Override
    public void onRoomClosed() {
    }

    @Override
    public void onRoomMessage(int code, String text) {
    }

    @Override
    public void onUserPairEvent(KRoomUserInfo from, KRoomUserInfo to, int code, JSONObject json) {
    }

    @Override
    public void onRoomStatus(int status) {
    }

    @Override
    public void onRoomReset() {
    }

    @Override
    public void onRoomMode(int mode) {
    }

    @Override
    public void onUserChanged(KRoomUserInfo user, JSONObject json) {
    }

    @Override
    public void onUserList(List<KRoomUserInfo> list) {
    }

    @Override
    public void onUserListUpdated(List<KRoomUserInfo> list, JSONObject json) {
    }

    @Override
    public void onRoomFullEvent(int code, int type, String title, int level, String content, int first, int second,
                                int third, int fourth, int fifth, String icon, String link, String extra, String message, JSONObject json) {
    }

    @Override
    public void onRoomTextData(int code, String text, JSONObject json) {
    }

    @Override
    public void onRoomCounts(int code, int members, int audience) {
    }

    @Override
    public void onRoomName(String name) {
    }

    @Override
    public void onRoomEventFive(int code, int first, int second, int third, int fourth, JSONObject json) {
    }

    /** 653: the seated users; in a radio room's seat mode each takes its seat (45). */
    @Override
    public void onUserListData(final List<KRoomUserInfo> list, JSONObject json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (list != null && KRoomHandler.getInstance().isReadOnly()) {
                    for (KRoomUserInfo user : list) {
                        radioLive(45, user, 0, 0);
                    }
                }
            }
        });
    }

    @Override
    public void onUserUpdate(KRoomUserInfo user) {
    }

    @Override
    public void onUserData(KRoomUserInfo user, JSONObject json) {
    }

    @Override
    public void onRoomTip(int code, String text) {
    }

    @Override
    public void onRoomData(int code, JSONObject json) {
    }

    @Override
    public void onUserPairData(KRoomUserInfo from, KRoomUserInfo to, int code, JSONObject json) {
    }

    @Override
    public void onRoomUserPair(int code, KRoomUserInfo from, KRoomUserInfo to) {
    }

    @Override
    public void onRoomStringEvent(int code, String text) {
    }

    @Override
    public void onRoomCodeText(int code, String text) {
    }

    /** 631: a radio live starts (host, key, channel, title, tag): the host's own (29) or another's (30). */
    @Override
    public void onUserStrings(final KRoomUserInfo user, String first, String second, final String title, String tag, final JSONObject json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (user.getUid() == KRoomJNI.getMyUid()) {
                    radioLive(29, json != null ? json : new JSONObject(), 0, 0);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ainfo", user);
                    bundle.putString("title", title);
                    radioLive(30, bundle, 0, 0);
                }
            }
        });
    }

    /** 644: the live running when one joins (title, channel, tag, key, host, members). */
    @Override
    public void onNamedListEvent(final String title, String channel, String tag, String key, final KRoomUserInfo user, final List<KRoomUserInfo> list, final JSONObject json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putSerializable("ainfo", user);
                bundle.putString("title", title);
                bundle.putSerializable("list", list != null ? new ArrayList<KRoomUserInfo>(list) : new ArrayList<KRoomUserInfo>());
                bundle.putInt("mode", json != null ? json.optInt("mode") : 0);
                radioLive(27, bundle, 0, 0);
            }
        });
    }

    /** 632: the live ended (by whom, charm, seconds, listeners, max online): its summary. */
    @Override
    public void onUserEventFive(final KRoomUserInfo user, final int charm, final int seconds, final int listeners, int maxOnline, JSONObject json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putSerializable("opinfo", user);
                bundle.putInt("time", seconds);
                bundle.putInt("roomId", roomId);
                radioLive(31, bundle, listeners, charm);
            }
        });
    }

    /** Hands a room push to the radio live view in the form its handleMessage reads. */
    private void radioLive(int what, Object obj, int arg1, int arg2) {
        if (radioLayout == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        radioLayout.handleMessage(msg);
    }

    @Override
    public void onRawData(JSONObject json) {
    }

    @Override
    public void onRoomStringData(int code, String text, JSONObject json) {
    }

    @Override
    public void onRoomCode(int code) {
    }

    @Override
    public void onUserPairWithData(int code, KRoomUserInfo from, KRoomUserInfo to, JSONObject json) {
    }


    @Override
    public void onUserEventData(KRoomUserInfo user, int code, JSONObject json) {
    }

    @Override
    public void onRoomNotice(int code) {
    }

    @Override
    public void onRoomFlags(boolean first, boolean second) {
    }

    @Override
    public void onRoomLevel(int level) {
    }

    @Override
    public void onRoomPair(int first, int second) {
    }

    // ---- the mic queue's pushes (callback 18), on the protocol's thread ----

    /** 711: the queue; its head sings. */
    @Override
    public void onMicListUpdate(int state, List<KMicItem> mics) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showMic(KMicJNI.fetchFirstMicItem());
            }
        });
    }

    /** 707: a song ended (its time was up, or its singer closed the show); one's own turn stops. */
    @Override
    public void onMicEnd(final int micId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (singing != null && singing.getId() == micId) {
                    stopSinging();
                }
                showMic(KMicJNI.fetchFirstMicItem());
            }
        });
    }

    /**
     * 701: a song starts. On one's own audio turn a RecordSession plays its accompaniment and sends
     * it with the microphone into the room; the top layout holds it, and the PK layout's lyric
     * thread shows its place (the singer's clock and lyric). A video turn's accompaniment goes into
     * the room's voice channel.
     */
    @Override
    public void onMicItemUpdate(final KMicItem item, int order) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showMic(item);
                if (item.isMyMic()) {
                    Song song = ordered.get(item.getSong());
                    if (song != null) {
                        singing = item;
                        if (item.isVideo()) {
                            AccompanyPlayer.getInstance().playAccompany(KRoomHandler.getInstance().getSongFilePath(song), false, false);
                        } else if (topLayout != null) {
                            // the KTV stream (0); the song's level (erlo) scales its accompaniment, as in the
                            // record screens' mixes
                            RecordSession session = new RecordSession(0);
                            session.start(0, KRoomHandler.getInstance().getSongFilePath(song), null, song.erlo, null, null, KRoomJNI.getBitRate(), false, false, false);
                            topLayout.setAudioRecoder(session);
                            pkLayout.startLyricThread();
                        }
                    }
                    ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString(R.string.mic_your_turn) + ": " + item.getSongName());
                }
            }
        });
    }

    /**
     * One's own turn ends: an audio turn's RecordSession stops (flushed: its encoder is done before
     * its file closes) and the top layout lets it go; a video turn's accompaniment stops.
     */
    private void stopSinging() {
        if (topLayout != null && topLayout.audioRecorder != null) {
            pkLayout.stopLyricThread();
            topLayout.audioRecorder.stop(true);
            topLayout.setAudioRecoder(null);
        } else {
            AccompanyPlayer.getInstance().stop();
        }
        singing = null;
    }

    /** 712: the PK round's two singers and tickets; state 2 is its result. */
    @Override
    public void onPkListUpdate(final int state, final List<KMicItem> mics, List<KMicItem> nextMics) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mics == null || mics.size() < 2) {
                    return;
                }
                if (state == 2) {
                    dialogManager.showMicList(2, new ArrayList<KMicItem>(mics));
                } else {
                    pkLayout.setPkMode(true);
                    pkLayout.updateSeats(state, mics);
                }
            }
        });
    }

    @Override
    public void onCharmUpdate(long charm, long count, int percent) {
    }

    @Override
    public void onMicScoreUpdate(int itemId, int time, int perfects, int score, long total, int percent) {
    }

    @Override
    public void onMicReport(int micId, String voiceData, KRoomUserInfo info, int response, int charm, KRoomUserInfo operator, String song, long duration, int watchers, int errors) {
    }

    @Override
    public void onMicUserUpdate(int micId, int order, int operator, KRoomUserInfo info) {
    }

    @Override
    public void onMicOpened(int mode) {
    }

    @Override
    public void onMicQuit(int userId) {
    }

    @Override
    public void onMicLocked(int micId) {
    }

    @Override
    public void onMicsCleared() {
    }

    @Override
    public void onMicNotice(int notice, String info) {
    }
}
