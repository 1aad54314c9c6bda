package com.quavovo.hsing.room;

import JNI.pack.KRoomJNI;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.RadioLiveCreateActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.RoomEventDispatcher2;
import com.quavovo.hsing.event.RoomEventListener2;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomInfo;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.RadioLiveTag;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ToastUtils;

import java.lang.reflect.Proxy;

/**
 * The radio room's host buttons on the K room screen (kroom_mic_panel), as KRoomRadioLiveLayout
 * and KroomRadioBtLayout have them: "start radio live" for a room anchor (room_anchor 1) opens
 * RadioLiveCreateActivity (extra_type 1), whose tag and topic come back as event 6902 and start
 * the live (KRoomJNI.createLive); the host's "finish" asks first (showConfirmFinishLive). The
 * live's start (631) and end (632) pushes switch the two buttons.
 */
public class KRoomRadioPanel implements View.OnClickListener, EventBus.EventSubscriber {
    private final Fragment fragment;
    private final View startLiveButton;
    private final View closeButton;
    private KRoomUserInfo anchorInfo;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final RoomEventListener2 listener = (RoomEventListener2) Proxy.newProxyInstance(RoomEventListener2.class.getClassLoader(),
            new Class[]{RoomEventListener2.class}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "KRoomRadioPanel";
                }
                mainHandler.post(() -> onPush(method.getName(), args));
                return null;
            });

    public KRoomRadioPanel(Fragment fragment, View view) {
        this.fragment = fragment;
        startLiveButton = view.findViewById(R.id.start_radio_live);
        closeButton = view.findViewById(R.id.kroom_live_close);
        startLiveButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        startLiveButton.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                RoomEventDispatcher2.getInstance().addListener(listener);
                EventBus.getInstance().register(KRoomRadioPanel.this, new int[]{6902});
                updateStartButton();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                RoomEventDispatcher2.getInstance().removeListener(listener);
                EventBus.getInstance().unregister(KRoomRadioPanel.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.kroom_live_close) {
            KRoomDialogManager.getInstance().showConfirmFinishLive();
            return;
        }
        // Blocked while another user is live as anchor. Without RECORD_AUDIO only the permission
        // request (code 10) is made. Live type 5 is reserved for the owner.
        if (anchorInfo != null && anchorInfo.getUid() != KRoomJNI.getMyUid()) {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString3(R.string.anchor_is_living));
            return;
        }
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.RECORD_AUDIO") != 0) {
            ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{"android.permission.RECORD_AUDIO"}, 10);
        } else {
            KRoomInfo info = KRoomJNI.fetchKRoomInfo();
            if (info.getPropers().getLive_type() == 5 && info.getOwner() != KRoomJNI.getMyUid()) {
                KRoomDialogManager.getInstance().showLiveTypeTip();
            } else {
                Intent intent = new Intent(fragment.getActivity(), RadioLiveCreateActivity.class);
                intent.putExtra("extra_type", 1);
                intent.putExtra("extra_rid", info.getRoomId());
                ActivityNavigator.startActivitySafely(fragment.getActivity(), intent);
            }
        }
    }

    /** 6902: the tag and topic picked in RadioLiveCreateActivity start the live. */
    @Override
    public void onEvent(EventBus.EventMessage msg) {
        if (msg.code == 6902) {
            RadioLiveTag label = (RadioLiveTag) msg.data;
            String liveTitle = (String) msg.extra;
            KRoomHandler.getInstance().setPendingMessage(liveTitle);
            KRoomJNI.createLive(label.mId, label.mName, liveTitle);
        }
    }

    /** An anchor (room_anchor 1) of a radio room may start a live. */
    private void updateStartButton() {
        KRoom room = KRoomHandler.getInstance().getRoom();
        KRoomUserInfo me = KRoomJNI.fetchKRoomUserInfo(KRoomJNI.getMyUid());
        boolean anchor = room != null && room.isRadio() && me != null && me.getPropers().getRoom_anchor() == 1;
        startLiveButton.setVisibility(anchor ? View.VISIBLE : View.GONE);
    }

    private void onPush(String name, Object[] args) {
        switch (name) {
            case "onRoomCodeData": // 600: in the room
                updateStartButton();
                break;
            case "onUserStrings": // 631: a live starts; its host may finish it
                anchorInfo = (KRoomUserInfo) args[0];
                closeButton.setVisibility(anchorInfo.getUid() == KRoomJNI.getMyUid() ? View.VISIBLE : View.GONE);
                break;
            case "onUserEventFive": // 632: the live ended
                anchorInfo = null;
                closeButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
