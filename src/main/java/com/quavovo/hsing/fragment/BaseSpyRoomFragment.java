/*
 * Base fragment for a "who is the spy" game room: it joins or creates a room through native
 * GRoomJNI calls on a pool thread, then receives room, voice-engine, service and event-bus
 * callbacks. Callbacks that carry UI work are turned into Message codes on uiHandler, and
 * handleMessage runs the shared UI steps (seats, chat list, gifts, error dialogs) before passing
 * every surviving message to the subclass through handleExtraMessage. onActivityCreated fixes the
 * order: registerListeners creates uiHandler and the chat list, then initViews builds views over
 * them, then startJoinRoom. uiHandler being null after exitRoom or onDestroy silently drops later
 * callbacks, the exiting flag filters messages during a room switch, and gameStarted is mirrored
 * into GRoomJoinManager.
 */
package com.quavovo.hsing.fragment;

import JNI.pack.GRoomJNI;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BasicActivity;
import com.quavovo.hsing.adapter.SpyMsgAdapter;
import com.quavovo.hsing.agora.GameAgoraEngine;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.dialog.SpySendDialog;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.RoomEventDispatcher;
import com.quavovo.hsing.event.RoomEventListener;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.model.GRoomVoteInfo;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.SpyMsg;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.room.RoomController;
import com.quavovo.hsing.service.HSingService;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.BoundedList;
import com.quavovo.hsing.utils.DeviceInfo2;
import com.quavovo.hsing.utils.GRoomJoinManager;
import com.quavovo.hsing.utils.GiftAnimationQueue;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.SpyApiClient;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.ChatInputLayout;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.GRoomChatInputLayout;
import com.quavovo.hsing.views.GiftAniTitle;
import com.quavovo.hsing.views.GiftAniView;
import com.quavovo.hsing.views.InterceptRelativeLayout;
import com.quavovo.hsing.views.KRoomLoadingLayout;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ShowGift;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 谁是卧底房间的基类
 */

public abstract class BaseSpyRoomFragment extends BaseFragment implements RoomEventListener, Handler.Callback, GameAgoraEngine.GameChannelListener, View.OnClickListener, EventBus.EventSubscriber, InterceptRelativeLayout.TouchWatcher, HSingService.ServiceCallback, ChatInputLayout.ChatCallback, ViewTreeObserver.OnGlobalLayoutListener, RoomController.UiCallback {

    /**
     * Set by switchRoom and cleared when message 1 or 2 arrives; while true, handleMessage drops
     * every other code and onEvent ignores all events, so leftovers from the old room are not
     * shown.
     */
    private boolean exiting;

    /**
     * Read from the arguments in onActivityCreated and reset to false by switchRoom, so a switched
     * or reconnecting join never creates a room.
     */
    private boolean isCreator = false;//是否创建者
    /**
     * Read from the arguments in onActivityCreated; switchRoom sets it to 0 before joining again.
     */
    private int roomId;//房间 id

    protected InterceptRelativeLayout roomLayout;
    protected RoomController roomController;
    private View contentLayout;
    protected GRoomChatInputLayout chatInputLayout;
    /**
     * Set through event 7005, cleared whenever shouldIntercept collapses the input; onMessageSend
     * sends to its uid, or to 0 when it is null.
     */
    private GRoomUserInfo replyTarget;
    /**
     * Backing list shared with msgAdapter; created in registerListeners, appended on the handler
     * thread and cleared by leaveRoom.
     */
    private BoundedList<SpyMsg> spyMsgList;
    protected SpyMsgAdapter msgAdapter;
    protected RecyclerView msgRecyclerView;
    /**
     * Created in registerListeners and set to null by exitRoom and onDestroy; each callback that
     * posts a message checks it first, so nothing is queued after teardown.
     */
    protected Handler uiHandler;
    protected KRoomLoadingLayout loadingLayout;
    /**
     * True from message 1 with a cur_stage or message 5 until message 10; each change is copied
     * into GRoomJoinManager, and while true, kicks are refused and back handling is told a game is
     * running.
     */
    protected boolean gameStarted;
    //会放的礼物
    private ShowGift giftView;
    /**
     * Tried first for every incoming gift; only when its enqueueGift returns false does giftView
     * queue the gift instead.
     */
    private GiftAnimationQueue giftAnimController;
    //礼物动画
    private GiftAniView giftAniView;
    private GiftAniTitle giftTitleView;

    /**
     * 由子类刷新房间界面
     */
    protected abstract void refreshRoomViews();

    @Override
    public void onClick(View view) {
    }

    /**
     * 设置被回复人
     *
     * @param replyTarget 被回复人
     */
    private void setReplyTarget(GRoomUserInfo replyTarget) {
        this.replyTarget = replyTarget;
        // The controller is notified before the input shows the reply target, so it can react
        // first.
        roomController.onReplyStart();
        chatInputLayout.setReply(replyTarget);
    }

