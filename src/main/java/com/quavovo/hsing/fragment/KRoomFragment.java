package com.quavovo.hsing.fragment;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.SeatAdapter;
import com.quavovo.hsing.agora.AgoraImpl;
import com.quavovo.hsing.database.RecentRoomStore;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.RoomEventDispatcher2;
import com.quavovo.hsing.event.RoomEventListener2;
import com.quavovo.hsing.listener.CardMuteListener;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.card.KRoomUserCardDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The K room (or radio room) session, hosted by KRoomWrapperActivity and owned by KRoomHandler,
 * which creates it and is told to exit through setExitCallback. The room comes from the host
 * activity's intent: "extra_kroom_info" (KRoom) or "extra_kroom_id" with "extra_kroom_name".
 *
 * The room is joined once, when the fragment is first shown, and stays joined while the host
 * activity is closed with back, so KRoomHandler can show it again; release2 leaves it. The screen
 * shows the room name, its seats (tap a free one to sit, your own to stand up), the users present
 * (tap one for the user card; admins kick with "manager" and silence with "ban to post") and the
 * chat, with an input to speak in the room. A locked room asks for its password (RoomPwdDialog,
 * through KRoomDialogManager's guest menu, which hands the password to sendMessage).
 */
public class KRoomFragment extends Fragment implements View.OnClickListener, EventBus.EventSubscriber,
        CardMuteListener, KRoomDialogManager.KRoomPresenter {

    private KRoomHandler exitCallback;
    private KRoom room;
    private int roomId;
    private boolean joined = false;

    private TextView titleText;
    private EditText inputEdit;
    private final ArrayList<String> messages = new ArrayList<>();
    private ArrayAdapter<String> messageAdapter;
    private final ArrayList<KRoomUserInfo> users = new ArrayList<>();
    private ArrayAdapter<KRoomUserInfo> userAdapter;
    private SeatAdapter seatAdapter;
    private String password;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The room's pushes (callback 17) that this screen shows, handed to the main thread: joined
     * (600), refused (601), users in and out (602/603), role changed (615), chat (605), kicked
     * (624), the voice channel (641) and the seats (653).
     */
    private final RoomEventListener2 roomListener = (RoomEventListener2) Proxy.newProxyInstance(
            RoomEventListener2.class.getClassLoader(), new Class[]{RoomEventListener2.class},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "KRoomFragment.roomListener";
                }
                mainHandler.post(() -> onRoomEvent(method.getName(), args));
                return null;
            });

    public void setExitCallback(KRoomHandler callback) {
        exitCallback = callback;
    }

    /**
     * True while a PK round is on (the mic queue's PK status 1).
     */
    public boolean isPkRunning() {
        return KMicJNI.getPKStatus() == 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kroom, container, false);
        titleText = (TextView) view.findViewById(R.id.kroom_title_tv);
        titleText.setOnClickListener(v -> com.quavovo.hsing.activity.KRoomInfoActivity.open(getActivity(), room));
        view.findViewById(R.id.kroom_share_tv).setOnClickListener(v -> KRoomDialogManager.getInstance().showInvitePopup(v));
        new com.quavovo.hsing.views.KRoomBarrage(view);
        view.findViewById(R.id.kroom_exit_tv).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.kroom_exit_tv)).setText(ResourceManager.getInstance().getString3(R.string.kroom_exit));
        inputEdit = (EditText) view.findViewById(R.id.kroom_input_et);
        inputEdit.setHint(ResourceManager.getInstance().getString3(R.string.say_something));
        TextView sendText = (TextView) view.findViewById(R.id.kroom_send_tv);
        sendText.setText(ResourceManager.getInstance().getString3(R.string.send));
        sendText.setOnClickListener(this);
        ListView messageList = (ListView) view.findViewById(R.id.kroom_msg_list);
        messageAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, messages);
        messageList.setAdapter(messageAdapter);
        ListView userList = (ListView) view.findViewById(R.id.kroom_user_list);
        userAdapter = new ArrayAdapter<KRoomUserInfo>(inflater.getContext(), android.R.layout.simple_list_item_1, users) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).getNick());
                return row;
            }
        };
        userList.setAdapter(userAdapter);
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                showUserCard(users.get(position));
            }
        });
        seatAdapter = new SeatAdapter(inflater.getContext());
        seatAdapter.setSeatClickListener(this);
        RecyclerView seatList = (RecyclerView) view.findViewById(R.id.kroom_seat_rv);
        seatList.setLayoutManager(new GridLayoutManager(inflater.getContext(), 4));
        seatList.setAdapter(seatAdapter);
        new com.quavovo.hsing.room.KRoomMicPanel(this, view);
        new com.quavovo.hsing.room.KRoomRadioPanel(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        readRoom(getActivity().getIntent());
        showTitle();
        if (!joined && roomId != 0) {
            EventBus.getInstance().register(this, new int[]{6606});
            RoomEventDispatcher2.getInstance().addListener(roomListener);
            KRoomDialogManager.getInstance().setPresenter(this);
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

    private void showTitle() {
        if (titleText == null) {
            return;
        }
        if (room != null && !TextUtils.isEmpty(room.getRname())) {
            titleText.setText(room.getRname());
        } else {
            String name = getActivity() != null ? getActivity().getIntent().getStringExtra("extra_kroom_name") : null;
            titleText.setText(name != null ? name : String.valueOf(roomId));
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

    private void sendMessage() {
        String text = inputEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text) || !joined) {
            return;
        }
        // The room sends the message back to everyone in it (605), this user too.
        if (KRoomJNI.sendText(0, text, "")) {
            inputEdit.setText("");
        } else {
            ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString3(R.string.kroom_silence));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kroom_send_tv:
                sendMessage();
                break;
            case R.id.item_radio_seat_portrait:
                // A free seat (tag 0) is asked for, one's own seat is left.
                int seatUid = (Integer) v.getTag();
                if (seatUid == 0) {
                    KRoomJNI.callMultiLive();
                } else if (seatUid == KRoomJNI.getMyUid()) {
                    KRoomJNI.closeMultiLive();
                } else {
                    showUserCard(KRoomJNI.fetchKRoomUserInfo(seatUid));
                }
                break;
            case R.id.kroom_exit_tv:
                // KRoomHandler asks first when the user is on the mic or hosting, then calls
                // release2.
                EventBus.EventMessage message = new EventBus.EventMessage(6602);
                message.payloadH = false;
                EventBus.getInstance().post(message);
                break;
            default:
                break;
        }
    }

    /**
     * Back closes the room screen but keeps the room joined.
     */
    public void onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Leaves the room for good and closes the room screen if it is showing.
     */
    public void release2() {
        EventBus.getInstance().unregister(this);
        RoomEventDispatcher2.getInstance().removeListener(roomListener);
        if (joined) {
            joined = false;
            // Left at once (the library only queues it), so a room joined next comes after it.
            KRoomJNI.leaveRoom();
            AgoraImpl.getInstance().stopChannel();
        }
        exitCallback = null;
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Filters apply to the live camera picture; this room screen shows no camera, so there is
     * nothing to switch.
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

    @Override
    public void kickUser(KRoomUserInfo user) {
        KRoomJNI.kickUser(user.getUid(), 10, "");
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

    /**
     * This screen has no song queue, live mode or microphone of its own: the queue's item is
     * none and the mic and live entries do nothing.
     */
    @Override
    public KMicItem getCurrentMicItem() {
        return null;
    }

    @Override
    public boolean checkPermission(int type) {
        return true;
    }

    @Override
    public void closeMic() {
    }

    @Override
    public void enterNewRoom() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void refreshRoom() {
    }

    @Override
    public void switchMicMode() {
    }

    @Override
    public void startLive() {
    }

    /**
     * The user card of someone in the room; an admin or the owner gets the manager entry on the
     * cards of lower roles.
     */
    private void showUserCard(KRoomUserInfo user) {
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

    /**
     * The card's admin entries: "manager" puts the user out of the room for ten minutes, "ban to
     * post" silences the user.
     */
    @Override
    public void onAction(int viewId, KRoomUserInfo user) {
        if (user == null) {
            return;
        }
        if (viewId == R.id.kroom_card_manager_tv) {
            KRoomDialogManager.getInstance().kickUser(user);
        } else if (viewId == R.id.kroom_card_mute_tv) {
            KRoomJNI.setRole(user.getUid(), 2000);
        }
    }

    private void onRoomEvent(String name, Object[] args) {
        switch (name) {
            case "onRoomCodeData": // 600: in the room, now among the recent rooms; the users present come as 608
                KRoomHandler.getInstance().setCurrentUserInfo(KRoomJNI.fetchKRoomUserInfo(KRoomJNI.getMyUid()));
                if (room != null) {
                    RecentRoomStore.getInstance().saveRoom(room);
                }
                KRoomJNI.getUserListMore(0, 100);
                KRoomJNI.getDynamicKey();
                break;
            case "onStringsData": // 641: the voice channel and its key
                AgoraImpl.getInstance().joinChannel((String) args[0], (String) args[1], false);
                break;
            case "onRoomUserList": // 608: start, num, users
                if ((Integer) args[0] == 0) {
                    users.clear();
                }
                users.addAll((List<KRoomUserInfo>) args[2]);
                userAdapter.notifyDataSetChanged();
                break;
            case "onRoomTextEvent": // 601: refused; a locked room asks for its password
                ToastUtils.showText(getActivity(), (String) args[2]);
                int rescode = (Integer) args[1];
                if (rescode == 402 || rescode == 407) {
                    joined = false;
                    KRoomDialogManager.getInstance().showGuestMenu();
                } else {
                    KRoomHandler.getInstance().exitRoom(true);
                }
                break;
            case "onUserEnter": // 602
            case "onUserLeave": // 603
            case "onUserPair": // 615
                KRoomUserInfo user = (KRoomUserInfo) args[0];
                for (int i = users.size() - 1; i >= 0; i--) {
                    if (users.get(i).getUid() == user.getUid()) {
                        users.remove(i);
                    }
                }
                if (!name.equals("onUserLeave")) {
                    users.add(user);
                }
                userAdapter.notifyDataSetChanged();
                break;
            case "onNamedPairData": // 605: msg, from, to
                messages.add(((KRoomUserInfo) args[1]).getNick() + ": " + args[0]);
                messageAdapter.notifyDataSetChanged();
                break;
            case "onUserPairText": // 624: op, user, minutes, reason
                if (((KRoomUserInfo) args[1]).getUid() == KRoomJNI.getMyUid()) {
                    ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString3(R.string.you_be_kicked_by_owner));
                    joined = false;
                    KRoomHandler.getInstance().exitRoom(true);
                }
                break;
            case "onUserListData": // 653: who sits where
                seatAdapter.clearSeats();
                for (KRoomUserInfo seated : (List<KRoomUserInfo>) args[0]) {
                    seatAdapter.setUserAtSeat(seated);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        if (event.code == 6606 && event.payloadH instanceof KRoom) {
            KRoom updated = (KRoom) event.payloadH;
            if (updated.getRid() == roomId) {
                room = updated;
                showTitle();
            }
        }
    }
}
