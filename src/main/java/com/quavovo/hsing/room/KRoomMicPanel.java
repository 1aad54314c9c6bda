package com.quavovo.hsing.room;

import JNI.pack.KMicJNI;
import JNI.pack.KRoomJNI;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.KMicEventDispatcher;
import com.quavovo.hsing.event.KMicListener;
import com.quavovo.hsing.event.RoomEventDispatcher2;
import com.quavovo.hsing.event.RoomEventListener2;
import com.quavovo.hsing.fragment.SongListFragment;
import com.quavovo.hsing.gift.KtvGiftDialog;
import com.quavovo.hsing.dialog.PkResultDialog;
import com.quavovo.hsing.dialog.RedEnvelopeDialog;
import com.quavovo.hsing.model.GiftBean;
import com.quavovo.hsing.model.KGiftMoney;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoomInfo;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.agora.AccompanyPlayer;
import com.quavovo.hsing.utils.GiftAnimationPlayer;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.GiftNum;
import com.quavovo.hsing.views.LiveEndDialog;
import com.quavovo.hsing.views.RoundImageView1;
import com.quavovo.hsing.views.ShowGift;
import com.quavovo.hsing.views.ToastUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The K room screen's song queue and gift strip (layout kroom_mic_panel): who sings what now,
 * "order" (the room's song list; a song picked there comes back as event 6110 and joins the
 * queue), "gift" (the gift panel for the singer) and, for the singer, "end song". The queue's
 * pushes (callback 18), the room's gift broadcast (628, shown with GiftAnimationPlayer) and its
 * red envelopes (659, opened in RedEnvelopeDialog) and PK rounds (712: the two singers' tickets, then
 * PkResultDialog) and radio lives (631 shows the host and topic, 632 the LiveEndDialog) are
 * followed while the screen is attached; when the user's own song comes first its accompaniment
 * plays into the room (AccompanyPlayer) until the song ends.
 */
public class KRoomMicPanel implements View.OnClickListener, EventBus.EventSubscriber {
    private final Fragment fragment;
    private final View root;
    private final TextView singerText;
    private final TextView endText;
    private final TextView giftText;
    private final GiftAnimationPlayer giftPlayer = new GiftAnimationPlayer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private KtvGiftDialog giftDialog;
    private RedEnvelopeDialog envelopeDialog;
    private KMicItem current;
    private KMicItem singing;
    private final HashMap<Integer, Song> ordered = new HashMap<>();