    /**
     * 进入k歌房
     *
     * @param kroomId k歌房id
     */
    private void enterKRoom(int kroomId) {
        // exitRoom finishes the activity before the event is posted, so the target room is opened
        // by whoever handles event 6601; with an id of 0 or less, as onLeaveRequested passes, only
        // the exit happens.
        exitRoom();
        if (kroomId > 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("extra_kroom_id", kroomId);
            EventBus.EventMessage message = new EventBus.EventMessage(6601);
            message.payloadI = bundle;
            EventBus.getInstance().post(message);
        }
    }


    protected abstract void onEventHandled(EventBus.EventMessage eventMessage);

    @Override
    public void onReset() {
        // Goes through onTimeout with uid -1, so message 6 is posted; the base switch has no case
        // for it and only handleExtraMessage sees it.
        onTimeout(-1);
    }


    /**
     * 退出房间（通用流程）
     */
    protected void exitRoom() {
        // Every callback source is unregistered first so nothing reaches the fragment during
        // teardown; the handler is emptied and nulled before leaveRoom, and the activity is
        // finished last. Needs registerListeners to have run, since leaveRoom clears spyMsgList.
        GRoomJoinManager.getInstance().setConfirmed(false);
        GameAgoraEngine.getInstance().removeCallback(this);
        RoomEventDispatcher.getInstance().removeListener(this);

        HSingService service = HSingApplication.getInstance().getHSingService();
        if (service != null) {
            service.unregisterCallback(this);
        }
        EventBus.getInstance().unregister(this);

        if (giftAnimController != null) {
            giftAnimController.clearQueue();
        }

        if (uiHandler != null) {
            // Passing null removes every pending callback and message of this handler, including
            // delayed chat messages from postDelayedMessage.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }

        if (roomController != null) {
            roomController.release();
        }

        //离开房间
        leaveRoom();

        getActivity().finish();
    }

    /**
     * 注册消息和事件的监听器
     */
    protected void registerListeners() {
        // Registers the fragment with all callback sources that exitRoom and onDestroy later
        // remove, and builds uiHandler and the chat list that initViews and joinRoom depend on.
        setHasOptionsMenu(true);
        GameAgoraEngine.getInstance().setCallback(this);
        RoomEventDispatcher.getInstance().addListener(this);

        HSingService service = HSingApplication.getInstance().getHSingService();
        if (service != null) {
            service.registerCallback(this);
        }

        // onEvent acts itself on 7001, 7002, 7005, 7014, 7015 and 7017; the other registered codes
        // only reach the subclass through onEventHandled.
        EventBus.getInstance().register(this, new int[]{7001, 7002, 7004, 7005, 7006, 7007, 7008, 7008, 7007, 7014, 7015, 7017});

        roomController = RoomController.getInstance();
        roomController.setUiCallback(this);
        // The handler uses this fragment as its Callback and the looper of the calling thread, so
        // every posted code is handled by handleMessage on that thread.
        uiHandler = new Handler(this);

        // Built here and not in initMessageList because the adapter takes this list and leaveRoom
        // clears it.
        spyMsgList = new BoundedList<>();
        spyMsgList.setRemoveIndex(0);
    }

    /**
     * 初始化界面
     */
    protected void initViews() {
        // initMainLayout must come before initChatInput and initMessageList, which both use
        // roomLayout.
        initToolbar();
        initMainLayout();
        initLoadingLayout();
        initChatInput();
        initMessageList();
        initGiftViews();
    }

    /**
     * 初始化标题栏
     */
    private void initToolbar() {

        setTitle("");
        //设置toolbar透明
        getView().findViewById(R.id.real_tool_bar).setBackgroundColor(0);
        getView().findViewById(R.id.tool_bar_line).setVisibility(View.GONE);
    }

    /**
     * 初始化聊天内容
     */
    private void initMessageList() {

        msgAdapter = new SpyMsgAdapter(getActivity(), spyMsgList);
        msgRecyclerView = (RecyclerView) roomLayout.findViewById(R.id.spy_msg);
        msgRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        msgRecyclerView.setAdapter(msgAdapter);
        msgRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Spacing by adapter position: with three messages, position 0 gets 0 top and 4dp
                // bottom, position 2 (the last) gets 4dp top and 0 bottom, and position 1 gets 4dp
                // on both sides. A single message takes the first branch only.
                int pos = parent.getChildAdapterPosition(view);
                if (pos == 0) {
                    outRect.top = 0;
                    outRect.bottom = ScreenUtils.dipToPx(4.0F);
                } else if (pos == spyMsgList.size() - 1) {
                    outRect.top = ScreenUtils.dipToPx(4.0F);
                    outRect.bottom = 0;
                } else {
                    outRect.top = ScreenUtils.dipToPx(4.0F);
                    outRect.bottom = ScreenUtils.dipToPx(4.0F);
                }
            }
        });
    }

    /**
     * 初始化底部编辑栏
     */
    private void initChatInput() {
        chatInputLayout = (GRoomChatInputLayout) getView().findViewById(R.id.spy_bottom_ll);
        chatInputLayout.setChatCallback(this);
        chatInputLayout.setOnClickProxy(this);
        // roomLayout watches the chat input and asks this fragment, through shouldIntercept,
        // whether a touch outside it should be consumed.
        roomLayout.setWatchView(chatInputLayout);
        roomLayout.setWatcher(this);
    }

    @Override
    public boolean shouldIntercept() {
        // Consumes the touch only when collapseInput reports it collapsed the input; then the
        // reply target is dropped too. onBackPressed and onMessageSend call it for the same
        // collapse.
        if (!chatInputLayout.collapseInput()) {
            return false;
        }
        replyTarget = null;
        return true;
    }

    /**
     * 初始化礼物动画
     */
    private void initGiftViews() {
        giftView = (ShowGift) getView().findViewById(R.id.showGift);
        giftView.applyStyle(0);
        giftTitleView = (GiftAniTitle) getView().findViewById(R.id.giftAniTitle);
        giftAniView = (GiftAniView) getView().findViewById(R.id.giftAniView);
        giftAniView.setTitleView(giftTitleView);
        // The animation queue drives giftAniView, which got its title view just above.
        giftAnimController = new GiftAnimationQueue();
        giftAnimController.setAniView(giftAniView);
    }


    /**
     * 初始化加载界面
     */
    private void initLoadingLayout() {
        loadingLayout = (KRoomLoadingLayout) getView().findViewById(R.id.loading_tatol_rlayout);
        loadingLayout.setText(getStringRes(R.string.groom_load_tip));
        //设置背景
        loadingLayout.setBg("spy_background");
        loadingLayout.setOnClickListener(this);
    }

    /**
     * 初始化主体
     */
    private void initMainLayout() {
        roomLayout = (InterceptRelativeLayout) getView().findViewById(R.id.main_layout);
        // Registers this fragment as global layout listener; onGlobalLayout is empty here.
        roomLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        Bitmap background = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.spy_background, null, null);
        contentLayout = roomLayout.findViewById(R.id.content_layout);
        // The decoded bitmap stays referenced by contentLayout until onDestroy sets the background
        // to null.
        contentLayout.setBackground(new BitmapDrawable(getResources(), background));
        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
        // Pins the content height to the screen height regardless of the parent's size.
        layoutParams.height = ScreenUtils.getScreenHeight();
        contentLayout.setLayoutParams(layoutParams);
    }

    protected abstract void onSeatUser(int person, GRoomUserInfo userInfo);

    /**
     * 启动进入房间流程
     */
    protected void startJoinRoom() {
        // First join is never a reconnection, so a creator goes through createRoom.
        joinRoom(false);
    }

    @Override
    public void onFailure(int errCode, String errMsg) {
        // Posts message 2 with the error code in arg1 and the text in obj; handleMessage maps some
        // codes to local strings.
        if (uiHandler != null) {
            Message message = Message.obtain(uiHandler, 2, errCode, 0, errMsg);
            message.sendToTarget();
        }
    }

    /**
     * 加入房间
     *
     * @param reconnection false：第一次加入房间；true：断线重连
     */
    protected void joinRoom(final boolean reconnection) {
        // The loading layout is shown and the current user and token are read on the calling
        // thread; the native calls run on a short-task pool thread and report back through the
        // callbacks.
        if (loadingLayout != null) {
            loadingLayout.show(null);
        }
        final UserInfo myInfo = UserInfoManager.getInstance().getCurrentUser();
        final String token = HSingApplication.getInstance().getToken();
        ThreadPoolManager.getInstance().executeShort(new Runnable() {
            @Override
            public void run() {
                // User properties are pushed before create or join.
                GRoomJNI.pushUserProperties(myInfo, reconnection);
                GRoomJNI.setPropers();
                String serverURL = ApiConfig.spyHost;
                // A room is created only by a creator on a first join; reconnections and joins
                // after switchRoom (which sets roomId to 0) go through joinRoom with roomId.
                if (isCreator && !reconnection) {
                    GRoomJNI.createRoom(serverURL, DeviceInfo2.getDeviceId(HSingApplication.getInstance()), myInfo.uid, token, myInfo.nick, myInfo.headImg);
                } else {
                    GRoomJNI.joinRoom(serverURL, DeviceInfo2.getDeviceId(HSingApplication.getInstance()), myInfo.uid, token, myInfo.nick, myInfo.headImg, roomId);
                }
            }
        });
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Messages for a missing or finishing activity are consumed without effect, and
        // handleExtraMessage is skipped too.
        if (getActivity() == null || getActivity().isFinishing()) {
            return true;
        }
        // During a room switch only the join result (1) and the failure (2) pass.
        if (exiting) {
            if (msg.what != 1 && msg.what != 2) {
                return true;
            }
        }

        switch (msg.what) {
            case 1:
                // Posted by onStatusWithProps with the props JSON; sets the title with the room
                // id, refreshes gold and posts message 3 for the local user.
                exiting = false;
                setTitle(String.format(Locale.US, getStringRes(R.string.spy_room_id_d), GRoomJNI.fetchGRoomInfo().getRoomId()));
                SpyApiClient.getInstance().requestGoldInfo();
                GRoomUserInfo me = GRoomJNI.fetchGRoomUserInfo(GRoomJNI.getMyUid());
                onUserJoin(me);
                JSONObject stageJson = (JSONObject) msg.obj;
                // Without a cur_stage the room is waiting, so readiness is reported and the stage
                // is untouched; with one the game is already under way, so it is marked started
                // and the stage goes to the subclass.
                if (stageJson == null || !stageJson.has("cur_stage")) {
                    GRoomJNI.gameReady();
                    break;
                }
                gameStarted = true;
                GRoomJoinManager.getInstance().setPending(gameStarted);
                onStageChanged(stageJson);
                break;
            case 2:
                exiting = false;
                int errCode = msg.arg1;
                String errMsg = (String) msg.obj;
                // Codes 10, 200 and 404 are replaced by local timeout, room-full and room-missing
                // strings; any other code keeps the text from onFailure.
                switch (errCode) {
                    case 10:
                        errMsg = ResourceManager.getInstance().getString(R.string.join_game_room_time_out);
                        break;
                    case 200:
                        //房间已满
                        errMsg = ResourceManager.getInstance().getString(R.string.room_is_full);
                        break;
                    case 404:
                        errMsg = ResourceManager.getInstance().getString(R.string.room_no_exit);
                        break;
                    default:
                        break;
                }
                // Any choice in the error dialog leaves the room and finishes the activity.
                roomController.showErrorDialog(errMsg, new ItemSelectListener() {
                    @Override
                    public void onItemSelected(DialogHandle dialog, int which) {
                        exitRoom();
                    }
                });
                break;
            case 3:
                GRoomUserInfo joinUser = (GRoomUserInfo) msg.obj;
                // When the joining user is the local one every seat is refreshed; otherwise only
                // that user's seat and empty seats.
                refreshUserList(joinUser.getUid() == GRoomJNI.getMyUid() ? null : joinUser);
                refreshRoomViews();
                break;
            case 4:
                // Chat from onChat.
                appendMessage((SpyMsg) msg.obj);
                break;
            case 5:
                gameStarted = true;
                GRoomJoinManager.getInstance().setPending(gameStarted);
                // Posted by onMessage; the string in obj is not read here.
                roomController.onGameStarted();
                break;
            case 8:
                // From onUserLeave: refreshes the leaving user's seat and every seat with uid 0.
                refreshUserList((GRoomUserInfo) msg.obj);
                refreshRoomViews();
                break;
            case 10:
                // From onSettlement: the game ends, gold is refreshed and all seats are redrawn;
                // the settlement bundle itself is left to handleExtraMessage.
                SpyApiClient.getInstance().requestGoldInfo();
                gameStarted = false;
                GRoomJoinManager.getInstance().setPending(gameStarted);
                refreshUserList(null);
                refreshRoomViews();
                break;
            case 22:
                // Posted by onRoomReset after the voice channel was left.
                roomController.showDisconnectDialog(getStringRes(R.string.connect_failed), getStringRes(R.string.kroom_exit));
                break;
            case 23:
                // Chat posted 100 ms late by postDelayedMessage.
                appendMessage((SpyMsg) msg.obj);
                break;
            case 25:
                // From onGift: any loading dialog is closed before the bundle is unpacked;
                // walletBalance is not read here.
                LoadingDialog2.dismissLoading();
                Bundle giftBundle = (Bundle) (msg.obj);
                GiftBean giftBean = (GiftBean) giftBundle.getSerializable("gift");
                showGiftAnim((GRoomUserInfo) giftBundle.getSerializable("from"), (GRoomUserInfo) giftBundle.getSerializable("to"), giftBean, giftBundle.getInt("num"));
                break;
            case 26:
                LoadingDialog2.dismissLoading();
                // From onNotice: result 10022 opens the not-enough-gold prompt; any other result
                // shows the reason as a toast unless it is empty.
                if (msg.arg1 == 10022) {
                    roomController.showGoldNotEnough();
                } else {
                    String failReason = (String) msg.obj;
                    if (!TextUtils.isEmpty(failReason)) {
                        ToastUtils.showText(getContext(), failReason);
                    }
                }
                break;
            case 12:
                // From onPropsError, with the result as sub-code: 0 marks the local user ready
                // and, when gifted is non-zero, refreshes gold and shows the send dialog with that
                // amount; 1 reports a failed ready; any other code shows the reason if there is
                // one.
                int subCode = msg.arg1;
                Bundle bundle = (Bundle) msg.obj;
                switch (subCode) {
                    case 0:
                        onPlayerReady(GRoomJNI.getMyUid(), true);
                        int gifted = bundle.getInt("gifted");
                        if (gifted != 0) {
                            SpyApiClient.getInstance().requestGoldInfo();
                            SpySendDialog spySendDialog = new SpySendDialog(getActivity());
                            spySendDialog.show();
                            spySendDialog.updateIngot(gifted);
                        }
                        break;
                    case 1:
                        roomController.showReadyFailed();
                        SpyApiClient.getInstance().requestGoldInfo();
                        break;
                    default:
                        String reason = bundle.getString("reason");
                        if (reason != null) {
                            roomController.showErrorDialog(reason, null);
                        }
                        break;
                }
                break;
            case 13:
                // arg1 holds the value onRoundStart received and is passed on as the uid.
                onPlayerReady(msg.arg1, true);
                break;
            case 14:
                // From onRemove: the uid in arg1 is marked not ready.
                onPlayerReady(msg.arg1, false);
                break;
            case 15:
                // From onKick; the state in obj is not read here.
                refreshRoomViews();
                break;
            default:
                break;
        }

        // Every message that passed the two checks above reaches the subclass, including codes
        // with no case here such as 6, 7, 11, 16, 17, 18 and 24.
        handleExtraMessage(msg);
        return true;
    }

    private void showGiftAnim(KRoomUserInfo from, KRoomUserInfo to, GiftBean gift, int giftNum) {
        if (!giftAnimController.enqueueGift(from, gift)) {
            giftView.enqueueGift(gift, giftNum, from, to, false);
        }
    }

    /**
     * 继承者处理custom事件
     *
     * @param msg 消息内容
     */
    protected abstract void handleExtraMessage(Message msg);

    @Override
    public void onRoundStart(int round) {
        if (uiHandler != null) {
            // Posts message 13 with round in arg1.
            Message msg = Message.obtain(uiHandler, 13, round, 0, null);
            msg.sendToTarget();
        }
    }

    @Override
    public void onJoinSuccess(boolean success) {
    }

    @Override
    public void onPhase(int uid) {
        // Posts message 11 with the uid as first argument and -1 as second, handled only by the
        // subclass.
        sendMessageWithArg(uid, -1);
    }

    @Override
    public void onReconnect() {
        // Leaves the native room first, then joins again with reconnection set, which always takes
        // the joinRoom path.
        GRoomJNI.leaveRoom();
        joinRoom(true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments must be present; the creator flag and room id are read before the join that
        // uses them.
        isCreator = getArguments().getBoolean("extra_groom_iscreate", false);
        roomId = getArguments().getInt("extra_groom_rid", 0);
        registerListeners();
        initViews();
        startJoinRoom();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (roomController != null) {
            roomController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true when the emoji panel or the bottom bar was open and has been closed; otherwise
     * the controller decides with the game state and whether the local user is out, and false is
     * returned.
     */
    public boolean onBackPressed() {
        if (chatInputLayout != null) {
            if (chatInputLayout.getEmojiLayout().getVisibility() == View.VISIBLE) {
                chatInputLayout.getChatInputLayout().hideEmojiPanel();
                return true;
            } else if (chatInputLayout.getChatBottomBarLayout().getVisibility() == View.VISIBLE) {
                shouldIntercept();
                return true;
            }
        }
        GRoomUserInfo myInfo = GRoomJNI.fetchGRoomUserInfo(GRoomJNI.getMyUid());
        // A user missing from the room counts as not out.
        boolean isOut = myInfo != null ? myInfo.isOut() : false;
        roomController.onBackPressed(gameStarted, isOut, 0);
        return false;
    }

    @Override
    public void onDestroy() {
        // Repeats the unregistering of exitRoom and detaches the controller's UI callback, but
        // neither leaves the room nor finishes the activity; clearing the background releases the
        // decoded bitmap.
        super.onDestroy();
        GameAgoraEngine.getInstance().removeCallback(this);
        RoomEventDispatcher.getInstance().removeListener(this);
        HSingService service = HSingApplication.getInstance().getHSingService();
        if (service != null) {
            service.unregisterCallback(this);
        }
        EventBus.getInstance().unregister(this);
        if (roomController != null) {
            roomController.setUiCallback(null);
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        //释放背景图
        if (contentLayout != null) {
            contentLayout.setBackground(null);
            contentLayout = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled, and only a denied first result shows the record error;
        // an empty result array is ignored.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                roomController.showRecordError(getStringRes(R.string.record_error_kroom));
            }
        }
    }


    protected abstract String getSecretWord();

    @Override
    public void onMessageSend(String message) {
        // Empty input is ignored, and without a network only a toast is shown and nothing is sent.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (!NetworkMonitor.isNetworkConnected()) {
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
            return;
        }

        //过滤换行符
        String finalWord = message.replaceAll("\r\n{1,}", " ");
        finalWord = finalWord.replaceAll("\r{1,}", " ");
        finalWord = finalWord.replaceAll("\n{1,}", " ");
        finalWord = finalWord.trim();
        //屏蔽本局词语
        String publicWord = getSecretWord();
        // replaceAll treats the current secret word as a pattern, and each match becomes a single
        // asterisk.
        if (publicWord != null) {
            finalWord = finalWord.replaceAll(publicWord, "*");
        }
        // Target uid 0 sends to the whole room.
        if (replyTarget != null) {
            GRoomJNI.sendText(replyTarget.getUid(), finalWord);
        } else {
            GRoomJNI.sendText(0, finalWord);
        }

        //添加到聊天列表
        GRoomUserInfo userInfo = GRoomJNI.fetchGRoomUserInfo(GRoomJNI.getMyUid());
        if (userInfo != null) {
            appendMessage(new SpyMsg(userInfo, replyTarget, finalWord, 1));
        }
        shouldIntercept();
    }

    /**
     * Queues chat as message 23 after 100 ms; dropped if the handler is gone.
     */
    protected void postDelayedMessage(SpyMsg msg) {
        if (uiHandler != null) {
            uiHandler.sendMessageDelayed(Message.obtain(uiHandler, 23, msg), 100);
        }
    }

    /**
     * 触发刷新法官
     *
     * @param judgeList 法官列表
     */
    protected void postUserList(List<Integer> judgeList) {
        // Message 18 has no case in handleMessage, so only the subclass receives the list.
        if (uiHandler != null) {
            uiHandler.sendMessage(Message.obtain(uiHandler, 18, judgeList));
        }
    }

    @Override
    public void onRoomReset() {
        // The voice channel is left at once; the disconnect dialog waits for message 22 on the
        // handler.
        AppLogger.info("TEST", "房间断线了");
        GameAgoraEngine.getInstance().leaveChannel();
        if (uiHandler != null) {
            uiHandler.sendEmptyMessage(22);
        }
    }

    @Override
    public void onClose() {
        if (uiHandler != null) {
            // Message 17 is handled only by the subclass.
            uiHandler.sendMessage(Message.obtain(uiHandler, 17));
        }
    }

    @Override
    public void onStatus(int result, String reason) {
        if (uiHandler != null) {
            // Message 24 with result in arg1 and reason in obj, handled only by the subclass.
            Message message = Message.obtain(uiHandler, 24, result, 0, reason);
            message.sendToTarget();
        }
    }

    @Override
    public void onResult(int result, String reason) {

    }

    @Override
    public void onUserLeave(GRoomUserInfo userInfo) {
        if (uiHandler != null) {
            Message message = Message.obtain(uiHandler, 8, userInfo);
            message.sendToTarget();
        }
    }

    @Override
    public void onNotice(int result, String reason) {
        if (uiHandler != null) {
            Message message = Message.obtain(uiHandler, 26, result, 0, reason);
            message.sendToTarget();
        }
    }

    @Override
    public void onMicToggled(boolean micOff) {
        // Pauses or resumes the voice engine directly, without going through the handler.
        GameAgoraEngine.getInstance().setPaused(micOff);
    }

    @Override
    public void onStatusWithProps(int result, String reason, JSONObject props) {
        // Joins the voice channel with reason and the result as text, starts with the microphone
        // muted, then hands the props to message 1 to finish the join on the handler thread.
        GameAgoraEngine.getInstance().joinChannel(reason, "" + result);
        GameAgoraEngine.getInstance().setMicMuted(true);
        if (uiHandler != null) {
            uiHandler.sendMessage(Message.obtain(uiHandler, 1, props));
        }
    }

    /**
     * 刷新座位上的用户
     *
     * @param userInfo 只刷新该用户所在的座位和空座位；null表示全部刷新
     */
    private void refreshUserList(GRoomUserInfo userInfo) {
        // List index is the seat number. With seats [5, 0, 9] and user 9, onSeatUser runs for seat
        // 1 (uid 0) and seat 2 (uid 9); with null, for all three. A null list does nothing.
        List<Integer> seatUids = GRoomJNI.fetchPlayerUids();
        if (seatUids == null) {
            return;
        }
        for (int i = 0; i < seatUids.size(); i++) {
            int seatUid = seatUids.get(i).intValue();
            if (userInfo != null) {
                if (userInfo.getUid() == seatUid || seatUid == 0) {
                    onSeatUser(i, GRoomJNI.fetchGRoomUserInfo(seatUid));
                }
            } else {
                onSeatUser(i, GRoomJNI.fetchGRoomUserInfo(seatUid));
            }
        }
    }

    @Override
    public void onError(int error, String msg) {
        if (error == 1) {
            // Only error 1 is acted on: msg is passed to the voice engine as the renewed token.
            GameAgoraEngine.getInstance().renewToken(msg);
        }
    }

    @Override
    public void onRemove(int uid) {
        if (uiHandler != null) {
            // Posts message 14 with the uid in arg1.
            Message msg = Message.obtain(uiHandler, 14, uid, 0, null);
            msg.sendToTarget();
        }
    }

    @Override
    public void onPropsError(int result, String reason, JSONObject props) {
        if (uiHandler != null) {
            Bundle bundle = new Bundle();
            if (props != null) {
                // Without props nothing is stored under gifted, so the later getInt yields 0 and
                // no send dialog appears.
                bundle.putSerializable("gifted", props.optInt("gifted"));
            }
            bundle.putString("reason", reason);
            Message.obtain(uiHandler, 12, result, 0, bundle).sendToTarget();
        }
    }

    @Override
    public void onMessage(String message) {
        // The field is read once so the null check and the post use the same reference even if
        // exitRoom clears it in between.
        Handler handler = uiHandler;
        if (handler != null) {
            Message.obtain(handler, 5, message).sendToTarget();
        }
    }

    @Override
    public final void onEvent(EventBus.EventMessage eventMessage) {
        // While a room switch is in progress every event is ignored, including the subclass's
        // onEventHandled.
        if (exiting) {
            return;
        }
        switch (eventMessage.code) {
            case 7001: {
                Integer kroomId = (Integer) eventMessage.obj;
                // A null id becomes 0, which leaves the room without opening another.
                enterKRoom(kroomId != null ? kroomId : 0);

            }
            break;
            case 7017: {
                GRoomUserInfo stateInfo = (GRoomUserInfo) eventMessage.data;
                if (stateInfo != null) {
                    roomController.showUserCard(stateInfo, roomLayout);
                }
            }
            break;
            case 7005:
                GRoomUserInfo atUser = (GRoomUserInfo) eventMessage.obj;
                if (atUser != null) {
                    setReplyTarget(atUser);
                }
                break;
            case 7014: {
                // Kicking is refused while a game is running; otherwise obj must hold the uid as
                // an Integer.
                if (gameStarted) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.cant_kick_in_playing);
                } else {
                    boolean success = GRoomJNI.kickUser((Integer) eventMessage.obj);
                    ToastUtils.showTextRes(HSingApplication.getInstance(), success ? R.string.kick_success : R.string.kick_failed);
                }
                break;
            }
            case 7015:
                // Leaves the room and finishes the activity.
                exitRoom();
                break;
            case 7002:
                switchRoom();
                break;
        }
        // Every event that was not filtered reaches the subclass, whether handled above or not.
        onEventHandled(eventMessage);
    }

    private void switchRoom() {
        // exiting is set before leaving so handler messages and events for the old room are
        // dropped until message 1 or 2.
        exiting = true;
        leaveRoom();
        //排除上一次退出的房间
        GRoomJNI.setExcludeRoom(GRoomJNI.fetchGRoomInfo().getRoomId());
        // Clearing the creator flag and id makes joinRoom join with roomId 0 rather than create.
        isCreator = false;
        roomId = 0;
        joinRoom(false);
    }

    /**
     * 清空消息并离开房间和语音频道
     */
    private void leaveRoom() {
        // Clears chat, the native room and the voice channel, then clears the pending flag that
        // gameStarted otherwise sets.
        spyMsgList.clear();
        GRoomJNI.leaveRoom();
        GameAgoraEngine.getInstance().leaveChannel();
        GRoomJoinManager.getInstance().setPending(false);
    }

    public void onTimeout(int uid) {
        if (uiHandler != null) {
            // Message 6 with the uid as an Integer, handled only by the subclass; onReset passes
            // -1.
            Message.obtain(uiHandler, 6, Integer.valueOf(uid)).sendToTarget();
        }
    }

    @Override
    public void onKick(int state) {
        if (uiHandler != null) {
            // Message 15; the base case only refreshes the room views.
            Message.obtain(uiHandler, 15, Integer.valueOf(state)).sendToTarget();
        }
    }

    @Override
    public void onEnd() {
        if (uiHandler != null) {
            // Message 16, handled only by the subclass.
            uiHandler.sendMessage(Message.obtain(uiHandler, 16));
        }
    }

    @Override
    public void onVote(int phase, List<Integer> votedUids, List<GRoomVoteInfo> finalCount, JSONObject props) {
        Handler handler = uiHandler;
        if (handler != null) {
            // Copies both lists into ArrayLists so they can be stored as Serializable under "uids"
            // and "voteInfo", with the phase under "result", for message 7.
            Bundle bundle = new Bundle();
            bundle.putInt("result", phase);
            List<Integer> uids = new ArrayList<>();
            uids.addAll(votedUids);
            bundle.putSerializable("uids", (ArrayList<Integer>) uids);

            List<GRoomVoteInfo> result = new ArrayList<GRoomVoteInfo>();
            result.addAll(finalCount);
            bundle.putSerializable("voteInfo", (ArrayList<GRoomVoteInfo>) result);

            Message message = Message.obtain(handler, 7, bundle);
            message.sendToTarget();
        }
    }

    @Override
    public void onJudgeList(List<Integer> players) {
        // Forwards to postUserList, so the list arrives as message 18.
        postUserList(players);
    }


    @Override
    public void onSettlement(int winSide, List<Integer> winners, List<Integer> losers, String civilianWord, String spyWord, JSONObject props) {
        if (uiHandler != null) {
            // Builds the bundle for message 10: winners go under "civilian" and losers under
            // "spy", with both words; gid, win_gold and lose_gold are added only when props is
            // present.
            Bundle bundle = new Bundle();
            bundle.putInt("win_side", winSide);
            bundle.putString("civilian_word", civilianWord);
            bundle.putString("spy_word", spyWord);

            List<Integer> civilian = new ArrayList<>();
            List<Integer> spy = new ArrayList<>();
            civilian.addAll(winners);
            spy.addAll(losers);

            bundle.putSerializable("civilian", (ArrayList<Integer>) civilian);
            bundle.putSerializable("spy", (ArrayList<Integer>) spy);

            if (props != null) {
                bundle.putInt("gid", props.optInt("gid"));
                bundle.putInt("win_gold", props.optInt("win_gold"));
                bundle.putInt("lose_gold", props.optInt("lose_gold"));
            }

            Message message = Message.obtain(uiHandler, 10, bundle);
            message.sendToTarget();
        }
    }

    protected abstract void onStageChanged(JSONObject stageJson);

    protected void sendMessageWithArg(int subCode, int arg1) {
        if (uiHandler != null) {
            // Message 11 with subCode in arg1 and arg1 in arg2, handled only by the subclass.
            Message message = Message.obtain(uiHandler, 11, subCode, arg1);
            message.sendToTarget();
        }
    }

    protected abstract void onPlayerReady(int uid, boolean isReady);


    @Override
    public void onPanelClosed() {
    }

    /**
     * 添加聊天记录
     *
     * @param msg 一行聊天记录
     */
    protected void appendMessage(SpyMsg msg) {
        // Touches the adapter and RecyclerView, so it must run on the view thread; callbacks reach
        // it through messages 4 and 23.
        spyMsgList.add(msg);
        refreshMessages();
    }

    /**
     * 设置标题
     *
     * @param title 房间号
     */
    private void setTitle(String title) {
        // The host activity must be a BasicActivity, whose backListener is used for the toolbar
        // back button.
        ToolbarHelper.setTitleWithBackButton((Toolbar) getView().findViewById(R.id.real_tool_bar), (BasicActivity) getActivity(), title, ((BasicActivity) getActivity()).backListener);
    }


    @Override
    public void onUserJoin(GRoomUserInfo user) {
        // A null user is ignored; otherwise message 3 refreshes seats on the handler thread.
        if (user == null) {
            return;
        }
        if (uiHandler != null) {
            uiHandler.sendMessage(Message.obtain(uiHandler, 3, user));
        }
    }


    @Override
    public void onChat(String word, GRoomUserInfo sender, GRoomUserInfo target, int timeSec) {
        Handler handler = this.uiHandler;
        if (handler != null) {
            SpyMsg msg;
            // A null target gives a plain message, otherwise a reply to the target.
            if (target == null) {
                msg = new SpyMsg(sender, null, word, 1);
            } else {
                msg = new SpyMsg(sender, target, word, 1);
            }
            Message message = Message.obtain(handler, 4, msg);
            message.sendToTarget();
        }
    }


    /**
     * 更新消息列表
     */
    private void refreshMessages() {
        msgAdapter.notifyDataSetChanged();
        // Redraws the whole list and scrolls to the newest message at the end.
        msgRecyclerView.smoothScrollToPosition(spyMsgList.size() - 1);
    }

    @Override
    public void onLeaveRequested() {
        // Id 0 makes enterKRoom only exit.
        enterKRoom(0);
    }

    @Override
    public void onCounter(int uid, int userId) {
        // Only acts when the removed user is the local one: an acting uid of 0 or the local uid
        // shows the left-by-self note, any other uid the kicked-by-owner note.
        if (userId == HSingApplication.getInstance().getUid()) {
            String note = getStringRes(R.string.you_be_kicked_by_owner);
            if (uid == 0 || uid == HSingApplication.getInstance().getUid()) {
                note = getStringRes(R.string.log_out_room_by_self);
            }
            roomController.showKickedDialog(note);
        }
    }

    @Override
    public void onGift(GiftBean giftBean, GRoomUserInfo from, GRoomUserInfo to, int giftNum, int walletBalance) {
        if (uiHandler != null) {
            // Everything goes into one bundle for message 25; the balance is stored as a long but
            // read only by subclasses, if at all.
            Message message = Message.obtain(uiHandler, 25);
            Bundle bundle = new Bundle();
            bundle.putSerializable("gift", giftBean);
            bundle.putSerializable("from", from);
            bundle.putSerializable("to", to);
            bundle.putInt("num", giftNum);
            bundle.putLong("walletBalance", walletBalance);
            message.obj = bundle;
            message.sendToTarget();
        }
    }

    /**
     * Empty, though initMainLayout registers it, so every layout pass calls it with no effect.
     */
    @Override
    public void onGlobalLayout() {
    }

    @Override
    public void onActionUi(int action) {
    }

    @Override
    public void onConnectionLost(boolean visible) {
    }

}
