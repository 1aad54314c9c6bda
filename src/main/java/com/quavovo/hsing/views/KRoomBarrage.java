package com.quavovo.hsing.views;

import JNI.pack.KRoomJNI;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.RoomEventDispatcher2;
import com.quavovo.hsing.event.RoomEventListener2;
import com.quavovo.hsing.model.KRoomInfo;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.utils.GiftSender;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Proxy;

/**
 * The K room screen's barrage: "barrage" pays for the typed text (GiftSender.sendBarrage; too few
 * coins shows the room's charge tip), and once paid (event 6611) the text goes to the room with its
 * sessionId in the message's "barrage" property; a room message carrying one flies over the room
 * in the BarrageView, for each account in it. Followed while the room screen is attached.
 */
public class KRoomBarrage implements EventBus.EventSubscriber {
    private BarrageView barrageView;
    private final EditText input;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RoomEventListener2 listener = (RoomEventListener2) Proxy.newProxyInstance(
            RoomEventListener2.class.getClassLoader(), new Class[]{RoomEventListener2.class},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "KRoomBarrage";
                }
                // 605: msg, from, to, timestamp, propers
                if (method.getName().equals("onNamedPairData") && args[4] instanceof JSONObject && ((JSONObject) args[4]).has("barrage")) {
                    mainHandler.post(() -> barrageView.addMessage((KRoomUserInfo) args[1], (String) args[0]));
                }
                return null;
            });

    public KRoomBarrage(View root) {
        barrageView = (BarrageView) root.findViewById(R.id.kroom_barrage_view);
        input = (EditText) root.findViewById(R.id.kroom_input_et);
        root.findViewById(R.id.kroom_barrage_tv).setOnClickListener(v -> send());
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                EventBus.getInstance().register(KRoomBarrage.this, new int[]{6611});
                RoomEventDispatcher2.getInstance().addListener(listener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.getInstance().unregister(KRoomBarrage.this);
                RoomEventDispatcher2.getInstance().removeListener(listener);
            }
        });
    }

    private void send() {
        String text = input.getText().toString().trim();
        KRoomInfo room = KRoomJNI.fetchKRoomInfo();
        if (!TextUtils.isEmpty(text) && room != null) {
            GiftSender.getInstance().sendBarrage(room.getRoomId(), "ktv", text);
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        if (event.code != 6611 || !event.success) {
            return;
        }
        try {
            JSONObject extra = new JSONObject().put("barrage", event.payloadI);
            if (KRoomJNI.sendText(0, (String) event.payloadH, extra.toString())) {
                input.setText("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