    private final Object listener = Proxy.newProxyInstance(KMicListener.class.getClassLoader(),
            new Class[]{KMicListener.class, RoomEventListener2.class}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "KRoomMicPanel";
                }
                mainHandler.post(() -> onPush(method.getName(), args));
                return null;
            });

    public KRoomMicPanel(Fragment fragment, View view) {
        this.fragment = fragment;
        root = view.findViewById(R.id.kroom_mic_panel);
        singerText = (TextView) root.findViewById(R.id.kroom_mic_singer_tv);
        endText = (TextView) root.findViewById(R.id.kroom_mic_end_tv);
        giftText = (TextView) root.findViewById(R.id.kroom_gift_text_tv);
        root.findViewById(R.id.kroom_mic_order_tv).setOnClickListener(this);
        root.findViewById(R.id.kroom_mic_gift_tv).setOnClickListener(this);
        endText.setOnClickListener(this);
        giftPlayer.bind((ImageView) root.findViewById(R.id.kroom_gift_iv), (LinearLayout) root.findViewById(R.id.kroom_gift_ani_layout),
                (GiftNum) root.findViewById(R.id.kroom_gift_num), (RoundImageView1) root.findViewById(R.id.kroom_gift_avatar_iv));
        // the count digits are ShowGift's, loaded when a room's gift show is styled
        int[] digits = {R.drawable.num_0, R.drawable.num_1, R.drawable.num_2, R.drawable.num_3, R.drawable.num_4,
                R.drawable.num_5, R.drawable.num_6, R.drawable.num_7, R.drawable.num_8, R.drawable.num_9};
        for (int i = 0; i < 10; i++) {
            if (ShowGift.numBitmaps[i] == null) {
                ShowGift.numBitmaps[i] = BitmapFactory.decodeResource(view.getResources(), digits[i]);
            }
        }
        giftPlayer.setRecords(new ArrayList<GiftAnimationPlayer.GiftRecord>(), new ArrayList<String>());
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                KMicEventDispatcher.getInstance().addListener((KMicListener) listener);
                RoomEventDispatcher2.getInstance().addListener((RoomEventListener2) listener);
                EventBus.getInstance().register(KRoomMicPanel.this, new int[]{6110});
                showSinger(KMicJNI.fetchFirstMicItem());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                KMicEventDispatcher.getInstance().removeListener((KMicListener) listener);
                RoomEventDispatcher2.getInstance().removeListener((RoomEventListener2) listener);
                EventBus.getInstance().unregister(KRoomMicPanel.this);
                giftPlayer.stop();
                if (giftDialog != null) {
                    giftDialog.release();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.kroom_mic_order_tv) {
            SongListFragment songList = new SongListFragment();
            Bundle args = new Bundle();
            args.putInt("extra_from_type", 0);
            KRoomUserInfo me = KRoomJNI.fetchKRoomUserInfo(KRoomJNI.getMyUid());
            args.putInt("extra_my_role", me != null ? me.getRole() : 10);
            songList.setArgs(args);
            songList.show(fragment.getActivity().getSupportFragmentManager(), "KRoomSongListFragment");
        } else if (id == R.id.kroom_mic_gift_tv) {
            KRoomInfo info = KRoomJNI.fetchKRoomInfo();
            if (info == null) {
                return;
            }
            if (giftDialog != null) {
                giftDialog.release();
            }
            giftDialog = new KtvGiftDialog(fragment.getActivity(), info.getRoomId(), false);
            giftDialog.setTargetUid(current != null ? current.getUid() : -1);
            giftDialog.showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else if (id == R.id.kroom_mic_end_tv) {
            if (current != null && !KMicJNI.removeItem(current.getId(), 2)) {
                ToastUtils.showText(fragment.getActivity(), ResourceManager.getInstance().getString3(R.string.hsing_net_fail));
            }
        }
    }

    /** 6110: a song picked in the song list joins the queue (payloadH 1 = video). */
    @Override
    public void onEvent(EventBus.EventMessage event) {
        if (event.code == 6110 && event.data instanceof Song) {
            Song song = (Song) event.data;
            int video = event.payloadH instanceof Integer ? (Integer) event.payloadH : 0;
            // the queue holds the song for its length (prepareSong puts it in SongTime, in ms)
            int seconds = KRoomHandler.getInstance().prepareSong(song) ? (int) (song.SongTime / 1000) : 0;
            ordered.put(song.getMusicId(), song);
            if (!KMicJNI.joinQueue(song.getMusicId(), video, song.getSongName(), song.getLyricUrl(), seconds)) {
                ToastUtils.showText(fragment.getActivity(), ResourceManager.getInstance().getString3(R.string.hsing_net_fail));
            }
        }
    }

    private void onPush(String name, Object[] args) {
        switch (name) {
            case "onMicEnd": // 707: a song ended; one's own accompaniment stops
                if (singing != null && singing.getId() == (Integer) args[0]) {
                    AccompanyPlayer.getInstance().stop();
                    singing = null;
                }
                showSinger(KMicJNI.fetchFirstMicItem());
                break;
            case "onMicListUpdate": // 711: the queue; its head sings
                showSinger(KMicJNI.fetchFirstMicItem());
                break;
            case "onMicItemUpdate": // 701: a song starts
                KMicItem item = (KMicItem) args[0];
                showSinger(item);
                if (item.isMyMic()) {
                    // one's turn: the accompaniment goes into the room's voice channel
                    Song song = ordered.get(item.getSong());
                    if (song != null) {
                        singing = item;
                        AccompanyPlayer.getInstance().playAccompany(KRoomHandler.getInstance().getSongFilePath(song), false, false);
                    }
                    ToastUtils.showText(fragment.getActivity(), ResourceManager.getInstance().getString3(R.string.mic_your_turn) + ": " + item.getSongName());
                }
                break;
            case "onGiftSent": // 628: gift, from, to, num
                GiftBean gift = (GiftBean) args[0];
                KRoomUserInfo from = (KRoomUserInfo) args[1];
                KRoomUserInfo to = (KRoomUserInfo) args[2];
                giftText.setText(from.getNick() + " → " + to.getNick() + ": " + gift.getName() + " x" + args[3]);
                GiftAnimationPlayer.GiftQueueItem queued = new GiftAnimationPlayer.GiftQueueItem();
                queued.gift = gift;
                queued.user = from;
                queued.count = (Integer) args[3];
                giftPlayer.enqueue(queued);
                if (giftDialog != null) {
                    giftDialog.removePendingGift(gift.getSessionId());
                }
                break;
            case "onPkListUpdate": // 712: the PK round's two singers and tickets; st 2 = its result
                List<KMicItem> pk = (List<KMicItem>) args[1];
                if (pk == null || pk.size() < 2) {
                    break;
                }
                if ((Integer) args[0] == 2) {
                    new PkResultDialog(fragment.getActivity()).showResult(2, new ArrayList<KMicItem>(pk));
                } else {
                    singerText.setText("PK " + nick(pk.get(0)) + " " + pk.get(0).getPropers().getTicket() + " : "
                            + pk.get(1).getPropers().getTicket() + " " + nick(pk.get(1)));
                }
                break;
            case "onUserStrings": // 631: a radio live starts (host, key, channel, title, tag)
                singerText.setText("Live " + ((KRoomUserInfo) args[0]).getNick() + ": " + args[3]);
                break;
            case "onUserEventFive": // 632: the live ended (host, charm, seconds, listeners, max online)
                LiveEndDialog end = new LiveEndDialog(fragment.getActivity(), null);
                end.show();
                end.setData((KRoomUserInfo) args[0], (Integer) args[2], (Integer) args[3], (Integer) args[1]);
                showSinger(KMicJNI.fetchFirstMicItem());
                break;
            case "onObjectData": // 659: red envelopes of the room, each with this user's open link
                List<KGiftMoney> envelopes = (List<KGiftMoney>) args[0];
                if (envelopes != null && !envelopes.isEmpty()) {
                    if (envelopeDialog == null) {
                        envelopeDialog = new RedEnvelopeDialog(fragment.getActivity());
                    }
                    envelopeDialog.bindGiftMoney(envelopes.get(0));
                    envelopeDialog.show();
                }
                break;
            default:
                break;
        }
    }

    private String nick(KMicItem item) {
        return item.userInfo != null ? item.userInfo.getNick() : String.valueOf(item.getUid());
    }

    private void showSinger(KMicItem item) {
        current = item;
        if (item == null) {
            singerText.setText(ResourceManager.getInstance().getString3(R.string.kroom_no_sing));
            endText.setVisibility(View.GONE);
            return;
        }
        KRoomUserInfo singer = item.userInfo != null ? item.userInfo : KRoomJNI.fetchKRoomUserInfo(item.getUid());
        singerText.setText((singer != null ? singer.getNick() : String.valueOf(item.getUid())) + ": " + item.getSongName());
        endText.setVisibility(item.isMyMic() ? View.VISIBLE : View.GONE);
    }
}
