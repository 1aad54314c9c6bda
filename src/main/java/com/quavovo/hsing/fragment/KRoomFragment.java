package com.quavovo.hsing.fragment;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;

import java.util.ArrayList;

/**
 * The K room (or radio room) session, hosted by KRoomWrapperActivity and owned by KRoomHandler,
 * which creates it and is told to exit through setExitCallback. The room comes from the host
 * activity's intent: "extra_kroom_info" (KRoom) or "extra_kroom_id" with "extra_kroom_name".
 *
 * The room is joined once, when the fragment is first shown, and stays joined while the host
 * activity is closed with back, so KRoomHandler can show it again; release2 leaves it. The screen
 * shows the room name and the chat, with an input to speak in the room.
 */
public class KRoomFragment extends Fragment implements View.OnClickListener, EventBus.EventSubscriber {

    private KRoomHandler exitCallback;
    private KRoom room;
    private int roomId;
    private boolean joined = false;

    private TextView titleText;
    private EditText inputEdit;
    private final ArrayList<String> messages = new ArrayList<>();
    private ArrayAdapter<String> messageAdapter;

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
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        readRoom(getActivity().getIntent());
        showTitle();
        if (!joined && roomId != 0) {
            EventBus.getInstance().register(this, new int[]{6606});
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
        final String password = getActivity().getIntent().getStringExtra("extra_kroom_pwd");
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
        if (KRoomJNI.sendText(0, text, "")) {
            UserInfo me = UserInfoManager.getInstance().getCurrentUser();
            messages.add(me.nick + ": " + text);
            messageAdapter.notifyDataSetChanged();
            inputEdit.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kroom_send_tv:
                sendMessage();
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
        if (joined) {
            joined = false;
            ThreadPoolManager.getInstance().executeShort(new Runnable() {
                @Override
                public void run() {
                    KRoomJNI.leaveRoom();
                }
            });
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
