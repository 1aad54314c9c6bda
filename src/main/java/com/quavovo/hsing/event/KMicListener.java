/*
 * Callbacks for mic events sent out by KMicEventDispatcher. Each method matches one dispatcher
 * method code, and every registered listener is called on the thread that called dispatchEvent.
 */
package com.quavovo.hsing.event;

import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.KRoomUserInfo;

import java.util.List;

public interface KMicListener {
    void onMicListUpdate(int state, List<KMicItem> mics);

    void onPkListUpdate(int state, List<KMicItem> mics, List<KMicItem> nextMics);

    void onMicItemUpdate(KMicItem micItem, int order);

    void onCharmUpdate(long charm, long count, int percent);

    void onMicEnd(int micId);

    void onMicScoreUpdate(int itemId, int time, int perfects, int score, long total, int percent);

    /**
     * The dispatcher fills these in order with item id, report data, singer, charm, opcode,
     * operator info, song name, time length, watch user and video flag.
     */
    void onMicReport(int micId, String voiceData, KRoomUserInfo info, int response, int charm, KRoomUserInfo operator, String song, long duration, int watchers, int errors);

    void onMicUserUpdate(int micId, int order, int operator, KRoomUserInfo info);

    void onMicOpened(int mode);

    void onMicQuit(int userId);

    void onMicLocked(int micId);

    void onMicsCleared();

    void onMicNotice(int notice, String info);
}
