/*
 * Keeps instant messages that failed to send, resends them on request, and drops them after two
 * minutes. addFailMessage queues an entry, and resendAll sends each entry not yet resent through
 * ProtoInterface and records it in mResent. A background thread started by the constructor prunes
 * old entries once a second. Every access to either list holds the mFailMessages lock, and release
 * stops that thread and drops the singleton, so the next getInstance builds a new manager with an
 * empty queue and a fresh thread.
 */
package com.quavovo.hsing.utils;

import JNI.pack.ProtoInterface;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.FailIM;
import com.quavovo.hsing.model.IMMessage;

import java.util.ArrayList;

public class FailIMManager {

    /**
     * Double-checked locking in getInstance relies on this being volatile; release sets it back to
     * null.
     */
    private static volatile FailIMManager sInstance;
    private volatile boolean mStopped = false;
    private ArrayList<FailIM> mFailMessages;
    /**
     * Entries already resent by resendAll. A resent entry stays in mFailMessages, and this list
     * stops resendAll from sending it twice and stops the pruning thread from posting a failure
     * event for it.
     */
    private ArrayList<FailIM> mResent;

    public static FailIMManager getInstance() {
        if (sInstance == null) {
            synchronized (FailIMManager.class) {
                if (sInstance == null) {
                    sInstance = new FailIMManager();
                }
            }
        }
        return sInstance;
    }

    private FailIMManager() {
        mFailMessages = new ArrayList<FailIM>();
        mResent = new ArrayList<>();
        mStopped = false;
        // The pruning thread runs until mStopped is set; an interrupted sleep is only logged, so
        // the loop ends only through release.
        new Thread("delFailIM") {

            @Override
            public void run() {
                super.run();
                while (!mStopped) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    synchronized (mFailMessages) {
                        for (int i = 0; i < mFailMessages.size(); i++) {
                            FailIM imm = mFailMessages.get(i);
                            // Entries expire once more than 120000 ms (2 * 60 * 1000) have passed
                            // since the message timestamp. With a one-second tick, a message
                            // stamped at t is dropped on the first pass after t + 120000, so no
                            // later than about t + 121000.
                            if (System.currentTimeMillis() - imm.imm.timestamp > 2 * 60 * 1000) {
                                AppLogger.info("FialIMManager", "---------del-----------" + imm.imm.toString());
                                // For types outside the listed set that were never resent, event
                                // -100 is posted carrying the opposite id, data 6 and the message
                                // _id. Listed types and resent entries are removed with no event.
                                if (imm.imm.type != 101
                                        && imm.imm.type != 102
                                        && imm.imm.type != 103
                                        && imm.imm.type != 97
                                        && imm.imm.type != 96
                                        && imm.imm.type != 94
                                        && imm.imm.type != 95
                                        && !mResent.contains(imm)) {
                                    EventBus.EventMessage msg1 = new EventBus.EventMessage(-100);
                                    msg1.payloadH = imm.imm.oppositeId;
                                    msg1.data = 6;
                                    msg1.extra = imm.imm._id;
                                    EventBus.getInstance().post(msg1);
                                }
                                mFailMessages.remove(i);
                                mResent.remove(imm);
                                // Stepping i back stops the element that shifted into slot i after
                                // the removal from being skipped.
                                i--;
                            }
                        }
                    }
                }
            }

        }.start();
    }

    /**
     * Each call appends a new entry, so adding the same message twice queues it twice;
     * containsMessage lets callers check first.
     */
    public void addFailMessage(IMMessage imm, String obj) {
        synchronized (mFailMessages) {
            FailIM msg = new FailIM();
            msg.imm = imm;
            msg.obj = obj;
            mFailMessages.add(msg);
        }
    }

    /**
     * The worker sees mStopped only after its current one-second sleep, so it may make one more
     * pass over the now cleared list.
     */
    public void release() {
        mStopped = true;
        sInstance = null;
        synchronized (mFailMessages) {
            mFailMessages.clear();
            mResent.clear();
        }
    }

    /**
     * Runs on a new thread and holds the lock for the whole pass, so pruning and addFailMessage
     * wait until every send has been issued. Each send's new message id is mapped to the stored
     * _id through putSessionTime, and one analytics event is reported per resend.
     */
    public void resendAll() {
        new Thread("resend") {
            @Override
            public void run() {
                super.run();
                synchronized (mFailMessages) {
                    for (int i = 0; i < mFailMessages.size(); i++) {
                        FailIM imq = mFailMessages.get(i);
                        if (!mResent.contains(imq)) {
                            AppLogger.info("FialIMManager", "---------resend-----------" + imq.imm.toString());
                            mResent.add(imq);
                            int messageID = ProtoInterface.getInstance().getConfig()
                                    .sendMessage(imq.imm.oppositeId, imq.imm.type, imq.imm.body, imq.obj);
                            ProtoInterface.getInstance().getConfig().putSessionTime(messageID, imq.imm._id);
                            Analytics.reportImEvent(ResourceManager.getInstance().getString(R.string.resend_success));
                        }
                    }

                }
            }

        }.start();
    }

    /**
     * Matches on both _id and oppositeId, not on object identity.
     */
    public boolean containsMessage(IMMessage temp) {
        synchronized (mFailMessages) {
            for (int i = 0; i < mFailMessages.size(); i++) {
                IMMessage imm = mFailMessages.get(i).imm;
                if (imm._id == temp._id
                        && imm.oppositeId == temp.oppositeId) {
                    return true;
                }
            }
        }

        return false;

    }
}
