/*
 * Batches audio and video quality samples for the current room and sends each stream as a log
 * report once its window reaches a minute. Audio and video keep separate window starts, sample
 * lists and report objects. reset clears both lists and stamps both reports with the room and user
 * ids. A window is checked only when a sample arrives, so a report goes out with the first sample
 * at or past the minute mark.
 */
package com.quavovo.hsing.utils;

import JNI.pack.KRoomJNI;

import com.quavovo.hsing.HSingApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioQaReporter {
    /**
     * -1 means no window is open; the first sample after a send opens a new one.
     */
    private long audioWindowStart = -1;
    private long videoWindowStart = -1;
    private JSONObject audioReport = new JSONObject();
    private JSONArray audioQaList = new JSONArray();
    private JSONObject videoReport = new JSONObject();
    private JSONArray videoQaList = new JSONArray();

    public void reset() {
        audioQaList = new JSONArray();
        videoQaList = new JSONArray();
        // With no room, the lists are still cleared but the reports keep their previous ids.
        // Window start times are not touched by reset.
        if (KRoomHandler.getInstance().getRoom() == null)
            return;
        try {
            audioReport.put("rid", KRoomHandler.getInstance().getRoom().getRid());
            audioReport.put("uid", HSingApplication.getInstance().getUid());
            videoReport.put("rid", KRoomHandler.getInstance().getRoom().getRid());
            videoReport.put("uid", HSingApplication.getInstance().getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Collects samples and sends them as one report once a minute has passed.
    public void addAudioQa(int tx, int rx) {
        try {
            if (audioWindowStart == -1) {
                audioWindowStart = System.currentTimeMillis();
            }
            JSONObject rxTxInfo = new JSONObject();
            rxTxInfo.put("rx", rx);
            rxTxInfo.put("tx", tx);
            audioQaList.put(rxTxInfo);
            // Example: the window opens at t and samples arrive at t+30s and t+61s; the second
            // sample triggers the send and is itself included.
            if (System.currentTimeMillis() - audioWindowStart >= 60 * 1000) {
                audioReport.put("qa", audioQaList);
                audioReport.put("ts", audioWindowStart);
                audioReport.put("usernum", KRoomJNI.getUserNum());
                // Outside read-only mode, micnum is 2 when host info exists and 1 otherwise.
                if (KRoomHandler.getInstance().isReadOnly()) {
                    audioReport.put("micnum", KRoomHandler.getInstance().getMemberMap().size() + 1);
                } else {
                    audioReport.put("micnum", (KRoomHandler.getInstance().getHostInfo() != null ? 1 : 0) + 1);
                }
                audioWindowStart = -1;
                Analytics.sendLogReport("radio_qa", audioReport.toString());
                // The report object is reused, so rid, uid and the keys written here carry over
                // into the next window until they are overwritten.
                audioQaList = new JSONArray();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same windowing as addAudioQa, but with per-user video samples sent under a separate report
     * name.
     */
    public void addVideoQa(int uid, int qa, short delay, short lost) {
        try {
            if (videoWindowStart == -1) {
                videoWindowStart = System.currentTimeMillis();
            }
            JSONObject rxTxInfo = new JSONObject();
            rxTxInfo.put("uid", uid);
            rxTxInfo.put("lost", lost);
            rxTxInfo.put("delay", delay);
            rxTxInfo.put("qa", qa);
            videoQaList.put(rxTxInfo);
            if (System.currentTimeMillis() - videoWindowStart >= 60 * 1000) {
                videoReport.put("qa", videoQaList);
                videoReport.put("ts", videoWindowStart);
                videoReport.put("usernum", KRoomJNI.getUserNum());
                if (KRoomHandler.getInstance().isReadOnly()) {
                    videoReport.put("micnum", KRoomHandler.getInstance().getMemberMap().size() + 1);
                } else {
                    videoReport.put("micnum", (KRoomHandler.getInstance().getHostInfo() != null ? 1 : 0) + 1);
                }
                videoWindowStart = -1;
                Analytics.sendLogReport("radio_v_qa", videoReport.toString());
                videoQaList = new JSONArray();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
